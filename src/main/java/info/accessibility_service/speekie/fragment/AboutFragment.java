/*
 * Drives the about screen. When the view is created it writes a fixed version label. Its three
 * click handlers, wired up by AboutFragment_ViewBinding, open HelpActivity, start an email to the
 * contact recipients, or open the accessibility link in a viewer. The layout and toolbar title
 * come from the two resource-id overrides of BaseToolbarFragment.
 */
package info.accessibility_service.speekie.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;

import info.accessibility_service.speekie.R;
import info.accessibility_service.speekie.activity.HelpActivity;

import java.util.Locale;

public class AboutFragment extends BaseToolbarFragment {

    /**
     * AboutFragment_ViewBinding assigns this field and its unbind sets it back to null, so it is
     * only usable between those two calls.
     */
    @BindView(R.id.txt_app_version)
    TextView vTxtAppVersion;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This screen adds no menu items, unlike ReceiveFragment, which adds a help item.
        setHasOptionsMenu(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The version and build number are literals, so the label reads "1.3 (7)". The email
        // subject in onContactClicked repeats "1.3" separately, so both must change together.
        String buildVersion = String.format(Locale.getDefault(), "%s (%d)",
                "1.3", 7);
        vTxtAppVersion.setText(buildVersion);
    }

    @OnClick(R.id.btn_help)
    public void onHelpClicked() {
        Intent intent = new Intent(getActivity(), HelpActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.btn_contact)
    public void onContactClicked() {
        // ACTION_SENDTO with bare "mailto:" data limits the handlers to email apps. The recipients
        // go in EXTRA_EMAIL as a String array read from resources.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, getResources().getStringArray(R.array.about_contact_recipients));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.about_contact_subject_hint, "1.3"));

        // resolveActivity returns null when no app can handle the intent. Calling startActivity
        // then would throw ActivityNotFoundException, so a message dialog is shown instead.
        if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            Intent chooser = Intent.createChooser(emailIntent, getString(R.string.about_contact_picker_title));
            startActivity(chooser);
        } else {
            SimpleDialogFragment.createBuilder(getContext(), getFragmentManager())
                    .setMessage(R.string.help_dialog_transmit_message)
                    .show();
        }
    }

    @OnClick(R.id.txt_accessibility_link)
    public void onAccessibilityClicked() {
        // The target address lives in a string resource, and ACTION_VIEW hands it to whichever app
        // handles its scheme.
        Uri uri = Uri.parse(getString(R.string.about_accessibility_team_link));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    protected Integer getLayoutResId() {
        return R.layout.fragment_about;
    }

    @Override
    protected Integer getTitleResId() {
        return R.string.title_about;
    }

}

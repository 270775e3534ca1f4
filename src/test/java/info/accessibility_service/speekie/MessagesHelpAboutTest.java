/*
 * Robolectric tests of how MainActivity shows RxBus messages, of the help menu and its dialog, of
 * HelpActivity's bundled page and overlay, and of the About screen's help, contact and link
 * buttons. Each test begins from a fresh process and a resumed MainActivity. dialog() idles the
 * main looper and looks up the SimpleDialogFragment by tag, and nextActivity() pops the next
 * activity intent that the shadow recorded. The tests idle the looper between clicks so each
 * click's work finishes before the next intent is checked.
 */
package info.accessibility_service.speekie;

import static info.accessibility_service.speekie.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.michaelflisar.rxbus2.RxBus;

import info.accessibility_service.speekie.activity.HelpActivity;
import info.accessibility_service.speekie.activity.MainActivity;
import info.accessibility_service.speekie.model.ConnectEvent;
import info.accessibility_service.speekie.model.ServerManagerEvent;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesHelpAboutTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshProcess();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private DialogFragment dialog() throws InterruptedException {
        // A condition that holds at once still runs one idle pass of the main looper, so pending
        // fragment transactions commit before the lookup. Null means no dialog is showing.
        await("idle", () -> true);
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleDialogFragment");
    }

    private String messageOf(DialogFragment dialog) {
        // Reads the AlertDialog's standard message view, so the check covers the text actually
        // shown.
        return ((TextView) dialog.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent nextActivity() {
        // Each call consumes one recorded intent; null means nothing more was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aMessageShowsAsADialogThatClosesItselfAfterThreeSeconds() throws Exception {
        // The test expects "connected" to show no dialog, while "socket_error" shows its text.
        RxBus.get().send(new ConnectEvent("connected"));
        assertNull(dialog());
        RxBus.get().send(new ServerManagerEvent("socket_error"));
        DialogFragment shown = dialog();
        assertEquals("The audio socket couldn't be opened.", messageOf(shown));
        // The dialog is not cancelable, so only its timer closes it; idling the looper for three
        // seconds runs that timer.
        assertFalse(shown.isCancelable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(dialog());
    }

    @Test
    public void aMessageWhileNotResumedIsAToast() throws Exception {
        // Once paused, the activity is no longer resumed, and the test expects the message as a
        // toast prefixed with the app name instead of a dialog.
        controller.pause();
        RxBus.get().send(new ConnectEvent("error"));
        await("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Speekie: Couldn't connect to the server.", ShadowToast.getTextOfLatestToast());
        assertNull(dialog());
    }

    @Test
    public void theHelpItemOffersHelpOnReceiveAndTransmit() throws Exception {
        // Help is checked on both Receive and Transmit, each time with both dialog buttons.
        for (int screen : new int[] {R.id.navigation_receive, R.id.navigation_transmit}) {
            activity.findViewById(screen).performClick();
            await("screen", () -> activity.findViewById(R.id.help) != null);
            for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
                assertTrue(shadowOf(activity).clickMenuItem(R.id.help));
                AlertDialog help = (AlertDialog) dialog().getDialog();
                // The positive button reads Help and opens HelpActivity; the negative reads OK and
                // only closes the dialog, so no activity is recorded.
                assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "Help" : "OK", help.getButton(button).getText());
                help.getButton(button).performClick();
                // Idles the looper so the dialog's dismissal and any startActivity run before the
                // check.
                await("click", () -> true);
                Intent started = nextActivity();
                assertEquals(button == DialogInterface.BUTTON_POSITIVE, started != null);
                if (started != null) assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
            }
        }
    }

    @Test
    public void helpShowsTheBundledPageBehindALoadingOverlay() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue((help.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        WebView web = help.findViewById(R.id.web_help);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/help.html", url);
        // Opens the asset by the file name after the last slash, here help.html, and checks that
        // the bundled text mentions both screens.
        try (InputStream page = help.getAssets().open(url.substring(url.lastIndexOf('/') + 1))) {
            // The \\A delimiter matches only at the start of input, so next() returns the whole
            // stream.
            String text = new Scanner(page).useDelimiter("\\A").next();
            assertTrue(text.contains("Receive") && text.contains("Transmit"));
        }
        View loading = help.findViewById(R.id.layout_loading);
        // Calls the installed client's callbacks directly to check the overlay they drive.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void aboutOpensHelpMailAndTheTeamsLink() throws Exception {
        activity.findViewById(R.id.navigation_about).performClick();
        await("about", () -> activity.findViewById(R.id.btn_help) != null);
        activity.findViewById(R.id.btn_help).performClick();
        assertEquals(HelpActivity.class.getName(), nextActivity().getComponent().getClassName());

        // no app takes mail: the message dialog
        await("click", () -> true);
        // With no activity for mailto, the test expects the button to start nothing and to show
        // the transmit help message in the dialog.
        activity.findViewById(R.id.btn_contact).performClick();
        assertNull(nextActivity());
        assertEquals(activity.getString(R.string.help_dialog_transmit_message), messageOf(dialog()));

        // Registers an activity for ACTION_SENDTO with a mailto: URI, so the package manager now
        // resolves a mail app.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new android.content.pm.ActivityInfo();
        mail.activityInfo.packageName = "mail.app";
        mail.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mail);
        await("click", () -> true);
        activity.findViewById(R.id.btn_contact).performClick();
        Intent chooser = nextActivity();
        // The send intent is wrapped in a chooser. Its extras carry the recipients from the
        // resources and a subject that contains the version name.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.about_contact_recipients)),
                Arrays.asList(email.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.3"));

        await("click", () -> true);
        // The accessibility link opens as an ACTION_VIEW intent whose data is the URL from the
        // strings.
        activity.findViewById(R.id.txt_accessibility_link).performClick();
        Intent link = nextActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(activity.getString(R.string.about_accessibility_team_link), link.getDataString());
    }
}

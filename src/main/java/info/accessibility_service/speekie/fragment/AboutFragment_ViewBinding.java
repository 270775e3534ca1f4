/*
 * Connects AboutFragment to its inflated layout. The constructor finds the version text view and
 * three clickable views, and keeps each clickable view in a field so unbind can detach its
 * listener. Each listener forwards to the matching fragment handler. unbind may run only once,
 * because it clears target first and a second call finds it null and throws.
 */
package info.accessibility_service.speekie.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.accessibility_service.speekie.R;

public class AboutFragment_ViewBinding implements Unbinder {
  private AboutFragment target;

  private View view2131296294;

  private View view2131296293;

  private View view2131296473;

  public AboutFragment_ViewBinding(final AboutFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType fails when the id is missing from source or has the wrong type, and
    // the quoted text names the field in the error.
    target.vTxtAppVersion = Utils.findRequiredViewAsType(source, R.id.txt_app_version, "field 'vTxtAppVersion'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_help, "method 'onHelpClicked'");
    view2131296294 = view;
    // DebouncingOnClickListener ignores a click that arrives before the previous one has been
    // handled, so a quick double tap does not start two activities.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onHelpClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_contact, "method 'onContactClicked'");
    view2131296293 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onContactClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_accessibility_link, "method 'onAccessibilityClicked'");
    view2131296473 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAccessibilityClicked();
      }
    });
  }

  @Override
  public void unbind() {
    AboutFragment target = this.target;
    // Clearing target before anything else makes a repeated unbind fail at once rather than touch
    // fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vTxtAppVersion = null;

    // Removing the listeners drops the anonymous classes, which hold a reference to the fragment.
    view2131296294.setOnClickListener(null);
    view2131296294 = null;
    view2131296293.setOnClickListener(null);
    view2131296293 = null;
    view2131296473.setOnClickListener(null);
    view2131296473 = null;
  }
}

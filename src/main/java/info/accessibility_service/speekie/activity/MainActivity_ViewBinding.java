/*
 * Connects MainActivity's bottom navigation field to the view with id bottomNavigation, on top of
 * the base toolbar bindings, and clears the field again on unbind.
 */
package info.accessibility_service.speekie.activity;

import android.support.annotation.UiThread;
import android.support.design.widget.BottomNavigationView;
import android.view.View;

import butterknife.internal.Utils;

import info.accessibility_service.speekie.R;

public class MainActivity_ViewBinding extends BaseActivityWithToolbar_ViewBinding {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root in which the views are looked up.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    super(target, source);

    this.target = target;

    // The lookup is required, so a missing view or a view of another type throws instead of
    // leaving the field null.
    target.vBottomNavigation = Utils.findRequiredViewAsType(source, R.id.bottomNavigation, "field 'vBottomNavigation'", BottomNavigationView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // unbind works only once; a second call throws because target was cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vBottomNavigation = null;

    // The base class bindings are cleared after this class clears its own field.
    super.unbind();
  }
}

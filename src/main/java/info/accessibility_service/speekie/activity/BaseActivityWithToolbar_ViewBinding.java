/*
 * Binds and releases the toolbar field of BaseActivityWithToolbar. The one-argument constructor
 * searches from the window's decor view; unbind clears the target reference first, so a second
 * call throws IllegalStateException.
 */
package info.accessibility_service.speekie.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import info.accessibility_service.speekie.R;

public class BaseActivityWithToolbar_ViewBinding implements Unbinder {
  private BaseActivityWithToolbar target;

  public BaseActivityWithToolbar_ViewBinding(BaseActivityWithToolbar target) {
    this(target, target.getWindow().getDecorView());
  }

  public BaseActivityWithToolbar_ViewBinding(BaseActivityWithToolbar target, View source) {
    this.target = target;

    // Fails with an exception when the layout has no toolbar view, so that id is required.
    target.vToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'vToolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    BaseActivityWithToolbar target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vToolbar = null;
  }
}

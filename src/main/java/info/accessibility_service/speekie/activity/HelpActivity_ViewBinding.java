/*
 * Binds HelpActivity's WebView and loading layout on top of the toolbar binding done by the parent
 * constructor. Unbind clears this class's fields and then delegates to the parent, which clears
 * the toolbar.
 */
package info.accessibility_service.speekie.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import butterknife.internal.Utils;

import info.accessibility_service.speekie.R;

public class HelpActivity_ViewBinding extends BaseActivityWithToolbar_ViewBinding {
  private HelpActivity target;

  public HelpActivity_ViewBinding(HelpActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public HelpActivity_ViewBinding(HelpActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.web_help, "field 'mWebView'", WebView.class);
    target.mLoadingLayout = Utils.findRequiredViewAsType(source, R.id.layout_loading, "field 'mLoadingLayout'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    HelpActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes a repeated unbind throw instead of nulling fields twice.
    this.target = null;

    target.mWebView = null;
    target.mLoadingLayout = null;

    super.unbind();
  }
}

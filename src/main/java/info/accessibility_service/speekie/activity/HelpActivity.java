/*
 * Help screen that loads a page from a string-resource path into a WebView with JavaScript
 * enabled, handing the loading layout to LoadingWebViewClient.
 */
package info.accessibility_service.speekie.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import butterknife.BindView;

import info.accessibility_service.speekie.R;
import info.accessibility_service.speekie.web.LoadingWebViewClient;

public class HelpActivity extends BaseActivityWithToolbar {
  @BindView(R.id.web_help) WebView mWebView;
  @BindView(R.id.layout_loading) RelativeLayout mLoadingLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must come first: the parent sets the content view and binds mWebView and mLoadingLayout.
    super.onCreate(savedInstanceState);

    setHomeAsUpEnabled(true);

    String path = getString(R.string.help_file_path);

    mWebView.setVerticalScrollBarEnabled(false);
    WebSettings settings = mWebView.getSettings();
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setJavaScriptEnabled(true);
    settings.setLoadsImagesAutomatically(true);
    settings.setLoadWithOverviewMode(true);
    // Colour 0 is fully transparent ARGB, so the activity background shows through the page.
    mWebView.setBackgroundColor(0);
    mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    // The client is set before loadUrl so that it sees this first load.
    mWebView.setWebViewClient(new LoadingWebViewClient(mLoadingLayout));
    mWebView.loadUrl(path);
  }

  @Override
  protected Integer getLayoutId() {
    return R.layout.activity_help;
  }
}

/*
 * Toggles a loading overlay around each page load of the WebView it is set on. The overlay becomes
 * visible on every page start and gone on every finish, so a redirect or a followed link shows it
 * again.
 */
package info.accessibility_service.speekie.web;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

/**
 * Shows the loading overlay while a page loads and hides it once the page has finished.
 */
public class LoadingWebViewClient extends WebViewClient {

    /**
     * The overlay passed in; this client only changes its visibility.
     */
    private final RelativeLayout loadingLayout;

    public LoadingWebViewClient(final RelativeLayout loadingLayout) {
        this.loadingLayout = loadingLayout;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        loadingLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        loadingLayout.setVisibility(View.GONE);
    }
}

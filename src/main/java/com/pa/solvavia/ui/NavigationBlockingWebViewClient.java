package com.pa.solvavia.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * This WebViewClient basically stops the webview from navigating to new pages
 */
public final class NavigationBlockingWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true for every URL keeps the WebView on its current page.
        return true;
    }

}

/*
 * Cancels each page load that reports an SSL error instead of continuing it, for the activity's
 * WebView.
 */
package com.ralvorix.lineapp;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

public class WebViewClient extends android.webkit.WebViewClient {
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        handler.cancel();
    }
}

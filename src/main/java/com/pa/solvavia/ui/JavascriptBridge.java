/*
 * Exposes activate and retry to script running in a WebView and relays each call to an
 * ActivationListener on the activity's UI thread.
 */
package com.pa.solvavia.ui;

import android.app.Activity;
import android.webkit.JavascriptInterface;

public final class JavascriptBridge {
    ActivationListener listener;
    private Activity activity;

    public JavascriptBridge(ActivationListener listener, Activity activity) {
        this.listener = listener;
        this.activity = activity;
    }

    @JavascriptInterface
    public void activate(final String code){
        // Script calls arrive off the UI thread, so the call is posted; the listener is checked
        // when the posted task runs, not when the script calls.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener!= null){
                    listener.onActivate(code);
                }
            }
        });
    }

    @JavascriptInterface
    public void retry(){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(listener!= null){
                    listener.onRetry();
                }
            }
        });
    }

    public interface ActivationListener{
        void onActivate(String url);
        void onRetry();
    }
}

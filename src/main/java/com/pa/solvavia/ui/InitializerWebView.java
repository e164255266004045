/*
 * A WebView subclass that only passes through the three standard view constructors, so it can be
 * named in layouts with no added behaviour.
 */
package com.pa.solvavia.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class InitializerWebView extends WebView {
    public InitializerWebView(Context context) {
        super(context);
    }

    public InitializerWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InitializerWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

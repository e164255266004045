/*
 * Text view that copies each text it is given onto an optional second TextView, so both show the
 * same text.
 */
package com.pa.solvavia.ui.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

public class ProxyTextView extends AppCompatTextView {

    public TextView target;

    public ProxyTextView(Context context) {
        super(context);
    }

    public ProxyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProxyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // TextView's constructor can call setText before target is assigned, so the null check is
        // needed.
        if (target != null) {
            target.setText(text);
        }
        super.setText(text, type);
    }
}

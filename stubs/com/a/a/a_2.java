// Stand-in for com.a.a.a_2, the app's letter placeholder drawable (an obfuscated TextDrawable-like
// library that no registry serves): one text drawn centred on a solid rectangle, made through its
// builder: a() starts it, c() / d() open and close the settings, a() bold, b() upper case,
// a(int) text colour, a(text, colour) builds it.
package com.a.a;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class a_2 extends ShapeDrawable {
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final String text;

    private a_2(Builder builder, String text, int color) {
        super(new RectShape());
        getPaint().setColor(color);
        this.text = builder.upperCase ? text.toUpperCase() : text;
        textPaint.setColor(builder.textColor);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(builder.bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
    }

    public static Builder a() {
        return new Builder();
    }

    // No size of its own (-1): it is drawn at the bounds its caller sets.
    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2f);
        canvas.drawText(text, r.centerX(), r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    public static final class Builder {
        int textColor = Color.WHITE;
        boolean bold;
        boolean upperCase;

        public Builder c() {
            return this;
        }

        public Builder d() {
            return this;
        }

        public Builder a() {
            bold = true;
            return this;
        }

        public Builder b() {
            upperCase = true;
            return this;
        }

        public Builder a(int color) {
            textColor = color;
            return this;
        }

        public a_2 a(String text, int color) {
            return new a_2(this, text, color);
        }
    }
}

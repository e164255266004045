package com.pa.solvavia.ui.components;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.bumptech.glide.g.a.c;
import com.bumptech.glide.g.b.h;
import com.bumptech.glide.g.b.k;

/**
 * Glide - A {@link k} for displaying resources in compound drawables of {@link
 * TextView}s.
 */
public final class DrawableTextViewTarget<Z extends Drawable> extends k
    implements c.a_2 {

  public DrawableTextViewTarget(TextView view) {
    super(view);
  }

  @Override public final void a(Object resource, c transition) {
    Drawable drawable = (Drawable) resource;
    if (transition == null || !transition.a(drawable, this)) {
      setDrawable((Drawable) resource);
    }
  }

  @Override public final Drawable d() {
    // Returns index 0, the left drawable, but setDrawable always places drawables in the right
    // slot.
    return ((TextView) a).getCompoundDrawables()[0];
  }

  @Override public final void a(Drawable placeholder) {
    setDrawable(placeholder);
  }

  @Override public final void b(Drawable errorDrawable) {
    setDrawable(errorDrawable);
  }

  @Override public final void c(Drawable placeholder) {
    setDrawable(placeholder);
  }

  @Override public final void d(Drawable resource) {
    setDrawable(resource);
  }

  private void setDrawable(Drawable drawable) {
    // A null drawable, or one with no intrinsic height, is set without changing bounds. Otherwise
    // the drawable's intrinsic size is used as its bounds.
    if (drawable == null || drawable.getIntrinsicHeight() == -1) {
      ((TextView) a).setCompoundDrawables(null, null, drawable, null);
    } else {
      a(new h() {
        @Override public final void a(int width, int height) {

        }
      });
      ((TextView) a).setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }
  }

}

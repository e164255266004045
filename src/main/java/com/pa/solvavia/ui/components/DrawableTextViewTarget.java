/*
 * Glide target that shows loaded, placeholder, error and cleared images as the right-hand compound
 * drawable of a TextView. Every lifecycle callback goes through setCompoundDrawable, and
 * getCurrentDrawable reads the same right slot back, so a transition can start from the image
 * already shown.
 */
package com.pa.solvavia.ui.components;

import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.request.transition.Transition;

/**
 * Glide - A {@link ViewTarget} for displaying resources in compound drawables of {@link
 * TextView}s.
 */
public final class DrawableTextViewTarget<Z extends Drawable> extends ViewTarget<TextView, Object>
    implements Transition.ViewAdapter {

  public DrawableTextViewTarget(TextView view) {
    super(view);
  }

  /**
   * The resource is cast to Drawable, so this target only fits drawable loads. A transition that
   * returns true has already put the image on the view; otherwise, or with no transition, it is
   * set directly.
   */
  @Override public final void onResourceReady(Object resource, Transition transition) {
    Drawable drawable = (Drawable) resource;
    if (transition == null || !transition.transition(drawable, this)) {
      setCompoundDrawable(drawable);
    }
  }

  @Override public final Drawable getCurrentDrawable() {
    // setCompoundDrawable always places drawables in the right slot.
    return view.getCompoundDrawables()[2];
  }

  @Override public final void setDrawable(Drawable placeholder) {
    setCompoundDrawable(placeholder);
  }

  @Override public final void onLoadFailed(Drawable errorDrawable) {
    setCompoundDrawable(errorDrawable);
  }

  @Override public final void onLoadStarted(Drawable placeholder) {
    setCompoundDrawable(placeholder);
  }

  @Override public final void onLoadCleared(Drawable resource) {
    setCompoundDrawable(resource);
  }

  private void setCompoundDrawable(Drawable drawable) {
    // A null drawable, or one with no intrinsic height (-1), is set with its current bounds; any
    // other drawable gets its intrinsic size as bounds.
    if (drawable == null || drawable.getIntrinsicHeight() == -1) {
      view.setCompoundDrawables(null, null, drawable, null);
    } else {
      getSize(new SizeReadyCallback() {
        @Override public final void onSizeReady(int width, int height) {

        }
      });
      view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }
  }

}

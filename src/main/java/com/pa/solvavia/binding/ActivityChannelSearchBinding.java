package com.pa.solvavia.binding;

import android.a.d;
import android.a.g;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;

import com.pa.solvavia.R;

public final class ActivityChannelSearchBinding extends g {
  private static final g.b sIncludes = null;
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.searchText, 1);
    sViewsWithIds.put(R.id.recycler_view, 2);
  }
  // views
  private final ConstraintLayout rootLayout;
  public final RecyclerView recyclerView;
  public final EditText searchText;

  private long mDirtyFlags = -1;
  private ActivityChannelSearchBinding(d bindingComponent, View view) {
    super(bindingComponent, view);
    final Object[] bindings = a(bindingComponent, view, sIncludes, sViewsWithIds);
    this.rootLayout = (ConstraintLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.recyclerView = (RecyclerView) bindings[2];
    this.searchText = (EditText) bindings[1];
    // tag the root view for this binding
    a(view);
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    d();
  }

  // true while bindings are still pending
  @Override
  public final boolean c() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }
  // nothing to bind; only clears the pending flags
  @Override
  protected final void b() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
  public static ActivityChannelSearchBinding bind(View view, d bindingComponent) {
    @SuppressWarnings("unchecked")final Object tag = view.getTag();
    if(!"layout/activity_channel_search_0".equals(tag)) {
        throw new RuntimeException("view tag isn't correct on view:" + tag);
    }
    return new ActivityChannelSearchBinding(bindingComponent, view);
  }
}

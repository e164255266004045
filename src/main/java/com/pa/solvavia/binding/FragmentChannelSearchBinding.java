/*
 * Binds the channel-search fragment layout, with the same shape as the activity binding.
 * Construction maps the inflated tree into a root ConstraintLayout, a search EditText and a
 * RecyclerView, then requests one rebind. With no layout variables, binding only sets and clears
 * one pending flag. Instances come from bind, which checks the root tag first.
 */
package com.pa.solvavia.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;

import com.pa.solvavia.R;

public final class FragmentChannelSearchBinding extends ViewDataBinding {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * View ids mapped to bindings-array slots; the root always takes slot 0.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.searchText, 1);
    sViewsWithIds.put(R.id.recycler_view, 2);
  }
  // views
  private final ConstraintLayout rootLayout;
  public final RecyclerView recyclerView;
  public final EditText searchText;

  /**
   * -1 sets every bit, so the binding reads as pending until the constructor narrows it to 0x1.
   */
  private long mDirtyFlags = -1;
  private FragmentChannelSearchBinding(DataBindingComponent bindingComponent, View view) {
    super(bindingComponent, view, 0);
    // Slot 1 is searchText and slot 2 is recycler_view, as registered in the static block.
    final Object[] bindings = mapBindings(bindingComponent, view, 3, sIncludes, sViewsWithIds);
    this.rootLayout = (ConstraintLayout) bindings[0];
    // The root's marker tag is cleared after mapping, before setRootTag tags it again.
    this.rootLayout.setTag(null);
    this.recyclerView = (RecyclerView) bindings[2];
    this.searchText = (EditText) bindings[1];
    // tag the root view for this binding
    setRootTag(view);
    // Same monitor as the other flag readers, so the pending state is never seen half-set.
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  // true while bindings are still pending
  @Override
  public final boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }
  // nothing to bind; only clears the pending flags
  @Override
  protected final void executeBindings() {
    synchronized(this) {
        mDirtyFlags = 0;
    }
  }
  @Override
  public final void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }
  @Override
  public final boolean setVariable(int variableId, Object variable) {
    return false;
  }
  @Override
  protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
  public static FragmentChannelSearchBinding bind(View view, DataBindingComponent bindingComponent) {
    @SuppressWarnings("unchecked")final Object tag = view.getTag();
    // Only a root tagged for fragment_channel_search passes; a null or foreign tag throws.
    if(!"layout/fragment_channel_search_0".equals(tag)) {
        throw new RuntimeException("view tag isn't correct on view:" + tag);
    }
    return new FragmentChannelSearchBinding(bindingComponent, view);
  }
}

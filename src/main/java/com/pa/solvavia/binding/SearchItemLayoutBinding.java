/*
 * Binds one search-result row: a LinearLayout root with title and subtitle TextViews, fed by a
 * Channel item and an IndexSelectionListener presenter. Each setter ORs in a dirty bit (0x1
 * presenter, 0x2 item) and requests a rebind. executeBindings takes and clears those bits, fills
 * both TextViews when the item bit or the initial bit 0x4 is set, and attaches the click callback
 * only on 0x4. A click on the row sends the item's id to the presenter when both are set. Rows are
 * created through inflate or bind.
 */
package com.pa.solvavia.binding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.databinding.generated.callback.OnClickListener;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pa.solvavia.R;
import com.pa.solvavia.data.Channel;
import com.pa.solvavia.ui.components.IndexSelectionListener;

public final class SearchItemLayoutBinding extends ViewDataBinding implements OnClickListener.Listener {
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  private static final SparseIntArray sViewsWithIds = null;
  // views
  private final LinearLayout rootLayout;
  private final TextView titleView;
  private final TextView subtitleView;
  // variables
  private IndexSelectionListener presenter;
  private Channel item;
  // listeners
  private final View.OnClickListener clickCallback;

  /**
   * Bit 0x1 marks the presenter, 0x2 the item and 0x4 a full bind that also attaches the click
   * listener.
   */
  private long mDirtyFlags = -1;
  private SearchItemLayoutBinding(DataBindingComponent bindingComponent, View view) {
    super(bindingComponent, view, 0);
    final Object[] bindings = mapBindings(bindingComponent, view, 3, sIncludes, sViewsWithIds);
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.titleView = (TextView) bindings[1];
    this.titleView.setTag(null);
    this.subtitleView = (TextView) bindings[2];
    this.subtitleView.setTag(null);
    // tag the root view for this binding
    setRootTag(view);
    // listeners
    clickCallback = new OnClickListener(this, 1);
    synchronized(this) {
        // 0x4 makes the first binding pass set the text and attach the click listener.
        mDirtyFlags = 0x4L;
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

  public final void setPresenter(IndexSelectionListener Presenter) {
    this.presenter = Presenter;
    synchronized(this) {
        // ORed in, so bits already pending survive until the next executeBindings.
        mDirtyFlags |= 0x1L;
    }
    // Property id 1 is the same id setVariable maps to the presenter.
    notifyPropertyChanged(1);
    super.requestRebind();
  }
  public final void setItem(Channel Item) {
    this.item = Item;
    synchronized(this) {
        mDirtyFlags |= 0x2L;
    }
    notifyPropertyChanged(2);
    super.requestRebind();
  }
  @Override
  protected final void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
        // The bits are copied and cleared under the lock, so a setter called during this pass
        // marks a fresh pass instead of being lost.
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
    java.lang.String itemTitle = null;
    // Read once into a local, so both getters below see the same Channel.
    com.pa.solvavia.data.Channel item = this.item;

    java.lang.String itemSubtitle = null;

    // Example: after only setPresenter the flags are 0x1, and 0x1 & 0x6 is 0, so the text is left
    // as is; after setItem, 0x2 passes. A null item leaves both strings null and clears both
    // TextViews.
    if ((dirtyFlags & 0x6L) != 0) {
            if (item != null) {
                // read item.title
                itemTitle = item.getDisplayName();
                // read item.subtitle
                itemSubtitle = item.getNumberText();
            }
    }
    if ((dirtyFlags & 0x4L) != 0) {
        // Only runs on bit 0x4, set by the constructor and invalidateAll, so item changes do not
        // re-attach the listener.
        this.rootLayout.setOnClickListener(clickCallback);
    }
    if ((dirtyFlags & 0x6L) != 0) {
        TextViewBindingAdapter.setText(this.titleView, itemTitle);
        TextViewBindingAdapter.setText(this.subtitleView, itemSubtitle);
    }
  }
  // click callback of the root layout
  @Override
  public final void _internalCallbackOnClick(int sourceId, View callbackArg_0) {
    // item
    com.pa.solvavia.data.Channel item = this.item;
    // presenter != null
    boolean presenterJavaLangObjectNull = false;
    // presenter
    com.pa.solvavia.ui.components.IndexSelectionListener presenter = this.presenter;

    // The presenter and item are read at click time, so a click uses the latest values even before
    // a rebind has run.
    presenterJavaLangObjectNull = (presenter) != (null);
    if (presenterJavaLangObjectNull) {
        // item != null
        boolean itemJavaLangObjectNull = false;

        itemJavaLangObjectNull = (item) != (null);
        if (itemJavaLangObjectNull) {
            // Passes the channel's id field, not the row's position.
            presenter.onIndexSelected(item.id);
        }
    }
  }
  @Override
  public final void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x4L;
    }
    requestRebind();
  }
  @Override
  public final boolean setVariable(int variableId, Object variable) {
    // Ids 1 and 2 match the notifyPropertyChanged ids; any other id returns false to report that
    // the variable is not part of this layout.
    if (variableId == 1) {
        setPresenter((IndexSelectionListener) variable);
    } else if (variableId == 2) {
        setItem((Channel) variable);
    } else {
        return false;
    }
    return true;
  }
  @Override
  protected final boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }
public static SearchItemLayoutBinding inflate(LayoutInflater inflater, ViewGroup root) {
    // Passes false for attaching to the parent, so root only supplies layout parameters and the
    // caller adds the view itself.
    return (SearchItemLayoutBinding) DataBindingUtil.inflate(inflater, R.layout.search_item_layout_with_binding, root, false, DataBindingUtil.getDefaultComponent());
}
  public static SearchItemLayoutBinding bind(View view, DataBindingComponent bindingComponent) {
    @SuppressWarnings("unchecked")final Object tag = view.getTag();
    // Throws unless the root carries the tag for search_item_layout_with_binding.
    if(!"layout/search_item_layout_with_binding_0".equals(tag)) {
        throw new RuntimeException("view tag isn't correct on view:" + tag);
    }
    return new SearchItemLayoutBinding(bindingComponent, view);
  }
}

package com.pa.solvavia.binding;

import android.a.d;
import android.a.e;
import android.a.g;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pa.solvavia.R;
import com.pa.solvavia.data.Channel;
import com.pa.solvavia.ui.components.IndexSelectionListener;

public final class SearchItemLayoutBinding extends g implements android.a.b.a.a_2.a_3 {
  private static final g.b sIncludes = null;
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

  private long mDirtyFlags = -1;
  private SearchItemLayoutBinding(d bindingComponent, View view) {
    super(bindingComponent, view);
    final Object[] bindings = a(bindingComponent, view, sIncludes, sViewsWithIds);
    this.rootLayout = (LinearLayout) bindings[0];
    this.rootLayout.setTag(null);
    this.titleView = (TextView) bindings[1];
    this.titleView.setTag(null);
    this.subtitleView = (TextView) bindings[2];
    this.subtitleView.setTag(null);
    // tag the root view for this binding
    a(view);
    // listeners
    clickCallback = new android.a.b.a.a_2(this);
    synchronized(this) {
        mDirtyFlags = 0x4L;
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

  public final void setPresenter(IndexSelectionListener Presenter) {
    this.presenter = Presenter;
    synchronized(this) {
        mDirtyFlags |= 0x1L;
    }
    a(1);
    super.d();
  }
  public final void setItem(Channel Item) {
    this.item = Item;
    synchronized(this) {
        mDirtyFlags |= 0x2L;
    }
    a(2);
    super.d();
  }
  @Override
  protected final void b() {
    long dirtyFlags = 0;
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
    java.lang.String itemTitle = null;
    com.pa.solvavia.data.Channel item = this.item;

    java.lang.String itemSubtitle = null;

    if ((dirtyFlags & 0x6L) != 0) {
            if (item != null) {
                // read item.title
                itemTitle = item.getTitle();
                // read item.subtitle
                itemSubtitle = item.getSubtitle();
            }
    }
    if ((dirtyFlags & 0x4L) != 0) {
        this.rootLayout.setOnClickListener(clickCallback);
    }
    if ((dirtyFlags & 0x6L) != 0) {
        android.a.a.a_2.a(this.titleView, itemTitle);
        android.a.a.a_2.a(this.subtitleView, itemSubtitle);
    }
  }
  // click callback of the root layout
  @Override
  public final void a() {
    // item
    com.pa.solvavia.data.Channel item = this.item;
    // presenter != null
    boolean presenterJavaLangObjectNull = false;
    // presenter
    com.pa.solvavia.ui.components.IndexSelectionListener presenter = this.presenter;

    presenterJavaLangObjectNull = (presenter) != (null);
    if (presenterJavaLangObjectNull) {
        // item != null
        boolean itemJavaLangObjectNull = false;

        itemJavaLangObjectNull = (item) != (null);
        if (itemJavaLangObjectNull) {
            presenter.onIndexSelected(item.index);
        }
    }
  }
public static SearchItemLayoutBinding inflate(LayoutInflater inflater, ViewGroup root) {
    return (SearchItemLayoutBinding) e.a(inflater, R.layout.search_item_layout_with_binding, root, e.a());
}
  public static SearchItemLayoutBinding bind(View view, d bindingComponent) {
    @SuppressWarnings("unchecked")final Object tag = view.getTag();
    if(!"layout/search_item_layout_with_binding_0".equals(tag)) {
        throw new RuntimeException("view tag isn't correct on view:" + tag);
    }
    return new SearchItemLayoutBinding(bindingComponent, view);
  }
}

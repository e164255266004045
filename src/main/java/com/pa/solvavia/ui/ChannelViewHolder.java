/*
 * Holds a search result row's data binding so the adapter can rebind a channel to a recycled row's
 * views.
 */
package com.pa.solvavia.ui;

import android.support.v7.widget.RecyclerView;

import com.pa.solvavia.binding.SearchItemLayoutBinding;

public final class ChannelViewHolder extends RecyclerView.ViewHolder {
    final SearchItemLayoutBinding binding;

    public ChannelViewHolder(SearchItemLayoutBinding binding) {
        super(binding.getRoot());
        this.binding = binding;
    }
}

/*
 * Feeds channel search results to a RecyclerView: filteredItems is the list on screen, and items
 * is the full list the filter is built from. setItems swaps the shown list and redraws. Each row
 * is a SearchItemLayoutBinding bound to one channel, with the listener as presenter when one is
 * set before the row is created.
 */
package com.pa.solvavia.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.pa.solvavia.binding.SearchItemLayoutBinding;
import com.pa.solvavia.data.Channel;
import com.pa.solvavia.ui.components.ChannelFilter;
import com.pa.solvavia.ui.components.IndexSelectionListener;

import java.util.Comparator;
import java.util.List;

public final class SearchResultAdapter extends RecyclerView.Adapter implements Filterable,IndexSelectionListener {
    List<Channel> items;
    List<Channel> filteredItems;
    private final LayoutInflater inflater;
    private final Comparator<Channel> comparator;
    private ChannelFilter filter;
    IndexSelectionListener listener;

    public SearchResultAdapter(Context context, Comparator<Channel> nameComparator) {
        super();
        inflater = LayoutInflater.from(context);
        comparator = nameComparator;
    }

    public void setItems(List<Channel> channels) {
        this.filteredItems = channels;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SearchItemLayoutBinding binding = SearchItemLayoutBinding.inflate(inflater, parent);
        // Rows created while listener is null get no presenter, and nothing here adds one later.
        if(listener!=null){
            binding.setPresenter(listener);
        }
        return new ChannelViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ChannelViewHolder channelViewHolder = (ChannelViewHolder) holder;
        Channel channel = filteredItems.get(position);
        channelViewHolder.binding.setItem(channel);
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    @Override
    public Filter getFilter() {
        // The filter is created once and keeps the items list it was given at that moment;
        // assigning a new items list later does not reach it.
        if (filteredItems == null) {
            throw new IllegalStateException("setSearchableList must be set and cannot be null");
        }
        if (filter == null) {
            filter = new ChannelFilter(this,items);
        }
        return filter;
    }

    @Override
    public void onIndexSelected(int selectedPosition) {

    }

    /**
     * A channel's hashCode gives an id that stays with the same channel object as the filtered
     * list changes; positions past the end and null entries fall back to the position itself.
     */
    @Override
    public long getItemId(int position) {
        if(filteredItems==null || filteredItems.size() <= position){
            return position;
        }
        Channel channel = filteredItems.get(position);
        if(channel !=null){
            return channel.hashCode();
        }
        return position;
    }
}

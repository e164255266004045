/*
 * Renders a list of ChannelMenuItem entries for an AdapterView as channel_menu_item rows, each
 * showing the item's title with its icon resource passed to ConnectivityChecker.setLeftIcon along
 * with the title view. Rows are recycled: a holder stored as the row's tag keeps the title view,
 * so the view lookup runs only when a row is inflated.
 */
package com.pa.solvavia.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pa.solvavia.R;
import com.pa.solvavia.util.ConnectivityChecker;

import java.util.List;

public final class ChannelMenuAdapter extends ArrayAdapter<ChannelMenuItem> {
    private List<ChannelMenuItem> items;
    Context context;
    private int lastRenderedPosition=-1;

    /**
     * Stored in the row's tag so a recycled row can skip findViewById.
     */
    private static final class ChannelMenuViewHolder{
        TextView titleView;
    }

    public ChannelMenuAdapter(List<ChannelMenuItem> data, Context context) {
        super(context, R.layout.channel_menu_item, data);
        this.items = data;
        this.context =context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ChannelMenuItem item = getItem(position);
        // A null entry in the list fails fast rather than drawing a blank row.
        if(item == null){
            throw new IllegalStateException("Unable to get object from item position");
        }
        ChannelMenuViewHolder channelMenuViewHolder;
        if(convertView == null){
            channelMenuViewHolder = new ChannelMenuViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.channel_menu_item, parent, false);
            channelMenuViewHolder.titleView = (TextView) convertView.findViewById(R.id.channel_menu_list_item);
            convertView.setTag(channelMenuViewHolder);
        }else {
            // A recycled row carries the holder that was attached when it was inflated in the
            // branch above.
            channelMenuViewHolder = (ChannelMenuViewHolder) convertView.getTag();
        }
        channelMenuViewHolder.titleView.setText(item.title);
        ConnectivityChecker.setLeftIcon(getContext(),item.iconRes,channelMenuViewHolder.titleView);
        lastRenderedPosition = position;
        return convertView;
    }
}

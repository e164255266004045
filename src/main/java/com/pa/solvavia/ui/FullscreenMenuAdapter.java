/*
 * Renders FullscreenMenuItem entries as fullscreen_menu_item cells, each showing the item's title
 * and an icon loaded from its drawable resource. A holder stored in the cell's tag caches the
 * title and icon views, so the lookups happen only when a cell is inflated; recycled cells are
 * just refilled.
 */
package com.pa.solvavia.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pa.solvavia.R;

import java.util.List;

public final class FullscreenMenuAdapter extends ArrayAdapter<FullscreenMenuItem> {
    private List<FullscreenMenuItem> items;
    Context context;
    private int lastRenderedPosition=-1;

    public FullscreenMenuAdapter(List<FullscreenMenuItem> items, Context context) {
        super(context, R.layout.fullscreen_menu_item, items);
        this.items = items;
        this.context =context;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        FullscreenMenuItem item = getItem(position);
        // A null entry in the list fails fast rather than drawing an empty cell.
        if(item == null){
            throw new IllegalStateException("Unable to get object from item position");
        }
        FullscreenMenuViewHolder fullscreenMenuViewHolder;
        if(convertView == null){
            fullscreenMenuViewHolder = new FullscreenMenuViewHolder();
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.fullscreen_menu_item, parent, false);
            fullscreenMenuViewHolder.title = (TextView) convertView.findViewById(R.id.menu_item_title);
            fullscreenMenuViewHolder.icon = (ImageView) convertView.findViewById(R.id.menu_item_icon);
            convertView.setTag(fullscreenMenuViewHolder);
        }else {
            fullscreenMenuViewHolder = (FullscreenMenuViewHolder) convertView.getTag();
        }
        fullscreenMenuViewHolder.title.setText(item.title);
        // The drawable is resolved on every bind, so a recycled cell shows the icon of the item
        // now at its position.
        Drawable icon = context.getResources().getDrawable(item.iconRes);
        fullscreenMenuViewHolder.icon.setImageDrawable(icon);
        lastRenderedPosition = position;
        return convertView;
    }

    /**
     * Its fields are filled when a cell is inflated and read back from the tag when the cell is
     * reused.
     */
    public static final class FullscreenMenuViewHolder {
        TextView title;
        ImageView icon;
    }
}

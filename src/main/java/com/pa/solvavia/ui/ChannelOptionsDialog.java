/*
 * Shows a popup with a channel's name and a list of menu entries, and lets the hosting activity
 * rebuild an entry when it is clicked. newInstance parks the channel and the item list in
 * EpgRepository and puts only their lookup keys and the position in the arguments. onCreate reads
 * them back, onCreateView positions the window and binds the list, and onResume fixes the width.
 * Clicks go to the ChannelMenuProvider that attachListener takes from the host context when the
 * fragment attaches.
 */
package com.pa.solvavia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.pa.solvavia.R;
import com.pa.solvavia.data.Channel;
import com.pa.solvavia.data.EpgRepository;
import com.pa.solvavia.ui.components.GenericListView;

import java.util.List;

public final class ChannelOptionsDialog extends DialogFragment {

    /**
     * Row index of the channel in the caller's list, passed back to buildMenu on each click.
     */
    private int position;
    private Channel channel;
    private List<ChannelMenuItem> items;

    private TextView titleView;
    private GenericListView listView;
    private ChannelMenuAdapter adapter;

    private ChannelMenuProvider listener;

    public static ChannelOptionsDialog newInstance(int position, Channel channel, List<ChannelMenuItem> items) {
        ChannelOptionsDialog frag = new ChannelOptionsDialog();

        Bundle args = new Bundle();
        args.putInt("position", position);

        // Keys are the objects' hash codes as strings, so two objects with the same hash code get
        // the same key.
        String channelKey = String.valueOf(channel.hashCode());

        EpgRepository.storeValue(channelKey, channel);

        String itemsKey = String.valueOf(items.hashCode());

        EpgRepository.storeValue(itemsKey, items);


        // The Bundle holds only the position and the two keys; onCreate uses the keys to fetch the
        // objects back from EpgRepository.
        args.putString("channel_key", channelKey);
        args.putString("items_key", itemsKey);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        position = getArguments().getInt("position");

        String channelKey = getArguments().getString("channel_key");

        String itemsKey = getArguments().getString("items_key");

        // A missing key leaves channel or items null, and onCreateView then skips binding the
        // title or the list.
        if (channelKey != null) {
            channel = (Channel) (EpgRepository.getResult(channelKey));
        }

        if (itemsKey != null) {
            Object obj = EpgRepository.getResult(itemsKey);

            // Only List can be checked at runtime because the element type is erased, so the cast
            // to a list of menu items is unchecked.
            if (obj != null && (obj instanceof List<?>))
                items = (List<ChannelMenuItem>) (obj);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_channel_menu, container, false);

        Dialog dialog = getDialog();

        Window win = dialog.getWindow();

        // The window gets a transparent background and is pinned to the top centre, pushed down by
        // a tenth of the screen height: on a display 1080 pixels tall, wlp.y is 108.
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            win.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);

            WindowManager.LayoutParams wlp = win.getAttributes();

            wlp.y = (int) (getResources().getDisplayMetrics().heightPixels * 0.1f);

            win.setAttributes(wlp);
        }

        if (channel != null) {
            titleView = (TextView) v.findViewById(R.id.channel_menu_title);
            listView = (GenericListView) v.findViewById(R.id.channel_menu_list);
            listView.setFastScrollEnabled(false);
            listView.setFastScrollAlwaysVisible(false);

            titleView.setText(channel.getDisplayName());

            if (items != null) {
                adapter = new ChannelMenuAdapter(items, getActivity());
                listView.setAdapter(adapter);
                // On a click the provider builds a fresh menu for this position and the clicked
                // item; the entry at the same index in that menu supplies the title, action and
                // icon copied into the clicked item in place, and notifyDataSetChanged redraws it.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public final void onItemClick(AdapterView<?> parent,
                                                  View view,
                                                  int index,
                                                  long id) {
                        if (listener != null) {
                            List<ChannelMenuItem> list = listener.buildMenu(position, adapter.getItem(index));

                            if (list != null) {
                                ChannelMenuItem i = list.get(index);

                                if (i != null) {
                                    ChannelMenuItem original = adapter.getItem(index);

                                    if (original != null) {
                                        original.title = i.title;
                                        original.action = i.action;
                                        original.iconRes = i.iconRes;
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        WindowManager.LayoutParams params = null;
        // 320dp converted to pixels with the activity's density, e.g. 640 pixels at density 2.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320f, getActivity().getResources().getDisplayMetrics());
        // Only the width changes and the current height is kept; any exception, such as one from a
        // missing dialog or window, is dropped so super.onResume still runs.
        try {
            params = getDialog().getWindow().getAttributes();
            getDialog().getWindow().setLayout(width, params.height);
        } catch (Exception e) {
        }
        // Call super onResume after sizing
        super.onResume();
    }

    /**
     * Both onAttach overloads route to attachListener, so the listener is set whichever one the
     * platform calls; when both run it is assigned the same object twice.
     */
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    /**
     * The host context must implement ChannelMenuProvider; otherwise attaching fails with a
     * ClassCastException that names the context.
     */
    private void attachListener(Context context) {
        try {
            listener = (ChannelMenuProvider) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                                                 + " must be an activity and must implement MenuActionListener");
        }
    }
}

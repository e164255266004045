/*
 * Feeds channel rows to a list view, drawing each row in one of two layouts chosen by the static
 * displayMode: 0 gives a plain row with name and number, and 1 adds the current programme title
 * and a progress bar looked up in EpgRepository. setEpgEnabled, resetSelection and resetLayout
 * change the mode and call notifyDataSetChanged so getView redraws the visible rows, and
 * setHighlighted swaps row backgrounds the same way. Recycled views keep a holder in their tag,
 * and a view is inflated afresh when its holder belongs to the other mode.
 */
package com.pa.solvavia.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pa.solvavia.R;
import com.pa.solvavia.util.ConnectivityChecker;
import com.pa.solvavia.data.Channel;
import com.pa.solvavia.data.ChannelGroups;
import com.pa.solvavia.data.EpgRepository;
import com.pa.solvavia.data.reader.epg.model.Program;

import java.util.List;

public final class ChannelListAdapter extends ArrayAdapter {

    /**
     * Static, so every instance of this adapter shares it; 0 selects plain rows and 1 rows with
     * programme info, and any other value makes getView return the recycled view unchanged.
     */
    public static int displayMode = 0;
    public int epgEnabled = 0;
    Context context;
    private int lastPosition = -1;
    /**
     * Read by getCount, getItem and getView; setChannels replaces it without touching the list
     * handed to the ArrayAdapter superclass, so these overrides decide which rows are shown.
     */
    private List<Channel> channels = null;
    /**
     * Whether rows use the touch selector backgrounds; getView compares it with each holder's
     * selected flag.
     */
    private boolean highlighted = false;

    public ChannelListAdapter(List<Channel> data, Context context) {
        super(context, R.layout.channel_menu_item, data);
        this.channels = data;
        this.context = context;
    }

    public final void setChannels(List<Channel> list) {
        channels = list;
        notifyDataSetChanged();
    }

    public final void setEpgEnabled(boolean enabled) {
        // Sets both the shared mode and this instance's epgEnabled to 1 or 0; the reset methods
        // below change only the mode, so epgEnabled keeps the last choice made here.
        int mode = enabled ? 1 : 0;
        ChannelListAdapter.displayMode = mode;
        epgEnabled = mode;
        notifyDataSetChanged();
    }

    /**
     * Shows the rows with their current programme when the guide opens. Changes only the shared
     * mode, leaving epgEnabled as it was.
     */
    public final void resetSelection() {
        ChannelListAdapter.displayMode = 1;
        notifyDataSetChanged();
    }

    /**
     * Plain rows for the grid; like resetSelection it leaves epgEnabled as it was, so the list mode
     * can bring the rows back from it.
     */
    public final void resetLayout() {
        ChannelListAdapter.displayMode = 0;
        notifyDataSetChanged();
    }

    public final void setHighlighted(boolean v) {
        // Refreshes only on a real change, so repeating the same value does not redraw every row.
        if (highlighted != v) {
            highlighted = v;
            notifyDataSetChanged();
        }
    }

    public final int getCount() {
        return channels.size();
    }

    public final Object getItem(int i) {
        return channels.get(i);
    }

    /**
     * Binds the channel at position into a row for the current displayMode and returns it; each
     * branch reuses convertView only when its tag holds the holder type of that branch.
     */
    public final View getView(int position, View convertView, ViewGroup parent) {
        Channel channel = channels.get(position);
        View ret = convertView;

        BaseChannelHolder holder = null;

        switch (displayMode) {
            case 0: {
                ChannelHolder channelHolder = null;
                // A recycled view built for the epg mode has the other layout and holder, so a
                // plain row is inflated instead of casting its tag.
                if (ret == null || (ret.getTag() instanceof EpgChannelHolder)) {
                    channelHolder = new ChannelHolder();
                    ret = LayoutInflater.from(getContext()).inflate(R.layout.channel_vertical_list_item, parent, false);
                    channelHolder.nameView = ret.findViewById(R.id.channelName);
                    channelHolder.numberView = ret.findViewById(R.id.channelNumber);
                    channelHolder.logoView = ret.findViewById(R.id.channelLogo);
                    ret.setTag(channelHolder);
                } else {
                    channelHolder = (ChannelHolder) ret.getTag();
                }
                holder = channelHolder;
                TextView name = channelHolder.nameView;
                String channelName = channel.getDisplayName();

                int length = channelName.length();
                // Names over 18 characters shrink by 2sp for every 4 characters past 15: 23
                // characters give 20 - (8/4)*2 = 16sp, 19 give 18sp, and from 31 characters on the
                // size is held at 12sp. The size is set on every bind because a recycled view
                // keeps the last one.
                if (length > 18) {
                    float newSize = (20 - ((length - 15.0f) / 4) * 2);
                    if (newSize <= 12)
                        newSize = 12;

                    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
                    name.setText(channelName);
                } else {
                    name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    name.setText(channelName);
                }

                // With the favourites group selected the number is blanked and any drawable on the
                // name is cleared; otherwise favourites get the small icon and other rows are
                // cleared, so a recycled view never keeps an icon from its previous channel.
                if (ChannelGroups.favoritesSelected) {
                    channelHolder.numberView.setText("");
                    ConnectivityChecker.clearDrawables(getContext(), channelHolder.nameView);
                } else {
                    if (channel.favorite) {
                        ConnectivityChecker.setSmallFavoriteIcon(getContext(), channelHolder.nameView);
                    } else {
                        ConnectivityChecker.clearDrawables(getContext(), channelHolder.nameView);
                    }

                    channelHolder.numberView.setText(channel.getNumberText());
                }
                ConnectivityChecker.loadChannelLogo(getContext(), channel, channelHolder.numberView);
            }
            break;
            case 1: // with epg programs
            {
                EpgChannelHolder epgHolder = new EpgChannelHolder();
                // Mirror of the plain-mode check: a recycled plain row is replaced by a newly
                // inflated epg row.
                if (ret == null || (ret.getTag() instanceof ChannelHolder)) {
                    ret = LayoutInflater.from(getContext()).inflate(R.layout.channel_vertical_list_item_epg, parent, false);
                    epgHolder.nameView = ret.findViewById(R.id.channelName);
                    epgHolder.numberView = ret.findViewById(R.id.channelNumber);
                    epgHolder.logoView = ret.findViewById(R.id.channelLogo);
                    epgHolder.programView = ret.findViewById(R.id.current_program);
                    epgHolder.progressView = ret.findViewById(R.id.current_program_progress);
                    epgHolder.containerView = ret.findViewById(R.id.parent_list_item);
                    ret.setTag(epgHolder);
                } else {
                    epgHolder = (EpgChannelHolder) ret.getTag();
                }
                holder = epgHolder;
                epgHolder.nameView.setText(channel.getDisplayName());

                if (ChannelGroups.favoritesSelected) {
                    epgHolder.numberView.setText("");
                    ConnectivityChecker.clearDrawables(getContext(), epgHolder.nameView);
                } else {
                    if (channel.favorite) {
                        ConnectivityChecker.setSmallFavoriteIcon(getContext(), epgHolder.nameView);
                    } else {
                        ConnectivityChecker.clearDrawables(getContext(), epgHolder.nameView);
                    }

                    epgHolder.numberView.setText(channel.getNumberText());
                }

                Program program = null;
                // Channels without an epg id are matched to the guide by display name through
                // findChannelId; otherwise the stored id is used directly.
                if (TextUtils.isEmpty(channel.epgChannelId)) {
                    program = EpgRepository.getListing().getCurrentProgramme(EpgRepository.getListing().findChannelId(channel.getDisplayName()));
                } else {
                    program = EpgRepository.getListing().getCurrentProgramme(channel.epgChannelId);
                }

                // With no current programme the title and progress bar become INVISIBLE rather
                // than GONE, so they keep their space in the layout.
                if (program != null) {
                    epgHolder.programView.setText(program.getTitle());
                    epgHolder.progressView.setVisibility(View.VISIBLE);
                    epgHolder.programView.setVisibility(View.VISIBLE);

                    epgHolder.progressView.setProgress(program.getProgressPercent());
                } else {
                    epgHolder.progressView.setVisibility(View.INVISIBLE);
                    epgHolder.programView.setVisibility(View.INVISIBLE);
                }

                ConnectivityChecker.loadChannelLogo(getContext(), channel, epgHolder.numberView);
            }
            break;
            default:
                break;
        }

        // Each holder remembers the highlight state it was drawn with, so the background is
        // replaced only when that differs; new holders start false, so a new unhighlighted row
        // keeps its layout's own background. The drawable pair depends on the holder type, keeping
        // epg and plain rows in their own styles.
        if (holder != null) {
            if (holder.selected != highlighted) {
                holder.selected = highlighted;
                if (highlighted) {
                    ret.setBackground(getContext().getResources().getDrawable((holder instanceof EpgChannelHolder) ?
                                                                                       (R.drawable.vertical_grid_view_item_selector_touch) :
                                                                                       (R.drawable.vertical_grid_view_item_selector_simple_touch)));
                } else {
                    ret.setBackground(getContext().getResources().getDrawable((holder instanceof EpgChannelHolder) ?
                                                                                       (R.drawable.vertical_grid_view_item_selector_epg) :
                                                                                       (R.drawable.vertical_grid_view_item_selector)));
                }
            }
        }

        // Return the completed view to render on screen
        lastPosition = position;
        return ret;
    }

    /**
     * Views present in both row layouts, plus the highlight state last applied to the row.
     */
    public static class BaseChannelHolder {
        public TextView nameView = null;
        public TextView numberView = null;
        public ImageView logoView = null;

        public boolean selected = false;
    }

    public static final class EpgChannelHolder extends BaseChannelHolder {
        public TextView programView = null;
        public android.widget.ProgressBar progressView = null;
        public View containerView = null;
    }

    /**
     * Has no fields: its class alone tells getView that a recycled view has the plain layout.
     */
    public static final class ChannelHolder extends BaseChannelHolder {
    }
}

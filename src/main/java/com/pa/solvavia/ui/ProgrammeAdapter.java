/*
 * Renders a list of ProgramItem entries as programme rows, each showing the programme's title and
 * its formatted time range. The row currently airing is marked through the now-playing state of
 * the row layout and of both text views, plus a playing icon on the title. The adapter also
 * listens for touch-mode changes from GenericListView. When the mode flips, it redraws every row
 * so their text colors switch between the touch and non-touch color lists.
 */
package com.pa.solvavia.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.pa.solvavia.R;
import com.pa.solvavia.util.ConnectivityChecker;
import com.pa.solvavia.ui.components.GenericListView;
import com.pa.solvavia.ui.components.ProgramLinearLayout;
import com.pa.solvavia.ui.components.ProgramTextView;

import java.util.List;

public final class ProgrammeAdapter extends ArrayAdapter implements GenericListView.TouchModeStateChangeListener {
    public List<ProgramItem> items;
    private boolean pressed =false;
    private Context context;

    public ProgrammeAdapter(List<ProgramItem> items, Context context) {
        super(context, R.layout.programme_item, items);
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    @Nullable
    public Object getItem(int position) {
        return getProgramAt(position);
    }
    @Nullable
    private ProgramItem getProgramAt(int i){
        // Returns null for positions past the end, so callers get null rather than an exception;
        // for example, position 3 of a three-item list gives null.
        if(items.size() == 0 || items.size()-1<i){
            return null;
        }
        return items.get(i);
    }


    @Override
    public void onTouchModeStateChanged(boolean pressed) {
        // Only an actual change triggers a redraw. notifyDataSetChanged sends every visible row
        // through getView again, where each holder compares its lastPressed with the new state.
        if(this.pressed != pressed){
            this.pressed = pressed;
            notifyDataSetChanged();
        }
    }


    private static final class ProgrammeViewHolder{
        ProgramTextView titleView,durationView;
        /**
         * Starts false, so a fresh row keeps its layout's default colors until the adapter enters
         * the pressed state.
         */
        boolean lastPressed =false;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ProgramItem programItem = getProgramAt(position);
        if(programItem !=null) {
            View view;
            ProgrammeViewHolder programmeViewHolder;
            if (convertView == null) {
                programmeViewHolder = new ProgrammeViewHolder();
                view = LayoutInflater.from(getContext()).inflate(R.layout.programme_item, parent, false);
                programmeViewHolder.titleView = (ProgramTextView) view.findViewById(R.id.program_title);
                programmeViewHolder.durationView = (ProgramTextView) view.findViewById(R.id.program_duration);
                view.setTag(programmeViewHolder);
            } else {
                programmeViewHolder = (ProgrammeViewHolder) convertView.getTag();
                view = convertView;
            }
            // Both branches require the row to be a ProgramLinearLayout; otherwise the row's
            // now-playing state is left as it was.
            if (programItem.nowPlaying && view instanceof ProgramLinearLayout) {
                ((ProgramLinearLayout) view).setNowPlaying(true);
                programmeViewHolder.titleView.setNowPlaying(true);
                programmeViewHolder.durationView.setNowPlaying(true);
                ConnectivityChecker.setLeftIcon(getContext(), R.drawable.ic_playing_now, programmeViewHolder.titleView);
            }else if (view instanceof ProgramLinearLayout) {
                ((ProgramLinearLayout) view).setNowPlaying(false);
                programmeViewHolder.titleView.setNowPlaying(false);
                // Clears the playing icon that a recycled row may still carry from a now-playing
                // programme.
                programmeViewHolder.titleView.setCompoundDrawables(null,null,null,null);
                programmeViewHolder.durationView.setNowPlaying(false);
            }
            // Colors are reapplied only when this row's last applied state differs from the
            // adapter's, which avoids resource lookups on every bind.
            if (programmeViewHolder.lastPressed != pressed) {
                programmeViewHolder.lastPressed = pressed;
                if (pressed) {
                    view.setBackground(getContext().getResources().getDrawable(R.drawable.program_item_selector_touch));
                    programmeViewHolder.durationView.setTextColor(getContext().getResources().getColorStateList(R.color.test2_touch));
                    programmeViewHolder.titleView.setTextColor(getContext().getResources().getColorStateList(R.color.test_touch));
                } else {
                    view.setBackground(getContext().getResources().getDrawable(R.drawable.program_item_selector_touch));
                    programmeViewHolder.titleView.setTextColor(getContext().getResources().getColorStateList(R.color.test));
                    programmeViewHolder.durationView.setTextColor(getContext().getResources().getColorStateList(R.color.test2));
                }
            }
            programmeViewHolder.titleView.setText(programItem.getProgram().getTitle());
            programmeViewHolder.durationView.setText(ConnectivityChecker.formatTimeRange(programItem.getProgram()));
            // Return the completed view to render on screen
            return view;
        }else {
            // For positions with no item, the offered recycled view, possibly null, is returned
            // unchanged.
            return convertView;
        }
    }
}

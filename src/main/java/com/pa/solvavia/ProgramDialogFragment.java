/*
 * Shows a full-screen dialog that lists one channel's EPG programmes beside the details of the
 * focused programme. The channel comes from the fragment arguments at creation, and later from
 * onChannelSelected, because the fragment registers itself as the PlayerActivity's channel
 * listener when attached. Either path resolves an EPG channel id and calls loadPrograms.
 * loadPrograms fills or refills the list adapter, picks the programme to select, and switches the
 * header and list between visible and hidden. Selecting or clicking an item shows its details
 * through showProgram.
 */
package com.pa.solvavia;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import com.pa.solvavia.data.EpgRepository;
import com.pa.solvavia.data.reader.epg.model.Program;
import com.pa.solvavia.ui.ProgramItem;
import com.pa.solvavia.ui.ProgrammeAdapter;
import com.pa.solvavia.ui.components.GenericListView;
import com.pa.solvavia.util.ConnectivityChecker;

import java.util.ArrayList;
import java.util.List;

public final class ProgramDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener, PlayerActivity.ChannelSelectListener {
    /**
     * Set after the first showProgram that sees the channel list open, so the compact-screen
     * adjustments are tried only once per fragment.
     */
    boolean layoutApplied = false;
    boolean contentHidden = false;
    GenericListView programList;
    TextView titleView;
    TextView descriptionView;
    TextView durationView;
    ImageView iconView;
    ProgrammeAdapter programAdapter;
    /**
     * Programmes of the loaded channel; list positions index straight into it, because the adapter
     * items are built from it in the same order.
     */
    List<Program> programs;
    TextClock clockView;
    TextView channelNameView;
    private View headerView;
    private String channelName;
    private String tvgId;
    private Window window;
    private PlayerActivity playerActivity;

    /**
     * The values go in the argument bundle, which onCreate reads back, so they survive a recreated
     * fragment.
     */
    static ProgramDialogFragment newInstance(String channelName, String tvgId) {
        ProgramDialogFragment f = new ProgramDialogFragment();
        Bundle args = new Bundle();
        args.putString("channelName", channelName);
        args.putString("tvgId", tvgId);
        f.setArguments(args);
        return f;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.channelName = this.getArguments().getString("channelName");
        this.tvgId = this.getArguments().getString("tvgId");
        this.setStyle(STYLE_NO_TITLE, android.R.style.Theme);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        View decorView = activity.getWindow().getDecorView();
        // The listener goes on the activity's decor view but reapplies the flags to this dialog's
        // window; onDetach removes it again.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public final void onSystemUiVisibilityChange(int visibility) {
                applyFullscreenFlags();
            }
        });
    }

    private void applyFullscreenFlags() {
        try {
            // Until onCreateView has stored the dialog's window it is null; the resulting
            // exception is swallowed, so the call then does nothing.
            View decorView = this.window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        } catch (Exception ignored) {
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_programs_list, container, false);
        Dialog dlg = this.getDialog();
        if (dlg != null) {
            // getDialog can return null; the window then stays null and the window calls below are
            // skipped.
            this.window = dlg.getWindow();
        }
        this.applyFullscreenFlags();

        if (this.window != null) {
            this.window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        this.programList = (GenericListView) view.findViewById(R.id.programme_list);
        this.titleView = (TextView) view.findViewById(R.id.program_title);
        this.descriptionView = (TextView) view.findViewById(R.id.program_description);
        this.durationView = (TextView) view.findViewById(R.id.program_duration);
        this.iconView = (ImageView) view.findViewById(R.id.program_icon);
        this.channelNameView = (TextView) view.findViewById(R.id.channel_name);
        this.channelNameView.setText(this.channelName);
        this.clockView = (TextClock) view.findViewById(R.id.program_text_clock);
        this.headerView = view.findViewById(R.id.program_list_header);

        this.programList.setOnItemSelectedListener(this);
        this.programList.setOnItemClickListener(this);
        this.programList.setEnableDpadLongPressListeners(true);
        programList.consumedKeyCodes = new int[]{
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT
        };
        // A long left press moves focus back to the activity's channel list and is always reported
        // as handled, even with no activity attached.
        this.programList.setOnDpadLeftLongPressListener(new GenericListView.DpadLeftLongPressListener() {
            @Override
            public final boolean onLeftLongPress() {
                if (playerActivity != null) {
                    playerActivity.channelList.requestFocus();
                }
                return true;
            }
        });
        this.programList.setOnDpadRightLongPressListener(new GenericListView.DpadRightLongPressListener() {
        });

        // The tvg id wins. Only when it is empty is the id looked up by channel name in the EPG
        // listing. With neither, nothing is loaded and the list stays as inflated.
        String channelId = this.tvgId;
        if (TextUtils.isEmpty(channelId)) {
            channelId = EpgRepository.getListing().findChannelId(this.channelName);
        }
        if (!TextUtils.isEmpty(channelId)) {
            this.loadPrograms(channelId);
        }
        return view;
    }

    /**
     * Populate the list with the programs of the given channel id.
     */
    private void loadPrograms(String channelId) {
        // May be null for a channel without programmes; that case hides the content below.
        this.programs = EpgRepository.getListing().getProgrammes(channelId);
        // Null on a first load unless the list already carries an adapter; in that case a new
        // adapter is created further down.
        this.programAdapter = (ProgrammeAdapter) this.programList.getAdapter();
        this.programList.setTouchModeStateChangeListener((GenericListView.TouchModeStateChangeListener) this.programList.getAdapter());
        if (this.programs == null) {
            hideContent();
            return;
        }
        // build program items for the dialog list
        List<ProgramItem> programItems = new ArrayList<>();
        // The programme airing now; its position becomes the initial selection when it is in the
        // list.
        Program recent = EpgRepository.getListing().getCurrentProgramme(channelId);
        int selectionIndex = 0;
        // The value -1 marks that no delta has been seen yet; the first programme scanned seeds
        // it.
        long minDelta = -1;
        int closestIndex = -1;
        int idx = 0;
        long now = System.currentTimeMillis();
        boolean scanForClosest = true;
        if (recent != null) {
            int foundIndex = this.programs.indexOf(recent);
            selectionIndex = Math.max(foundIndex, 0);
            // Found in the list, so no closest-start search is needed. If it is not found, the
            // selection stays at 0, since the search below runs only when there is no current
            // programme.
            if (foundIndex != -1) {
                scanForClosest = false;
            }
        }
        for (Program program : this.programs) {
            ProgramItem item = new ProgramItem(program);
            // Matched by start and end times rather than by identity, so every entry with the same
            // time range is marked as now playing.
            if (recent != null
                    && program.getEndTimeMillis() == recent.getEndTimeMillis()
                    && program.getStartTimeMillis() == recent.getStartTimeMillis()) {
                item.nowPlaying = true;
            }
            // Without a current programme, the one starting nearest to now is chosen, and <= lets
            // a later entry win a tie. Example: now 1000 and starts 400, 900 and 1100 give deltas
            // 600, 100 and 100, so index 2 is selected.
            if (recent == null) {
                long delta = Math.abs(now - program.getStartTimeMillis());
                if (minDelta == -1) {
                    minDelta = delta;
                }
                if (delta <= minDelta) {
                    minDelta = delta;
                    closestIndex = idx;
                }
            }
            programItems.add(item);
            idx++;
        }
        if (scanForClosest && closestIndex != -1) {
            selectionIndex = closestIndex;
        }
        // An empty programme list is treated like a missing one.
        if (programItems.size() == 0) {
            hideContent();
            return;
        }
        // When an adapter exists, its items are swapped and the list notified instead of setting a
        // new adapter.
        if (this.programAdapter != null) {
            this.programAdapter.items = programItems;
            this.programAdapter.notifyDataSetChanged();
            this.showContent();
            this.selectProgramAt(selectionIndex);
            return;
        }
        this.programAdapter = new ProgrammeAdapter(programItems, this.getActivity());
        this.programList.setAdapter(this.programAdapter);
        // Repeated now that the new adapter is set, because the earlier registration ran before it
        // existed.
        this.programList.setTouchModeStateChangeListener((GenericListView.TouchModeStateChangeListener) this.programList.getAdapter());
        this.showContent();
        // select the current (or closest) program
        this.selectProgramAt(selectionIndex);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A click needs no scrolling, since the clicked row is already on screen.
        this.selectProgram(position, false);
    }

    @Override
    public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A null row view, missing programmes or a position past the end of the list is ignored.
        if (view == null || this.programs == null || this.programs.size() == 0 || this.programs.size() - 1 < position) {
            return;
        }
        Program program = this.programs.get(position);
        if (program != null) {
            this.showProgram(program);
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }

    private void selectProgramAt(int position) {
        try {
            // Exceptions, such as a position outside the programme list, are swallowed so that a
            // failed selection does not abort loading.
            this.selectProgram(position, true);
        } catch (Exception ignored) {
        }
    }

    private void selectProgram(final int position, boolean smoothScroll) {
        if (this.programs == null) {
            return;
        }
        Program program = this.programs.get(position);
        if (program != null) {
            if (smoothScroll) {
                this.programList.setSelection(position);
                this.programList.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Repeated from the list's message queue, so the selection also takes
                        // effect once a freshly set adapter has been laid out.
                        programList.setSelection(position);
                    }
                });
            }
            this.showProgram(program);
        }
    }

    private void showProgram(Program program) {
        this.titleView.setText(program.getTitle());
        this.descriptionView.setText(program.description == null ? "" : program.description);
        // The start shows date and time and the end only the time, each through the programme's
        // own formatter.
        this.durationView.setText(program.getStartDateTime().toString(program.dateTimeFormatter)
                + " - " + program.getEndDateTime().toString(program.timeFormatter));
        // A null thumbnail becomes an empty string before the logo loader is called with it and
        // the programme title.
        String thumbnail = program.thumbnailUri == null ? "" : program.thumbnailUri;
        ConnectivityChecker.loadLogoOrPlaceholder(this.getActivity(), this.iconView, thumbnail, program.getTitle());
        // Runs at most once, and only while the activity's channel list is open; layoutApplied is
        // set even when the device is not small or the check throws.
        if (this.playerActivity != null && !this.layoutApplied && this.playerActivity.channelListOpen) {
            try {
                boolean needsSmallLayout = ConnectivityChecker.isSmallDevice(this.playerActivity);

                if (needsSmallLayout) {
                    // Description and clock are removed and the icon shrinks on compact screens.
                    descriptionView.setVisibility(View.GONE);
                    this.iconView.getLayoutParams().width = this.playerActivity.getResources().getDimensionPixelSize(R.dimen.program_icon_image_width_small);
                    this.iconView.getLayoutParams().height = this.playerActivity.getResources().getDimensionPixelSize(R.dimen.program_icon_image_height_small);
                    this.iconView.requestLayout();
                    this.clockView.setVisibility(View.GONE);
                }
            } catch (Exception ignored) {
            }
            this.layoutApplied = true;
        }
    }

    /**
     * Get a reference to the parent Activity.
     * Need this to use it as a ChannelSelectListener.
     */
    @Override
    public final void onAttach(Context activityContext) {
        super.onAttach(activityContext);
        // Both onAttach overloads bind the activity; if both run for one attach, bindPlayer just
        // repeats the same assignments.
        bindPlayer(activityContext);
    }

    @Override
    public final void onAttach(Activity activityContext) {
        super.onAttach(activityContext);
        bindPlayer(activityContext);
    }

    /**
     * The activity neither calls nor holds this fragment once it is gone.
     */
    @Override
    public final void onDetach() {
        super.onDetach();
        // Cleared only if no later fragment has replaced this one as the listener.
        if (this.playerActivity.channelSelectListener == this) {
            this.playerActivity.channelSelectListener = null;
        }
        // Removes the decor-view listener added in onActivityCreated, so it no longer touches this
        // dialog's window.
        this.playerActivity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    private void bindPlayer(Context activityContext) {
        try {
            this.playerActivity = (PlayerActivity) activityContext;
            // Replaces any listener registered before, so the most recently attached fragment
            // receives channel selections.
            this.playerActivity.channelSelectListener = this;
        } catch (ClassCastException e) {
            // Rethrown with a message that names the context which is not a PlayerActivity.
            throw new ClassCastException(activityContext.toString() + " must be a PlayerActivity");
        }
    }

    @Override
    public final void onChannelSelected(String channelName, String tvgId) {
        // Hidden first, so the previous channel's programmes are not shown while the new ones
        // load; the content stays hidden when both arguments are empty.
        this.hideContent();
        if (TextUtils.isEmpty(channelName) && TextUtils.isEmpty(tvgId)) {
            return;
        }
        if (!TextUtils.isEmpty(channelName)) {
            // An empty name leaves the previously shown channel name in place.
            this.channelNameView.setText(channelName);
        }
        String channelId = TextUtils.isEmpty(tvgId) ? EpgRepository.getListing().findChannelId(channelName) : tvgId;
        this.loadPrograms(channelId);
    }

    private void hideContent() {
        this.contentHidden = true;
        this.titleView.setText("");
        this.descriptionView.setText("");
        this.durationView.setText("");
        this.iconView.setImageResource(android.R.color.transparent);
        // INVISIBLE keeps the space the header and list take, so the surrounding layout does not
        // shift.
        setViewsVisibility(View.INVISIBLE, this.headerView, this.programList);
    }

    private void showContent() {
        this.contentHidden = false;
        setViewsVisibility(View.VISIBLE, this.headerView, this.programList);
    }

    private static void setViewsVisibility(int visibility, View... views) {
        // Only the first two views are changed; each call here passes exactly the header and the
        // list.
        for (int i = 0; i < 2; i++) {
            views[i].setVisibility(visibility);
        }
    }
}

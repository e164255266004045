/*
 * Shows a fullscreen dialog with a transparent background for searching channels by name. The
 * candidates are the "All Channels" group from ActivationManager.activation. Typing runs the
 * adapter's filter on the text, while clearing the field empties the result list. Results appear
 * in a RecyclerView through SearchResultAdapter, whose rows are bound with the host activity as
 * presenter; the host must implement IndexSelectionListener. Immersive system UI flags are
 * re-applied to the dialog window whenever the activity's system UI visibility changes.
 */
package com.pa.solvavia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.databinding.DataBindingUtil;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.pa.solvavia.R;
import com.pa.solvavia.binding.FragmentChannelSearchBinding;
import com.pa.solvavia.data.ActivationManager;
import com.pa.solvavia.data.Channel;
import com.pa.solvavia.ui.components.AnimatedLinaerLayoutManager;
import com.pa.solvavia.ui.components.IndexSelectionListener;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class SearchDialogFragment extends DialogFragment {

    SearchResultAdapter adapter;
    private volatile String query;
    private FragmentChannelSearchBinding binding;
    private IndexSelectionListener listener;
    private List<Channel> channels;
    /**
     * filterChannels checks this for every channel, and while it is true any filtering returns an
     * empty list. Because it is static, it applies across all instances.
     */
    public static volatile boolean cancelSearch = false;
    private static final Comparator<Channel> nameComparator = (o1, o2) -> o1.getDisplayName().compareTo(o2.getDisplayName());
    private Window window;

    public static SearchDialogFragment newInstance() {
        return new SearchDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.AppTheme);
        try
        {
            // Any exception from reaching the dialog window or setting its layout is swallowed.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registered on the activity's decor view but applies flags to the dialog's window; if
        // window is not yet set, the null dereference is caught and nothing is applied. D-pad
        // navigation picks SYSTEM_UI_FLAG_IMMERSIVE, and other devices get IMMERSIVE_STICKY.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                try
                {
                    View decorView = window.getDecorView();
                    boolean dpadNavigation = false;
                    Configuration config = getResources().getConfiguration();
                    if (config != null)
                    {
                        dpadNavigation = (config.navigation == Configuration.NAVIGATION_DPAD);
                    }
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | (dpadNavigation ? View.SYSTEM_UI_FLAG_IMMERSIVE : View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
                } catch (Exception ignored) {
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        binding =  DataBindingUtil.inflate(inflater, R.layout.fragment_channel_search, container, false);
        View v = binding.getRoot();
        adapter = new SearchResultAdapter(getActivity(),nameComparator);
        // The listener is set in onAttach, which runs before onCreateView, so rows the adapter
        // creates get the host as presenter.
        if(listener!=null){
            adapter.listener = listener;
        }
        // The stable ids come from SearchResultAdapter.getItemId, which uses each channel's
        // hashCode.
        adapter.setHasStableIds(true);
        if(dialog !=null){
            window = dialog.getWindow();
        }
        if(window!=null){
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        binding.searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Clearing the field shows no results rather than all channels.
                if(TextUtils.isEmpty(s)){
                    adapter.setItems(new ArrayList<Channel>());
                }else {
                    query = s.toString();
                    adapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Keeps the existing input type and adds the no-suggestions flag and the filter variation.
        binding.searchText.setInputType(binding.searchText.getInputType()| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
        binding.searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done toggles the soft keyboard; returning false in both cases lets the default
                // editor action handling run as well.
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    InputMethodManager imm = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, 0);
                    return false;
                }
                return false;
            }
        });
        binding.recyclerView.setLayoutManager(new AnimatedLinaerLayoutManager(getActivity()));
        binding.recyclerView.setAdapter(adapter);
        channels = ActivationManager.activation.channelGroups.get("All Channels");
        // items must be set before any text change, because getFilter captures items when it first
        // creates the filter; filteredItems is what the RecyclerView shows.
        adapter.items = adapter.filteredItems = channels;

        // The initial list holds the channels whose lowercased display names contain this fixed
        // string; the first text change replaces it.
        List<Channel> filtered=filterChannels(channels,"----------------");
        adapter.setItems(filtered);
        binding.recyclerView.scrollToPosition(0);
        return v;
    }

    /**
     * Does a case-insensitive substring match on display names and keeps the input order. A null
     * list gives an empty result, and cancelSearch set mid-loop abandons the partial result and
     * returns an empty list. Example: the query "News" matches a channel named "World news"
     * because both sides are lowercased.
     */
    private static List<Channel> filterChannels(List<Channel> channels, String query){
        String lowerCaseQuery = query.toLowerCase();
        List<Channel> filteredChannels = new ArrayList<>();
        if(channels!=null){
            for(Channel channel : channels){
                if(cancelSearch){
                    return new ArrayList<>();
                }
                if(channel.getDisplayName().toLowerCase().contains(lowerCaseQuery)){
                    filteredChannels.add(channel);
                }
            }
            return filteredChannels;
        }
        return filteredChannels;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The activity's decor view no longer holds this fragment once it is gone.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
    }

    /**
     * Called from both onAttach overloads; a host that does not implement IndexSelectionListener
     * fails at once with a ClassCastException.
     */
    private void attachListener(Context context) {
        try {
            listener = (IndexSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must be an activity and must implement OnSearchResultItemClickListener");
        }
    }

}

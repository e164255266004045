/*
 * Shows a title-less dialog with a transparent background, holding a grid of four fixed menu
 * entries (TV Guide, Channel Search, Settings, Exit) and a text line describing the selected
 * entry. Clicks are forwarded as the entry's id to the host activity, which must implement
 * OnFullscreenMenuItemClickedListener. The dialog's window is kept in immersive fullscreen. The
 * flags are applied when the view is created and re-applied whenever the activity's system UI
 * visibility changes, and that listener is removed on detach.
 */
package com.pa.solvavia.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.pa.solvavia.R;

import java.util.ArrayList;
import java.util.List;

public final class FullscreenMenuDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener,AdapterView.OnItemSelectedListener {
    GridView gridView;
    FullscreenMenuAdapter adapter;
    private TextView description;
    private Window window;
    private OnFullscreenMenuItemClickedListener listener;
    private List<FullscreenMenuItem> items;

    public static FullscreenMenuDialogFragment newInstance() {
        return new FullscreenMenuDialogFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar and the platform base theme; the window background is made transparent
        // later, in onCreateView.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The listener is registered on the activity's decor view, but the flags it applies go to
        // this dialog's window.
        getActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                applySystemUiFlags();
            }
        });
    }

    /**
     * Needs window from onCreateView; before that, the null dereference is caught and nothing is
     * applied. D-pad devices get SYSTEM_UI_FLAG_IMMERSIVE and all others get IMMERSIVE_STICKY,
     * added to the layout and hide flags. For example, a configuration reporting NAVIGATION_DPAD
     * takes the non-sticky variant.
     */
    private void applySystemUiFlags() {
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

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v =  inflater.inflate(R.layout.fragment_fullscreen_menu,container, false);
        Dialog dialog = getDialog();
        if(dialog !=null){
            // The window must be stored before applySystemUiFlags below, which reads it.
            this.window = dialog.getWindow();
        }
        applySystemUiFlags();
        if(window!=null){
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        gridView = (GridView) v.findViewById(R.id.full_screen_menu_grid_view);
        description = (TextView) v.findViewById(R.id.selected_item_description);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemSelectedListener(this);
        // Ids 0 to 3 match the grid positions and are what the host receives on click.
        items = new ArrayList<>();
        items.add(new FullscreenMenuItem(0, "TV Guide","Show the Electronic Program Guide", R.drawable.ic_live_tv));
        items.add(new FullscreenMenuItem(1, "Channel Search","Search through available channels", R.drawable.ic_search));
        items.add(new FullscreenMenuItem(2, "Settings","Customize the main app settings", R.drawable.ic_settings_e));
        items.add(new FullscreenMenuItem(3, "Exit","Exit Application", R.drawable.ic_exit_app));
        adapter =  new FullscreenMenuAdapter(items,getActivity());
        gridView.setAdapter(adapter);

        return v;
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
     * Both onAttach overloads call this, so the listener is set whichever one the platform
     * invokes. A host that does not implement the interface fails at once with a
     * ClassCastException that names it.
     */
    private void attachListener(Context context) {
        try {
            listener = (OnFullscreenMenuItemClickedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must be an activity and must implement OnFullscreenMenuItemClickedListener");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(listener!=null){
            // Sends the entry's id, not its position; for example, clicking Settings sends 2.
            listener.onItemClicked(adapter.getItem(position).id);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Selection follows focus moving through the grid, so the description tracks the
        // highlighted entry.
        description.setText(items.get(position).description);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    public interface OnFullscreenMenuItemClickedListener{
        void onItemClicked(int itemId);
    }
}

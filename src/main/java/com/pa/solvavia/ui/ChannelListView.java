/*
 * A GridView that shows channels either in one column (list mode) or in several (grid mode), and
 * turns remote-control keys into channel-group changes and long presses. Every key event enters
 * dispatchKeyEvent. It tracks key repeats, may time a long press on the centre or left/right keys,
 * and otherwise hands the event to handleKeyEvent. handleKeyEvent tries the intercept listener
 * first, then normal GridView handling, then the unhandled-key listener. The intercept listener
 * installed by initListeners switches groups on left/right at the list or grid edge. The centre
 * and left/right timers share keyDownTime and longPressFired, and the casts assume the adapter is
 * a ChannelListAdapter.
 */
package com.pa.solvavia.ui;

import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pa.solvavia.PlayerActivity;
import com.pa.solvavia.R;
import com.pa.solvavia.util.ConnectivityChecker;

public class ChannelListView extends GridView implements AdapterView.OnItemLongClickListener
{
    private ImageButton nextGroupButton;
    private ImageButton prevGroupButton;
    private GroupChangeListener groupChangeListener;
    private TextView groupNameView;
    private View container;
    private GridViewVisibilityListener visibilityListener;
    /**
     * Set by setShown, showGroupControls (only when a container exists) and hideGroupControls.
     */
    boolean shown = true;
    boolean initialized = false;
    private boolean groupChanging = false;
    private int viewMode = ViewMode.MODE_LIST;
    /**
     * True while the most recent dispatched event is ACTION_DOWN. The scroll listener reads it on
     * the UI callback path, so it is volatile.
     */
    volatile boolean keyDown = false;
    private ActionAwareListener actionAwareListener = null;
    /**
     * These four fields record the last selection reported to the listener installed by
     * setOnActionAwareItemSelectedListener.
     */
    private AdapterView<?> selectedParent = null;
    private View selectedView = null;
    private int selectedPosition = -1;
    private long selectedId = -1;
    /**
     * The caller's long-click listener. The view registers itself with the superclass and forwards
     * to this listener.
     */
    private OnItemLongClickListener itemLongClickListener;

    private boolean dpadLongPressEnabled = false;
    private DpadLeftLongPressListener dpadLeftLongPressListener;
    private DpadRightLongPressListener dpadRightLongPressListener;

    private KeyInterceptListener keyInterceptListener;
    private UnhandledKeyListener unhandledKeyListener;

    /**
     * The action of the previous key event, used to detect auto-repeat. A held key sends
     * ACTION_DOWN again and again.
     */
    private int lastAction = -1;
    /**
     * False when two ACTION_DOWN events arrive in a row, meaning the key is being held; true
     * otherwise.
     */
    public boolean keyEnabled = true;

    /**
     * 0 means no press is being timed. Otherwise it holds the wall-clock time of the first
     * ACTION_DOWN of the press.
     */
    private long keyDownTime = 0;
    private boolean longPressFired = false;

    /**
     * Becomes true when the first visible row changes while a key is held, and is cleared on the
     * next non-down event.
     */
    private boolean scrolled = false;

    /**
     * Static, so every instance shares it. setViewMode sets it to 4 on tablets and 3 otherwise.
     */
    public static int gridColumnCount = 4;

    public ChannelListView(Context context)
    {
        super(context);
        // Each constructor calls initListeners, so every instance gets the scroll, choice-mode and
        // key-intercept setup.
        initListeners();
    }

    public ChannelListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initListeners();
    }

    public ChannelListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initListeners();
    }

    public interface GridViewVisibilityListener
    {
        void onVisibilityChanged(boolean visible);
    }

    public interface DpadRightLongPressListener
    {
        boolean onDpadRightLongPress();
    }

    public interface DpadLeftLongPressListener
    {
        boolean onDpadLeftLongPress();
    }

    public void setOnDpadLeftLongPressListener(DpadLeftLongPressListener dpadLeftLongPressListener)
    {
        this.dpadLeftLongPressListener = dpadLeftLongPressListener;
    }

    public void setOnDpadRightLongPressListener(DpadRightLongPressListener dpadRightLongPressListener)
    {
        this.dpadRightLongPressListener = dpadRightLongPressListener;
    }

    public void setShown(boolean shown)
    {
        this.shown = shown;
    }

    public interface ActionAwareListener
    {

    }

    /**
     * Returns the live child when the position is on screen; otherwise it asks the adapter for a
     * new, detached view with no view to recycle.
     */
    public final View getViewAt(int position)
    {
        final int firstPosition = getFirstVisiblePosition();
        final int wantedChild = position - firstPosition;
        final int lastChild = firstPosition + getChildCount() - 1;
        View result = null;
        // For example, first visible 10 with 5 children gives lastChild 14: position 12 maps to
        // child 2, and position 20 is built by the adapter.
        if (position < firstPosition || position > lastChild)
        {
            result = getAdapter().getView(position, null, this);
        }
        else
        {
            result = getChildAt(wantedChild);
        }
        return result;
    }

    public final static class ViewMode
    {
        public final static int MODE_LIST = 0;
        public final static int MODE_GRID = 1;
    }

    public int getViewMode()
    {
        return viewMode;
    }

    /**
     * 1-based column. For example, position 5 with 4 columns gives 5 % 4 + 1 = 2.
     */
    public final int getColumnIndex(int position)
    {
        return (position % getNumColumns()) + 1;
    }

    public void onTouchModeChanged(boolean isInTouchMode)
    {
        super.onTouchModeChanged(isInTouchMode);
        // Rows are highlighted in touch mode and not otherwise.
        if (getAdapter() != null)
        {
            ((ChannelListAdapter) getAdapter()).setHighlighted(isInTouchMode);
        }
    }

    public void setOnActionAwareItemSelectedListener(ActionAwareListener actionAwareListener)
    {
        this.actionAwareListener = actionAwareListener;
        // Replaces any OnItemSelectedListener set earlier. The actionAwareListener passed in is
        // only stored.
        this.setOnItemSelectedListener(new OnItemSelectedListener()
        {
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                ChannelListView.this.selectedParent = parent;
                ChannelListView.this.selectedId = id;
                ChannelListView.this.selectedPosition = position;
                ChannelListView.this.selectedView = view;
            }

            public final void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    public void setViewMode(int newViewMode)
    {
        // Checks the mode first, so an invalid value leaves the mode, column count and preference
        // unchanged.
        if (newViewMode != ViewMode.MODE_GRID && newViewMode != ViewMode.MODE_LIST)
        {
            throw new IllegalArgumentException("Supported modes are MODE_GRID and MODE_LIST");
        }

        // The column count is chosen again on every mode change, even when switching to list mode,
        // which uses 1 column.
        if (ConnectivityChecker.isTablet(getContext()))
        {
            gridColumnCount = 4;
        }
        else
        {
            gridColumnCount = 3;
        }

        viewMode = newViewMode;

        boolean gridViewEnabled = viewMode == ViewMode.MODE_GRID;

        try
        {
            // The choice is saved before the container check, so it is stored even when no
            // container is attached. Any failure while saving is ignored.
            PreferenceManager
                .getDefaultSharedPreferences(getContext().getApplicationContext())
                .edit()
                .putBoolean(getContext().getString(R.string.pref_viewModeGrid), gridViewEnabled)
                .apply();
        }
        catch (Exception e)
        {
            ;
        }
        // Without a container, only the mode field, the static column count and the preference
        // change; the column count and width here are left alone.
        if (getContainer() != null)
        {
            if (viewMode == ViewMode.MODE_GRID)
            {
                try
                {
                    ((ChannelListAdapter) getAdapter()).resetLayout();
                }
                catch (Exception e)
                {

                }
                // The container's existing layout params object is changed in place to full width.
                final ViewGroup.LayoutParams params = getContainer().getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                setNumColumns(gridColumnCount);
                PlayerActivity.autoPlayEnabled = false;
            }
            else
            {
                // Auto-play is turned off in both modes.
                PlayerActivity.autoPlayEnabled = false;
                setNumColumns(1);
                try
                {
                    final ChannelListAdapter adapter = ((ChannelListAdapter) getAdapter());
                    // Brings back this adapter's own row layout that the grid replaced; refreshes
                    // only when it differs, which avoids a needless rebind.
                    if (adapter.epgEnabled != ChannelListAdapter.displayMode)
                    {
                        ChannelListAdapter.displayMode = adapter.epgEnabled;
                        adapter.notifyDataSetChanged();
                    }
                }
                catch (Exception e)
                {

                }
                // List mode narrows the container to the dimension resource width.
                final int width = (int) getResources().getDimension(R.dimen.channel_vertical_grid_width);
                final ViewGroup.LayoutParams params = getContainer().getLayoutParams();
                params.width = width;
            }
        }
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener)
    {
        this.itemLongClickListener = listener;
        // Registers this view in place of the caller's listener, so onItemLongClick can filter by
        // touch mode.
        super.setOnItemLongClickListener(this);
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        boolean handled = false;
        // Outside touch mode, long presses come from the centre-key timing in dispatchKeyEvent
        // instead. In touch mode, itemLongClickListener must already be set through
        // setOnItemLongClickListener.
        if (isInTouchMode())
        {
            handled = itemLongClickListener.onItemLongClick(parent, view, position, id);
        }
        return handled;
    }

    public final void showGroupControls()
    {
        // With a container, the container is faded in, focus is taken, and the shown flag and
        // listener are updated. Without one, only this view's visibility changes.
        if (container != null)
        {
            container.setVisibility(View.VISIBLE);
            requestFocus();
            shown = true;
            if (visibilityListener != null)
            {
                visibilityListener.onVisibilityChanged(true);
            }
            if (getAdapter() != null)
            {
                ((ChannelListAdapter) getAdapter()).setHighlighted(isInTouchMode());
                ((ChannelListAdapter) getAdapter()).notifyDataSetChanged();
            }
            // Fades in from fully transparent over 500 ms.
            Animation showAnimation = new AlphaAnimation(0.0f, 1.0f);
            showAnimation.setInterpolator(new DecelerateInterpolator());
            showAnimation.setDuration(500);
            container.startAnimation(showAnimation);
        }
        else
        {
            setVisibility(View.VISIBLE);
        }
    }

    public final boolean isGroupControlsVisible()
    {
        // Without a container it falls back to View.isShown, which also needs every ancestor to be
        // visible.
        return (container != null) ? (container.getVisibility() == View.VISIBLE) : this.isShown();
    }

    public void setOnUnhandledKeyListener(UnhandledKeyListener listener)
    {
        this.unhandledKeyListener = listener;
    }

    public void setOnRequestGroupChangeListener(GroupChangeListener listener)
    {
        this.groupChangeListener = listener;
    }

    public void setGridViewVisibilityChangeListener(GridViewVisibilityListener listener)
    {
        this.visibilityListener = listener;
    }

    public final void selectAndScrollTo(final int position)
    {
        // Checking the item relies on the CHOICE_MODE_SINGLE set in initListeners.
        setItemChecked(position, true);
        setSelection(position);
        if (isInTouchMode())
        {
            try
            {
                // In touch mode the selection is set again from a posted Runnable, which runs
                // after work already queued on this thread, such as a pending layout. Creating a
                // Handler needs a Looper on the calling thread; a failure here is ignored.
                new Handler().post(new Runnable()
                {
                    public final void run()
                    {
                        setSelection(position);
                    }
                });
            }
            catch (Exception e)
            {
                ;
            }
        }
    }

    public View getContainer()
    {
        return container;
    }

    public void setContainer(View containerView)
    {
        this.container = containerView;
    }

    public void setGroupControls(ImageButton nextGroupButton, ImageButton prevGroupButton, TextView groupNameView)
    {
        this.nextGroupButton = nextGroupButton;
        this.prevGroupButton = prevGroupButton;
        this.groupNameView = groupNameView;
        if (this.nextGroupButton != null)
        {
            // Each group button marks a group change in progress before asking the listener for
            // the next or previous group. Without a listener, a click does nothing.
            this.nextGroupButton.setOnClickListener(new View.OnClickListener()
            {
                public final void onClick(View view)
                {
                    if (groupChangeListener != null)
                    {
                        groupChanging = true;
                        groupChangeListener.onNextGroup();
                    }
                }
            });
        }
        if (this.prevGroupButton != null)
        {
            this.prevGroupButton.setOnClickListener(new View.OnClickListener()
            {
                public final void onClick(View view)
                {
                    if (groupChangeListener != null)
                    {
                        groupChanging = true;
                        groupChangeListener.onPrevGroup();
                    }
                }
            });
        }
    }

    public final void hideGroupControls()
    {
        // Both flags are reset even when nothing was visible.
        shown = false;
        groupChanging = false;
        if (container != null)
        {
            container.setVisibility(View.GONE);
            if (visibilityListener != null)
            {
                visibilityListener.onVisibilityChanged(false);
            }
        }
        else
        {
            setVisibility(View.GONE);
            if (visibilityListener != null)
            {
                visibilityListener.onVisibilityChanged(false);
            }
        }
    }

    public interface UnhandledKeyListener
    {
        boolean onUnhandledKey();
    }

    public interface KeyInterceptListener
    {
        boolean onKeyIntercept(KeyEvent event);
    }

    public interface GroupChangeListener
    {
        boolean onNextGroup();
        boolean onPrevGroup();
    }

    /**
     * Returns true at the first stage that consumes the event: the intercept listener, then
     * GridView's own handling, then the unhandled-key listener.
     */
    private boolean handleKeyEvent(KeyEvent event)
    {
        if (keyInterceptListener != null && keyInterceptListener.onKeyIntercept(event))
        {
            return true;
        }
        else if (super.dispatchKeyEvent(event))
        {
            return true;
        }
        else if (unhandledKeyListener != null && unhandledKeyListener.onUnhandledKey())
        {
            return true;
        }
        return false;
    }

    public void setEnableDpadLongPressListeners(boolean enable)
    {
        this.dpadLongPressEnabled = enable;
    }

    private int lastFirstVisibleItem = -1;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        boolean result = false;
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        this.keyDown = (action == KeyEvent.ACTION_DOWN);
        // For example, DOWN, DOWN (a key held) sets keyEnabled to false, while DOWN, UP, DOWN
        // keeps it true.
        if (keyDown && lastAction == KeyEvent.ACTION_DOWN)
        {
            keyEnabled = false;
        }
        else
        {
            keyEnabled = true;
        }
        lastAction = action;
        if (keyDown == false)
        {
            scrolled = false;
        }
        // When enabled and a listener is set, every left or right event goes through the timer. A
        // null result means a long press has fired.
        if (dpadLongPressEnabled)
        {
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && dpadRightLongPressListener != null)
            {
                final Boolean handled = handleDpadKey(KeyEvent.KEYCODE_DPAD_RIGHT, event);
                if (handled == null)
                {
                    return dpadRightLongPressListener.onDpadRightLongPress();
                }
                else
                {
                    return handled.booleanValue();
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && dpadLeftLongPressListener != null)
            {
                final Boolean handled = handleDpadKey(KeyEvent.KEYCODE_DPAD_LEFT, event);
                if (handled == null)
                {
                    return dpadLeftLongPressListener.onDpadLeftLongPress();
                }
                else
                {
                    return handled.booleanValue();
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
        {
            if (action == KeyEvent.ACTION_DOWN)
            {
                if (keyDownTime == 0L)
                {
                    keyDownTime = System.currentTimeMillis();
                }
                // A press counts as long after more than 650 ms of repeated ACTION_DOWN events,
                // once per press.
                if (!longPressFired && (System.currentTimeMillis() - keyDownTime) > 650L)
                {
                    longPressFired = true;
                    // the flag stays set so the following key up is swallowed
                    keyDownTime = 0L;
                    if (itemLongClickListener != null)
                    {
                        return itemLongClickListener.onItemLongClick(null, getViewAt(getSelectedItemPosition()), getSelectedItemPosition(), 0);
                    }
                    // With no long-click listener, the ACTION_DOWN that crossed the threshold is
                    // passed on as an ordinary key event.
                    return handleKeyEvent(event);
                }
            }
            if (action == KeyEvent.ACTION_UP)
            {
                // After a fired long press, the release is consumed so the grid never sees a
                // click.
                if (longPressFired)
                {
                    resetKeyDownState();
                    return true;
                }
                resetKeyDownState();
            }
            // This is reached by centre ACTION_DOWN events before the threshold, by the release of
            // a short press, and by any other action, so ordinary centre presses still reach the
            // grid.
            result = handleKeyEvent(event);
        }
        else
        {
            result = handleKeyEvent(event);
        }
        return result;
    }

    /**
     * Returns null when a long press fires, and true to consume the event otherwise. On a short
     * press's release, it sends a made-up ACTION_DOWN, so the normal move happens on release. For
     * example, with downs arriving at 0 and then every 50 ms, the first down past 650 ms fires.
     * Nothing stops repeat firing here, so a key still held starts a new timing and fires again
     * each time another 650 ms passes.
     */
    private Boolean handleDpadKey(final int keyCode, final KeyEvent event)
    {
        final int action = event.getAction();
        if (action == KeyEvent.ACTION_DOWN)
        {
            if (keyDownTime == 0L)
            {
                keyDownTime = System.currentTimeMillis();
            }
            if ((System.currentTimeMillis() - keyDownTime) > 650L)
            {
                longPressFired = true;
                keyDownTime = 0L;
                return null;
            }
        }
        // Every ACTION_DOWN below the threshold, and any action other than down or up, is consumed
        // without reaching the grid.
        Boolean result = true;
        if (action == KeyEvent.ACTION_UP)
        {
            if (longPressFired)
            {
                resetKeyDownState();
                return true;
            }
            else
            {
                resetKeyDownState();
                // A two-argument KeyEvent has zero repeat count and no timestamps.
                final KeyEvent simulatedKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                result = handleKeyEvent(simulatedKeyDownEvent);
            }
        }
        return result;
    }

    private void resetKeyDownState()
    {
        keyDownTime = 0L;
        longPressFired = false;
    }

    public void setOnKeyInterceptListener(KeyInterceptListener listener)
    {
        this.keyInterceptListener = listener;
    }

    private void initListeners()
    {
        // The guard keeps the listeners from being installed twice.
        if (initialized == false)
        {
            setOnScrollListener(new OnScrollListener()
            {
                @Override
                public final void onScrollStateChanged(AbsListView absListView, int scrollState)
                {

                }

                @Override
                public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
                {
                    // The scroll counts only when the first visible row moves while a key is held
                    // down.
                    if (firstVisibleItem != lastFirstVisibleItem && keyDown)
                    {
                        scrolled = true;
                    }
                    lastFirstVisibleItem = firstVisibleItem;
                }
            });

            // Single choice lets selectAndScrollTo mark one checked row.
            this.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            setScrollingCacheEnabled(false);
            setFastScrollAlwaysVisible(true);
            initialized = true;
            setOnKeyInterceptListener(new KeyInterceptListener()
            {
                @Override
                public final boolean onKeyIntercept(KeyEvent event)
                {
                    boolean result = false;
                    // In list mode, left and right always change group; their ACTION_UP events
                    // return false and fall through to the grid.
                    if (viewMode == ViewMode.MODE_LIST)
                    {
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT &&
                            groupChangeListener != null)
                        {
                            if (event.getAction() == KeyEvent.ACTION_DOWN)
                            {
                                groupChanging = true;
                                result = groupChangeListener.onNextGroup();
                            }
                        }
                        else
                        {
                            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT &&
                                groupChangeListener != null)
                            {
                                if (event.getAction() == KeyEvent.ACTION_DOWN)
                                {
                                    groupChanging = true;
                                    result = groupChangeListener.onPrevGroup();
                                }
                            }
                        }
                    }
                    else
                    {
                        final int selected = getSelectedItemPosition();
                        // When the first and last visible positions are the same, the layout is
                        // treated as a single column.
                        final int numColumns = (getLastVisiblePosition() == getFirstVisiblePosition()) ? 1 : getNumColumns();
                        final int columnIndex = (selected % numColumns) + 1;
                        // For example, with 4 columns and item 7 selected, the column index is 7 %
                        // 4 + 1 = 4, so right moves to the next group. The last visible item also
                        // counts as the last column, even in a short final row.
                        final boolean inLastColumn = (columnIndex == numColumns) || (getLastVisiblePosition() == selected);
                        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT &&
                            inLastColumn &&
                            groupChangeListener != null)
                        {
                            if (event.getAction() == KeyEvent.ACTION_DOWN)
                            {
                                groupChanging = true;
                                result = groupChangeListener.onNextGroup();
                            }
                        }
                        else
                        {
                            // With 4 columns, items 0, 4, 8 and so on are in column 1, where left
                            // moves to the previous group.
                            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT &&
                                columnIndex == 1 &&
                                groupChangeListener != null)
                            {
                                if (event.getAction() == KeyEvent.ACTION_DOWN)
                                {
                                    groupChanging = true;
                                    result = groupChangeListener.onPrevGroup();
                                }
                            }
                        }
                    }
                    return result;
                }
            });
        }
    }

    public void setGroupName(String groupName)
    {
        if (groupNameView != null)
        {
            groupNameView.setText(groupName);
            // groupName must not be null when a name view is set, because equals is called on it.
            if (groupName.equals("Favorites"))
            {
                ConnectivityChecker.setLargeFavoriteIcon(getContext(), groupNameView);
            }
            else
            {
                ConnectivityChecker.clearDrawables(getContext(), groupNameView);
            }
        }
    }

    public void setHasNextGroup(boolean hasNextGroup)
    {
        if (nextGroupButton != null)
        {
            // INVISIBLE keeps the button's layout space, unlike GONE.
            nextGroupButton.setVisibility(hasNextGroup ? VISIBLE : INVISIBLE);
        }
    }

    public void setHasPrevGroup(boolean hasPrevGroup)
    {
        if (prevGroupButton != null)
        {
            prevGroupButton.setVisibility(hasPrevGroup ? VISIBLE : INVISIBLE);
        }
    }
}

package com.pa.solvavia.ui.components;

/**
 * Listener notified when an index is selected.
 */
public interface IndexSelectionListener {

    /**
     * @param position the selected index
     */
    void onIndexSelected(int position);

}

package com.pa.solvavia;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

/**
 * Works in onShow because getButton only returns the dialog's buttons after show has created them.
 */
final class NegativeButtonFocusListener implements DialogInterface.OnShowListener {
    final PlayerActivity playerActivity;
    final AlertDialog alertDialog;

    NegativeButtonFocusListener(PlayerActivity activity, AlertDialog alertDialog) {
        this.playerActivity = activity;
        this.alertDialog = alertDialog;
    }

    /**
     * Focus is forced onto the negative button so a D-pad user starts on it, also in touch mode.
     */
    @Override
    public final void onShow(DialogInterface dialog) {
        Button button = this.alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        // Both focusable flags are set so that requestFocus succeeds even in touch mode.
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.requestFocus();
    }
}

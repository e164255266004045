package com.pa.solvavia;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Button;

final class NegativeButtonFocusListener implements DialogInterface.OnShowListener {
    final PlayerActivity playerActivity;
    final AlertDialog alertDialog;

    NegativeButtonFocusListener(PlayerActivity activity, AlertDialog alertDialog) {
        this.playerActivity = activity;
        this.alertDialog = alertDialog;
    }

    /**
     * -2 is DialogInterface.BUTTON_NEGATIVE. Focus is forced onto it so a D-pad user starts on the
     * negative button, also in touch mode.
     */
    @Override
    public final void onShow(DialogInterface dialog) {
        Button button = this.alertDialog.getButton(-2);
        button.setFocusable(true);
        button.setFocusableInTouchMode(true);
        button.requestFocus();
    }
}

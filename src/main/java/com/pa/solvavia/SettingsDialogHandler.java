/*
 * Handles clicks and checkbox changes in the settings dialog of PlayerActivity. Taps on the
 * activation code and expiration date feed a small counter sequence that sets the static
 * preActivated flag. Cancelling with that flag set starts the debug info before the dialog closes.
 * The checkboxes save the auto-start preference or toggle the debug overlay directly.
 */
package com.pa.solvavia;

import android.app.Dialog;
import android.view.View;
import android.widget.CompoundButton;

public final class SettingsDialogHandler implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Static, so this state outlives the handler and its dialog.
     */
    public static boolean preActivated = false;
    public static boolean debugInfoShown = false;
    private PlayerActivity playerActivity;
    private Dialog dialog;
    // counters of the hidden pre-activation key sequence
    private short resetKey;
    private short activationKey;
    private short expirationKey;

    public SettingsDialogHandler(PlayerActivity playerActivity, Dialog dialog) {
        this.playerActivity = playerActivity;
        this.dialog = dialog;
    }

    /**
     * Key 1 decrements activationKey while resetKey is zero, and otherwise sets the counters to 4,
     * 1 and 7. Key 2 resets them the same way while resetKey and activationKey are both non-zero;
     * otherwise it decrements expirationKey and falls through. Only that fall-through and unknown
     * keys recompute preActivated. Example: counters 0, 1, 1 become 0, 0, 1 after key 1, then 0,
     * 0, 0 after key 2, and preActivated becomes true.
     */
    private void handleSettingsKey(int key) {
        switch (key) {
            case 0:
                resetKey--;
                break;
            case 1:
                if (resetKey == 0) {
                    activationKey--;
                } else {
                    resetKey = 1 * 4;
                    activationKey = 1;
                    expirationKey = 1 * 7;
                }
                break;
            case 2:
                if (resetKey != 0 && activationKey != 0) {
                    resetKey = 1 * 4;
                    activationKey = 1;
                    expirationKey = 1 * 7;
                    break;
                }
                expirationKey--;
            default:
                preActivated = resetKey == 0 && activationKey == 0 && expirationKey == 0;
                break;
        }
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.settingsDialogActivationCode:
                handleSettingsKey(1);
                break;
            case R.id.settingsDialogCancelButton:
                // The dialog is dismissed whether or not the debug info starts.
                if (preActivated) {
                    debugInfoShown = true;
                    playerActivity.startDebugInfo();
                }
                dialog.dismiss();
                break;
            case R.id.settingsDialogExpirationDate:
                handleSettingsKey(2);
                break;
        }
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.autoStarCheckBox:
                AppPreferences.PreferencesEditor preferencesEditor = playerActivity.prefs.edit();
                preferencesEditor.editor.putBoolean("auto_start", isChecked);
                // Written and committed at once through the wrapped editor, without going through
                // the PreferencesEditor setters.
                preferencesEditor.editor.commit();
                break;
            case R.id.displayDebugInfoCheckBox:
                playerActivity.prefs.edit();
                debugInfoShown = isChecked;
                preActivated = isChecked;
                if (isChecked) {
                    playerActivity.debugText.setVisibility(View.VISIBLE);
                    playerActivity.startDebugInfo();
                } else {
                    playerActivity.debugInfoHelper.stop();
                    playerActivity.debugText.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }
}

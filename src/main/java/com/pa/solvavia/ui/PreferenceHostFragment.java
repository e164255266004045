/*
 * Inflates the preferences XML starting at the screen whose key arrives as rootKey, and routes
 * confirmation preferences to a custom dialog. Before that dialog is shown, the clicked
 * ConfirmationDialogPreference is stored in the public confirmationPreference field, and this
 * fragment is set as the dialog's target. Every other preference dialog goes to the library's
 * default handling.
 */
package com.pa.solvavia.ui;

import android.os.Bundle;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.pa.solvavia.R;
import com.pa.solvavia.ui.components.ConfirmationDialogFragment;
import com.pa.solvavia.ui.components.ConfirmationDialogPreference;

/** Shows res/xml/preferences.xml from the screen named by the root key argument. */
public final class PreferenceHostFragment extends PreferenceFragmentCompat {
    public ConfirmationDialogPreference confirmationPreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof ConfirmationDialogPreference) {
            confirmationPreference = (ConfirmationDialogPreference) preference;
            ConfirmationDialogFragment dialog = ConfirmationDialogFragment.newInstance(preference.getKey());
            // Makes this fragment the dialog's target with request code 0, linking the dialog back
            // to the fragment that holds confirmationPreference.
            dialog.setTargetFragment(this, 0);
            dialog.show(getFragmentManager(), "confirmation_dialog");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }
}

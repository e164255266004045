/*
 * Hosts the settings screens in immersive fullscreen. The root preference fragment is placed on
 * first creation, and each nested preference screen opens as a new fragment on the back stack. The
 * system UI flags are applied in onCreate and again in onResume.
 */
package com.pa.solvavia;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;

import com.pa.solvavia.ui.PreferenceHostFragment;

public class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private void applyImmersiveMode() {
        View rootView = this.getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        Configuration config = this.getResources().getConfiguration();
        // D-pad devices get plain immersive mode, everything else sticky immersive mode
        if (config != null
                && config.navigation == Configuration.NAVIGATION_DPAD) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        } else {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        rootView.setSystemUiVisibility(flags);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the existing fragment, so a fragment is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            Fragment f = getSupportFragmentManager().findFragmentByTag("settings_fragment");
            f = f == null ? new PreferenceHostFragment() : f;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, f, "settings_fragment");
            ft.commit();
        }
        this.applyImmersiveMode();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on each resume, since system UI flags can be cleared while the activity is
        // away.
        this.applyImmersiveMode();
    }


    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragment, PreferenceScreen preferenceScreen) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Fragment f = new PreferenceHostFragment();
        Bundle args = new Bundle();
        // This key is the root argument read by PreferenceFragmentCompat, so the new fragment
        // shows only the chosen sub-screen.
        args.putString("android.support.v7.preference.PreferenceFragmentCompat.PREFERENCE_ROOT", preferenceScreen.getKey());
        f.setArguments(args);

        transaction.replace(android.R.id.content, f, preferenceScreen.getKey());
        // The back stack entry named by the screen key lets Back return to the parent screen.
        transaction.addToBackStack(preferenceScreen.getKey());
        transaction.commit();
        // Returning true tells the preference library that the navigation was handled here.
        return true;
    }
}

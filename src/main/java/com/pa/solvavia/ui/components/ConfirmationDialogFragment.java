package com.pa.solvavia.ui.components;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.preference.PreferenceDialogFragmentCompat;

import com.pa.solvavia.ui.PreferenceHostFragment;

/** Extended implementation of {@link PreferenceDialogFragmentCompat} */
public final class ConfirmationDialogFragment extends PreferenceDialogFragmentCompat {

  /** Instance of {@link ConfirmationDialogPreference}. */
  ConfirmationDialogPreference preference;

  /** Instance of {@link ConfirmationDialogFragment}. */
  public static ConfirmationDialogFragment newInstance(String key) {
    ConfirmationDialogFragment fragment = new ConfirmationDialogFragment();
    Bundle args = new Bundle(1);
    args.putString(ARG_KEY, key);
    fragment.setArguments(args);
    return fragment;
  }

  /** When Attach Preference Fragment with TargetFragment */
  @Override
  public void onAttach(Context context) {
    // The preference is taken from the target fragment, so the caller must call setTargetFragment
    // with a PreferenceHostFragment. Otherwise preference stays null and the result is ignored.
    super.onAttach(context);
    try {
      if (getTargetFragment() instanceof PreferenceHostFragment) {
        PreferenceHostFragment fragment = (PreferenceHostFragment) getTargetFragment();
        preference = fragment.confirmationPreference;
      }
    } catch (Exception e) {
    }
  }

  /** When Attach Preference Fragment with Activity */
  @Override
  public void onAttach(Activity activity) {
    // Older Android versions call only this overload, so the same lookup is repeated here.
    super.onAttach(activity);
    try {
      if (getTargetFragment() instanceof PreferenceHostFragment) {
        PreferenceHostFragment fragment = (PreferenceHostFragment) getTargetFragment();
        preference = fragment.confirmationPreference;
      }
    } catch (Exception e) {
    }
  }

  /** Passes the dialog result to the preference if
   * {@link ConfirmationDialogPreference#callChangeListener(Object)} accepts it. */
  @Override
  public void onDialogClosed(boolean isOk) {
    if (preference != null) {
      // The confirmed value is stored only when the change listener accepts it. Cancel passes
      // false through the same check.
      if (preference.callChangeListener(isOk)) {
        preference.setConfirmed(isOk);
      }
    }
  }
}

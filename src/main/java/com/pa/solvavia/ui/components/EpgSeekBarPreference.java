/*
 * Shows a SeekBar and a value label in the preference row and stores an int between min and max.
 * The SeekBar itself runs from 0 to max - min, so every read and write is shifted by min: progress
 * p stands for value p + min. onSetInitialValue loads or defaults the value and writes it back,
 * and onBindViewHolder pushes it into the freshly bound row. User drags pass the change listener
 * before they are stored.
 */
package com.pa.solvavia.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pa.solvavia.R;

/**
 * An int preference set with a slider in its row, from android:min (default -12) to android:max
 * (default 12). The EPG time shift slider stores whole hours.
 */
public final class EpgSeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private final int min;
    private final int max;
    private int value;
    private TextView valueText;

    public EpgSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Values come back in the order of this array, so index 0 reads android:max and index 1
        // reads android:min, falling back to 12 and -12.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
        max = a.getInt(0, 12);
        min = a.getInt(1, -12);
        a.recycle();
        setWidgetLayoutResource(R.layout.preference_seekbar);
    }

    /**
     * A stored hour count becomes minutes: for example -3 gives -180.
     */
    public static int toMinutes(int value) {
        return value * 60;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // When restoring, the current field is the fallback if nothing was persisted; otherwise
        // the XML default is used, which onGetDefaultValue supplies as an int (0 when absent).
        value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
        // Writing the value back makes the default a persisted value from the first start on.
        persistInt(value);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        SeekBar seekBar = (SeekBar) holder.findViewById(R.id.seekbar);
        valueText = (TextView) holder.findViewById(R.id.seekbar_value);
        valueText.setText(String.valueOf(value));
        // The listener is detached while the range and position are set and attached again
        // afterwards, so these programmatic changes reach no listener.
        seekBar.setOnSeekBarChangeListener(null);
        // With the default range of -12 to 12, the bar's max is 24 and a value of -3 sits at
        // progress 9.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count, and the change listener can veto them; on a veto the stored value
        // and the label stay as they were.
        if (fromUser && callChangeListener(progress + min)) {
            value = progress + min;
            persistInt(value);
            valueText.setText(String.valueOf(value));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

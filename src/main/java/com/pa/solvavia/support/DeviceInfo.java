package com.pa.solvavia.support;

import android.content.Context;
import android.os.Build;

/**
 * The device's manufacturer, model and Android version, as sent with the activation request.
 */
public final class DeviceInfo {
    public static String get(Context context) {
        // Has the form "<manufacturer> <model> (Android 9, SDK 28)".
        return Build.MANUFACTURER + " " + Build.MODEL + " (Android " + Build.VERSION.RELEASE + ", SDK " + Build.VERSION.SDK_INT + ")";
    }
}

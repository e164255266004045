package com.pa.solvavia.support;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The installed app's version name and code, as sent with the activation request.
 */
public final class AppVersion {
    public static String get(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // Example: version name 2.0 with code 20 gives "2.0 (20)". Throws if the package lookup
        // fails.
        return info.versionName + " (" + info.versionCode + ")";
    }
}

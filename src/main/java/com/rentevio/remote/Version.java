package com.rentevio.remote;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's own version.
 */
public final class Version {
    private Version() {
    }

    /** The version code of the app's package, 0 if it cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            // A NameNotFoundException for the app's own package gives 0, so callers can treat 0 as
            // unknown.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}

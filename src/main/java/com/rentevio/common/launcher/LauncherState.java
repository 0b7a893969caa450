package com.rentevio.common.launcher;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the launcher that the display route (screen casting on or off) has changed.
 */
public final class LauncherState {

    public static final String ACTION_ROUTE_CHANGED = "com.rentevio.launcher.ROUTE_CHANGED";

    private LauncherState() {
    }

    public static void notifyRouteChanged(Context context) {
        context.sendBroadcast(new Intent(ACTION_ROUTE_CHANGED));
    }
}

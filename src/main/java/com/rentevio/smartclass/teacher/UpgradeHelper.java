/*
 * Sends the user to this app's listing in a store app through an ACTION_VIEW intent, and shows a
 * short toast instead when nothing on the device can open it.
 */
package com.rentevio.smartclass.teacher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.rentevio.bdwmzz.teacher.R;

/**
 * Checks for a newer version: opens this app's page in the app store.
 */
public class UpgradeHelper {
    public static void checkUpgrade(FragmentActivity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            // startActivity throws ActivityNotFoundException when no installed activity handles
            // the market: scheme; without this catch the calling activity would crash.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.no_app_store, Toast.LENGTH_SHORT).show();
        }
    }
}

package com.rentevio.common.launcher;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names of files and times, and lookups of the app's resources.
 */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * @param ms a duration in milliseconds
     * @return "mm:ss", or "h:mm:ss" from one hour on
     */
    public static String formatDuration(long ms) {
        long seconds = Math.max(0, ms) / 1000;
        long h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    /**
     * @param extension extension without the dot, or null for none
     * @return a name made of the current date and time, e.g. "20240131_154502123.png"
     */
    public static String createFileName(String extension) {
        String name = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
        return TextUtils.isEmpty(extension) ? name : name + "." + extension;
    }

    /**
     * @return the id of the app's resource with this name and type, or 0 when there is none
     */
    public static int getResourceId(Context context, String name, String type) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * @return a copy of the drawable tinted with the colour resource; the shared drawable stays
     * as it is
     */
    public static Drawable getTintedDrawable(Context context, int drawableRes, int colorRes) {
        Drawable drawable = DrawableCompat.wrap(getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTintList(drawable, ContextCompat.getColorStateList(context, colorRes));
        return drawable;
    }

    /**
     * @return an android.resource Uri of the app's resource, which image loaders can open
     */
    public static Uri getIconUri(Context context, int resId) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(String.valueOf(resId))
                .build();
    }
}

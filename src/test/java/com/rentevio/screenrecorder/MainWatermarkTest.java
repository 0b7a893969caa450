/*
 * Drives the watermark registration flow under Robolectric, starting from the teacher settings
 * screen. A click on the watermark preference must start WatermarkManager, whose dialog fragment
 * holds a code field and an OK button that are found by a recursive view search. Three outcomes
 * are checked in order. An empty code sets an inline error and shows no toast. A non-empty code
 * produces the invalid-code toast. With no active network, the network toast appears instead. The
 * activity keeps running in every case.
 */
package com.rentevio.screenrecorder;

import static com.rentevio.screenrecorder.MainHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.smartclass.teacher.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainWatermarkTest {

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, or null if there is none. Children are visited in index order, so when a dialog has
     * several buttons the first one in layout order is returned.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Clicks OK and then polls up to 500 times, 10 ms apart (about 5 s in all), idling the main
     * looper each time, because the toast can be posted after work on another thread. It returns
     * null if no toast appeared. The reset comes first so that an older toast cannot end the wait.
     */
    private static String toastAfter(Button ok) throws InterruptedException {
        ShadowToast.reset();
        ok.performClick();
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void anEmptyCodeIsRejectedInlineAndTheLicenceRefusesAnyOther() throws Exception {
        // The teacher settings' watermark entry opens the registration.
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        idle();
        Preference entry = ((PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settingsFragment)).findPreference("watermark");
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(WatermarkManager.class.getName(), opened.getComponent().getClassName());
        WatermarkManager host = Robolectric.buildActivity(WatermarkManager.class, opened).setup().get();
        idle();
        // The first fragment is taken as the registration dialog, so this relies on the activity
        // having added no other fragment before it.
        DialogFragment dialog = (DialogFragment) host.getSupportFragmentManager().getFragments().get(0);
        EditText code = find(dialog.getView(), EditText.class);
        Button ok = find(dialog.getView(), Button.class);

        ok.performClick();
        idle();
        assertEquals(host.getString(R.string.toast_invalid_auth_code), code.getError().toString());
        // The empty code is rejected before any other check, so no toast may have been shown.
        assertNull(ShadowToast.getTextOfLatestToast());

        code.setText("A1B2-C3D4");
        assertEquals(host.getString(R.string.toast_invalid_auth_code), toastAfter(ok));
        assertFalse(host.isFinishing());

        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the next click fail on connectivity rather than on the
        // code.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(host.getString(R.string.check_your_network), toastAfter(ok));
        assertFalse(host.isFinishing());
    }
}

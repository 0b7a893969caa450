package com.rentevio.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.rentevio.smartclass.teacher.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as it starts on a device, with the recorder service it binds. */
final class MainHost {
    static ScreenRecorderService service;

    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ScreenRecorderService.class).create().get();
        Intent it = new Intent("com.rentevio.screenrecorder.ScreenRecorderService").setPackage(app.getPackageName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(it,
                new ComponentName(app, ScreenRecorderService.class), service.onBind(it));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static MicroCourseRecordFragment fragment(MainActivity activity) {
        return (MicroCourseRecordFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

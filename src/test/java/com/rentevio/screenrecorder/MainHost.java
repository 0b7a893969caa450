/*
 * Starts the teacher app the way a device does. It creates the screen recorder, remote control and
 * student services, and registers each service's binder as the answer to its bind intent, before
 * MainActivity is set up and the main looper runs. Tests call start first; the static service and
 * controller fields, and fragment, are only filled in after that call.
 */
package com.rentevio.screenrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.rentevio.remote.RemoteControlService;
import com.rentevio.smartclass.teacher.MainActivity;
import com.rentevio.smartclass.teacher.StudentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as it starts on a device, with the services it binds. */
final class MainHost {
    static ScreenRecorderService service;
    static ActivityController<MainActivity> controller;

    /**
     * The binder comes from onBind with the same intent that is registered, so the app's
     * bindService with an equal intent gets this service.
     */
    private static void serve(Intent it, Service service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(it,
                new ComponentName(app, service.getClass()), service.onBind(it));
    }

    static MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(ScreenRecorderService.class).create().get();
        // The recorder is bound through an action string plus the app's package, not a class, so
        // its intent is built the same way here.
        serve(new Intent("com.rentevio.screenrecorder.ScreenRecorderService").setPackage(app.getPackageName()), service);
        serve(new Intent(app, RemoteControlService.class), Robolectric.buildService(RemoteControlService.class).create().get());
        serve(new Intent(app, StudentService.class), Robolectric.buildService(StudentService.class).create().get());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        return activity;
    }

    static MicroCourseRecordFragment fragment(MainActivity activity) {
        // The recording fragment is expected to be the first fragment in the activity's support
        // fragment manager.
        return (MicroCourseRecordFragment) activity.getSupportFragmentManager().getFragments().get(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}

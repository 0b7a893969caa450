/*
 * Starts a ClassroomServer on the loopback address with the given students and wires the app's
 * StudentService so that App.bindRemoteService receives the binder returned by the service's
 * onBind. Tests build a fixture, then drive the service and read messages from server. They must
 * call close, which disconnects App's bound connections, destroys the service and closes the
 * server, in that order. await and take poll by idling the main looper between checks.
 */
package com.rentevio.smartclass.teacher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.rentevio.msg.Message2;
import com.rentevio.smartclass.msg.MsgHDTeacherInfo;
import standin.ClassroomServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The classroom stand-in on 127.0.0.1:39128 and the app's class service, bound through
 * App.bindRemoteService as the app binds it.
 */
class ClassroomFixture {
    final ClassroomServer server;
    final ServiceController<StudentService> controller;
    final TeacherButtonListener service;

    /**
     * Student entries are handed to the server as given, in the form seen in the tests such as
     * s1=Ann. The binding must be registered with the shadow application before bindRemoteService
     * is called. The looper is idled afterwards so the connection callback runs and
     * getRemoteService returns the bound service.
     */
    ClassroomFixture(String... students) throws Exception {
        server = new ClassroomServer(InetAddress.getLoopbackAddress(), 39128, Arrays.asList(students));
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildService(StudentService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, StudentService.class),
                new ComponentName(app, StudentService.class), controller.get().onBind(new Intent()));
        App.bindRemoteService();
        shadowMainLooper().idle();
        service = App.getRemoteService();
    }

    /** Connects to the stand-in and waits until the class has started. */
    ClassroomServer.Received startClass() throws Exception {
        service.connectServer("127.0.0.1");
        return take(MsgHDTeacherInfo.class);
    }

    /** Runs the main looper until the condition holds; replies arrive on network threads. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline. The condition is checked before each idle, so one that already
        // holds returns without idling at all.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowMainLooper().idle();
            Thread.sleep(5);
        }
    }

    /**
     * The lambda stores the server's result in a one-element array because a lambda cannot assign
     * a local variable. Each poll calls server.take with 5, and the first non-null result ends the
     * wait.
     */
    ClassroomServer.Received take(Class<? extends Message2> type) throws Exception {
        final ClassroomServer.Received[] found = new ClassroomServer.Received[1];
        await(() -> (found[0] = server.take(type, 5)) != null);
        return found[0];
    }

    void close() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only connections whose class is nested in App (its name starts with App$) are told the
        // service disconnected, and this happens before the service is destroyed.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            if (connection.getClass().getName().startsWith(App.class.getName() + "$"))
                connection.onServiceDisconnected(new ComponentName(app, StudentService.class));
        }
        controller.destroy();
        server.close();
    }
}

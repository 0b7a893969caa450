/*
 * Checks that the app's helper, started with App.startHelper, sends the classroom server a
 * register message carrying this device's UUID once the remote-control service connects to a big
 * screen. A BigScreenServer runs locally, and its port is written into AppState.discoveryPort.
 * RemoteControlService is bound through the shadow application, and a ClassroomFixture provides
 * the classroom server.
 */
package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.rentevio.remote.AppState;
import com.rentevio.remote.MiracastController;
import com.rentevio.remote.RemoteControlService;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;

import standin.BigScreenServer;

@RunWith(RobolectricTestRunner.class)
public class ClassroomHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BigScreenServer screen;
    private ServiceController<RemoteControlService> remote;
    private ClassroomFixture fx;

    /**
     * Teardown runs in reverse order of setup. The helper stops first, AppState's connections to
     * RemoteControlService are told the service disconnected, and then the fixture, the service
     * and the big screen server are shut down.
     */
    @After
    public void tearDown() throws Exception {
        ((App) app).stopHelper();
        for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) {
            if (c.getClass().getName().startsWith(AppState.class.getName()))
                c.onServiceDisconnected(new ComponentName(app, RemoteControlService.class));
        }
        fx.close();
        remote.destroy();
        screen.stop();
    }

    @Test
    public void theHelperConnectsTheClassWhenTheBigScreenSessionAttaches() throws Exception {
        screen = new BigScreenServer("Room", 1920, 1080, 0, new String[0],
                Files.createTempDirectory("screen").toFile());
        screen.start();
        // Set before RemoteControlService is built and before the connect below, so both see the
        // local big screen server's port.
        AppState.discoveryPort = screen.getPort();
        remote = Robolectric.buildService(RemoteControlService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, RemoteControlService.class),
                new ComponentName(app, RemoteControlService.class), remote.get().onBind(null));
        fx = new ClassroomFixture();
        ((App) app).startHelper();
        shadowMainLooper().idle();

        ((MiracastController) remote.get().onBind(null)).connectTo("127.0.0.1");
        assertEquals(App.getDeviceUuid(), fx.take(MsgHDRegisterInfo.class).body.get("uniqueId").getAsString());
    }
}

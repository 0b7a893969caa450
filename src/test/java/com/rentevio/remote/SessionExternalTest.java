/*
 * Checks ExternalControlService's binder the way an outside client uses it, against a SessionPeer.
 * The client registers connection and tool listeners and watches isActive follow the peer's attach
 * and the controller's disconnect. It also drives blanking and URL opening, which reach the peer
 * as MsgDrawingBoard and MsgOpenURL. Listener callbacks go into events, a CopyOnWriteArrayList,
 * since they may run on another thread while the test reads it.
 */
package com.rentevio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.IBinder;

import com.rentevio.ik.aidl.IConnectionStateListener;
import com.rentevio.ik.aidl.IExternalController;
import com.rentevio.ik.aidl.IToolsStateListener;
import com.rentevio.ik.msg.MsgDrawingBoard;
import com.rentevio.ik.msg.MsgDrawingBoardState;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.smartclass.teacher.ExternalControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SessionExternalTest {
    /**
     * Listener callbacks in the order they arrived.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void externalClientQueriesCommandsAndHearsConnection() throws Exception {
        final SessionPeer peer = new SessionPeer();
        ServiceController<ExternalControlService> service = Robolectric.buildService(ExternalControlService.class).create();
        // onBind is called directly with a null intent, so the test gets the controller without a
        // client connection.
        IExternalController controller = (IExternalController) service.get().onBind(null);
        // Only connect and disconnect are recorded from this listener.
        controller.addConnectionStateListener(new IConnectionStateListener.ConnectionStateListenerStub() {
            public void onConnected() {
                events.add("connected");
            }

            public void onDisconnected() {
                events.add("disconnected");
            }

            public IBinder asBinder() {
                return this;
            }
        });
        // Only eraser calls are recorded; the other tool calls are ignored.
        controller.addToolsStateListener(new IToolsStateListener.ToolsStateListenerStub() {
            public void setPenVisible(boolean visible) {
            }

            public void setEraserVisible(boolean visible) {
                events.add("eraser " + visible);
            }

            public void setLaserVisible(boolean visible) {
            }

            public void setHighlighterVisible(boolean visible) {
            }

            public void setTimerVisible(boolean visible) {
            }

            public IBinder asBinder() {
                return this;
            }
        });
        // No session before the peer attaches.
        assertFalse(controller.isActive());

        peer.attach();
        assertTrue(controller.isActive());
        assertFalse(controller.isLocked() || controller.isBlanked() || controller.isMonitoring());
        // blank sends action 1, but the controller reports blanked only after the board state 1
        // comes back, hence the wait.
        controller.blank();
        assertEquals(1, peer.next(MsgDrawingBoard.class).action);
        MsgDrawingBoardState board = new MsgDrawingBoardState();
        board.state = 1;
        peer.send(board);
        SessionPeer.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return peer.session.isDrawingBoardActive();
            }
        });
        assertTrue(controller.isBlanked());
        // A blank while blanked is no toggle; unblank closes the board.
        controller.blank();
        controller.unblank();
        assertEquals(0, peer.next(MsgDrawingBoard.class).action);
        // A URL command goes out as MsgOpenURL with type 1.
        controller.sendCommand("http://other/photo.jpg");
        assertEquals(1, peer.next(MsgOpenURL.class).type);

        // The disconnected callback arrives asynchronously, so the test waits for it before
        // checking isActive.
        controller.disconnect();
        SessionPeer.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains("disconnected");
            }
        });
        assertFalse(controller.isActive());
        // Every tool event reports the casting state, which is off.
        assertEquals(java.util.Arrays.asList("connected", "eraser false", "eraser false", "disconnected"), events);
        // The service is destroyed before the peer is closed.
        service.destroy();
        peer.close();
    }
}

/*
 * Tests the remote-control session end to end against a SessionPeer, a loopback socket that stands
 * in for the big screen. The peer queues every frame the app sends and writes frames back. Each
 * test gets a new peer in setUp, which binds the service and exposes its session; tearDown unbinds
 * it and closes the sockets. Listener callbacks go through a reflective proxy into the shared
 * events list, so tests can assert the exact order of callback names. Tests act through the peer
 * or the session, then pump the main looper with SessionPeer.idle or waitFor before they check
 * state or read the next frame.
 */
package com.rentevio.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;

import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgBrushState;
import com.rentevio.ik.msg.MsgClientInfo;
import com.rentevio.ik.msg.MsgCommon;
import com.rentevio.ik.msg.MsgDrawingBoardState;
import com.rentevio.ik.msg.MsgFile;
import com.rentevio.ik.msg.MsgGlassState;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.ik.msg.MsgMediaPlayState;
import com.rentevio.ik.msg.MsgMediaRecordState;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.ik.msg.MsgSpot;
import com.rentevio.ik.msg.MsgSpotState;
import com.rentevio.screenrecorder.MainRecorderTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Made new for each test in setUp, so every test starts with a freshly bound service and a new
     * listening socket on an ephemeral port.
     */
    private SessionPeer peer;
    /**
     * A copy-on-write list, so assertions can read it while a listener call from any thread adds
     * to it; entries stay in call order.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * The peer's constructor sets AppState.discoveryPort to its own port and binds the service, so
     * it must run before any use of peer.session.
     */
    @Before
    public void setUp() throws Exception {
        peer = new SessionPeer();
    }

    /**
     * Closing the peer's socket makes its reader thread fail with an IOException, which ends the
     * thread quietly.
     */
    @After
    public void tearDown() throws Exception {
        peer.close();
    }

    /** One listener for every listener type; it records the names of the calls it gets. */
    @SuppressWarnings("unchecked")
    private <T> T listener(Class<T> type) {
        // The proxy implements only the given interface, and every method returns null, so it
        // suits callback methods that return void or an object.
        return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                // Only the method name is kept and the arguments are dropped, so tests can check
                // which callbacks ran and in what order, but not their values.
                events.add(method.getName());
                return null;
            }
        });
    }

    /**
     * A condition for SessionPeer.waitFor that becomes true once the session stops reporting
     * ready, that is, after a detach.
     */
    private Callable<Boolean> detached() {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !peer.session.isReady();
            }
        };
    }

    /**
     * A bare TCP connect must leave the session detached and silent; only the server-info frame
     * that attach sends makes it ready and brings the client-info reply.
     */
    @Test
    public void attachesOnlyAfterServerInfoThenSendsClientInfoAndNotifies() throws Exception {
        peer.session.setRemoteStateListener(listener(RemoteStateListener.class));
        peer.accept("127.0.0.1");
        // Forty idles, each sleeping at least 5 ms, give the session about 200 ms to react wrongly
        // to the bare connection.
        for (int i = 0; i < 40; i++) SessionPeer.idle();
        assertFalse(peer.session.isReady());
        // The reader thread skips zero-length frames, so an empty queue here means no frame with a
        // body arrived.
        assertTrue(peer.received.isEmpty());

        peer.attach();
        // next skips frames of other types, so any frames sent before the client info do not
        // matter.
        MsgClientInfo info = peer.next(MsgClientInfo.class);
        assertEquals("android", info.platform);
        assertEquals(220, info.versionCode);
        assertEquals("Board", peer.session.getName());
        assertEquals("127.0.0.1", peer.session.getServerAddress());
        // The listener was set while detached, so the first entry is onDetach; the reset test sets
        // it while attached and sees onAttach first. Setting a listener is therefore expected to
        // report the current state at once.
        assertEquals(java.util.Arrays.asList("onDetach", "onAttach"), events);
        assertEquals("Connected to the big screen 127.0.0.1",
                shadowOf(peer.service.get()).getLastForegroundNotification().tickerText.toString());
    }

    /**
     * The record-state frame is written last, and frames on one socket arrive in order, so once
     * isRecording is true the five earlier frames have also been handled.
     */
    @Test
    public void stateRepliesChangeStateAndReachListeners() throws Exception {
        peer.attach();
        MiracastController s = peer.session;
        s.setLogListener(listener(LogListener.class));
        s.setSpotListener(listener(SpotListener.class));
        s.setStatusListener(listener(RecordListener.class));
        MsgBrushState brush = new MsgBrushState();
        brush.state = 1;
        MsgSpotState spot = new MsgSpotState();
        spot.state = 1;
        MsgGlassState glass = new MsgGlassState();
        glass.state = 1;
        MsgDrawingBoardState board = new MsgDrawingBoardState();
        board.state = 1;
        MsgMediaPlayState play = new MsgMediaPlayState();
        play.state = 1;
        MsgMediaRecordState record = new MsgMediaRecordState();
        record.state = 1;
        for (com.rentevio.msg.Message2 m : new com.rentevio.msg.Message2[]{brush, spot, glass, board, play, record}) peer.send(m);
        SessionPeer.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return peer.session.isRecording();
            }
        });
        assertTrue(s.isBrushActive() && s.isSpotActive() && s.isGlassActive() && s.isDrawingBoardActive() && s.isPlaying() && s.isLocked());
        // The comparison is ordered, so callbacks from the log, spot and record listeners must
        // arrive in exactly this sequence.
        assertEquals(java.util.Arrays.asList("onBrushOpened", "onOpened", "onSpotOpened", "onGlassOpened",
                "onDrawingBoardOpened", "onStart"), events);

        // The toggles now close what the big screen reported open.
        s.toggleSpot();
        assertEquals(0, peer.next(MsgSpot.class).action);
        s.toggleBrush();
        // Brush frames sent earlier may still be queued, so frames are read until the one with
        // action 0, the close that follows the open state reported above.
        MsgBrush sent = peer.next(MsgBrush.class);
        while (sent.action != 0) sent = peer.next(MsgBrush.class);

        MsgCommon common = new MsgCommon();
        common.action = 1;
        peer.send(common);
        // About 200 ms of idling shows that MsgCommon with action 1 leaves the session attached;
        // action 0, sent next, must detach it.
        for (int i = 0; i < 40; i++) SessionPeer.idle();
        assertTrue(s.isReady());
        common.action = 0;
        peer.send(common);
        SessionPeer.waitFor(detached());
        // A detach is expected to clear every active flag, and recording too, which also sends
        // onStop to the record listener.
        assertFalse(s.isBrushActive() || s.isSpotActive() || s.isGlassActive() || s.isDrawingBoardActive() || s.isPlaying() || s.isRecording());
        assertTrue(events.contains("onStop"));
    }

    @Test
    public void resetDetachesAndServerDropReopensServerSearch() throws Exception {
        peer.attach();
        peer.session.setRemoteStateListener(listener(RemoteStateListener.class));
        peer.session.reset();
        SessionPeer.waitFor(detached());
        assertEquals(java.util.Arrays.asList("onAttach", "onDetach"), events);
        // A reset is expected to leave foreground mode.
        assertTrue(shadowOf(peer.service.get()).isForegroundStopped());
        final Application app = RuntimeEnvironment.getApplication();
        // A reset from this side must not open the server search; only a drop from the big screen
        // does, as checked below.
        assertEquals(null, shadowOf(app).peekNextStartedActivity());

        // The same session connects again; then the big screen drops the connection.
        peer.socket.close();
        // The socket is closed first, so attach goes through accept again; the same session
        // reconnects to the same listening socket and a new reader thread starts.
        peer.attach();
        // Closing from the peer side is the drop; the session is expected to respond by starting
        // FindServerActivity with auto_connect set.
        peer.socket.close();
        SessionPeer.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FindServerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("auto_connect", false));
        assertFalse(peer.session.isReady());
    }

    @Test
    public void urisOpenOnTheBigScreenWithTheirType() throws Exception {
        peer.attach();
        peer.session.openVideo(Uri.parse("content://media/v/a.mp4"));
        MsgOpenURL url = peer.next(MsgOpenURL.class);
        assertEquals("http://127.0.0.1:8080/v/a.mp4", url.url);
        assertEquals(2, url.type);
        peer.session.openImage(Uri.parse("http://other/p.png"));
        url = peer.next(MsgOpenURL.class);
        assertEquals("http://127.0.0.1:8080/p.png", url.url);
        assertEquals(1, url.type);
        peer.session.openDocument(Uri.parse("http://other/d.pdf"));
        assertEquals(0, peer.next(MsgOpenURL.class).type);

        // A local document is offered for transfer.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.doc");
        // An empty file is enough, because the test only checks that a MsgFile frame with action 4
        // goes out in place of an open URL.
        new FileOutputStream(file).close();
        peer.session.openDocument(Uri.fromFile(file));
        assertEquals(4, peer.next(MsgFile.class).action);
    }

    @Test
    public void castingStartsFromTheToolbarAndStopsFromTheNotification() throws Exception {
        peer.attach();
        MiracastController s = peer.session;
        s.setProjectionListener(listener(ProjectionListener.class));
        Application app = RuntimeEnvironment.getApplication();
        View toolbar = null;
        // The toolbar is a window added through the window manager, so it is found among the
        // shadow window manager's views by the miracast button it holds; if several match, the
        // last one is used.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.findViewById(R.id.miracast) != null) toolbar = v;
        }
        // Without a held projection the cast button asks the user for one.
        toolbar.findViewById(R.id.miracast).performClick();
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaProjectionActivity.class.getName(), ask.getComponent().getClassName());
        // Setting up the activity with the intent makes it ask for a system result, which is then
        // answered by hand.
        MediaProjectionActivity activity = Robolectric.buildActivity(MediaProjectionActivity.class, ask).setup().get();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled answer must finish the consent activity and leave casting off.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertFalse(s.isCasting());

        // A granted projection casts until the system stops it.
        toolbar.findViewById(R.id.miracast).performClick();
        activity = Robolectric.buildActivity(MediaProjectionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The fake projection keeps the callback it is started with, so the test can later stop
        // the capture as the system would.
        MainRecorderTest.Projection projection = new MainRecorderTest.Projection();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection));
        assertTrue(s.isCasting());
        peer.next(MsgLiveOpen.class);
        // Calling the stored callback acts as the system ending the capture; casting must stop and
        // a live-close frame must follow.
        projection.callback.onStop();
        SessionPeer.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !peer.session.isCasting();
            }
        });
        peer.next(MsgLiveClose.class);

        // The stopped projection is let go: the next cast asks again, and the toolbar stops it.
        toolbar.findViewById(R.id.miracast).performClick();
        ask = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaProjectionActivity.class.getName(), ask.getComponent().getClassName());
        activity = Robolectric.buildActivity(MediaProjectionActivity.class, ask).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new MainRecorderTest.Projection()));
        peer.next(MsgLiveOpen.class);
        // A click while casting stops it at once, without asking for consent.
        toolbar.findViewById(R.id.miracast).performClick();
        SessionPeer.idle();
        assertFalse(s.isCasting());
        peer.next(MsgLiveClose.class);

        // A system app casts without a projection; the notification stops it.
        s.setProjection(null);
        assertTrue(s.isCasting());
        // The package name joined to ":action.toggle.media.route" is the broadcast the
        // notification sends to toggle casting.
        app.sendBroadcast(new Intent(app.getPackageName() + ":action.toggle.media.route"));
        SessionPeer.idle();
        assertFalse(s.isCasting());
        peer.next(MsgLiveClose.class);
        // There are three start and stop pairs, one for each way of stopping: by the system, by
        // the toolbar and by the notification. The cancelled consent adds no entry.
        assertEquals(java.util.Arrays.asList("onStarted", "onStopped", "onStarted", "onStopped", "onStarted", "onStopped"), events);
    }

    @Test
    public void settingsShowTheServerAndDisconnect() throws Exception {
        // attach sends the server name "Board", which the connection preference is expected to
        // show.
        peer.attach();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SessionPeer.idle();
        SettingsActivity activity = controller.get();
        // SettingsActivity uses framework fragments, so the fragment is looked up through
        // getFragmentManager, not the support manager.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settingsFragment);
        Preference connection = fragment.findPreference("connection");
        assertEquals("Board", connection.getTitle().toString());
        Preference disconnect = fragment.findPreference("disconnect");
        disconnect.getOnPreferenceClickListener().onPreferenceClick(disconnect);
        SessionPeer.waitFor(detached());
        assertTrue(activity.isFinishing());
        // After the disconnect, the title goes back to the R.string.connect text and the activity
        // finishes.
        assertEquals(activity.getString(R.string.connect), connection.getTitle().toString());
    }
}

/*
 * Follows the teacher class service through a session against the local classroom server, which
 * has Ann (s1) and Bob (s2). A StudentListListener records each callback as a short string in
 * events. expect sends a text command to the server and waits until the newest event equals the
 * expected string. The first test covers registration, the teacher info message, roster changes
 * and stopping the service mid-class. The second drops the server and checks that the class ends
 * and the foreground state is stopped.
 */
package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.os.SystemClock;

import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import standin.ClassroomServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClassroomServiceTest {
    private ClassroomFixture fx;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        fx = new ClassroomFixture("s1=Ann", "s2=Bob");
    }

    @After
    public void tearDown() throws Exception {
        // fx is null when a test has already closed the fixture itself.
        if (fx != null) fx.close();
    }

    /**
     * Each callback appends one line to events: "updated" followed by every name, "online" or
     * "offline" with the name and the online flag, or "info" with the name.
     */
    private final StudentListListener recorder = new StudentListListener() {
        @Override
        public void onStudentsUpdated(TeacherButtonListener service, List<Student> students) {
            StringBuilder names = new StringBuilder("updated");
            for (Student s : students) names.append(' ').append(s.getName());
            events.add(names.toString());
        }

        @Override
        public void onStudentOnline(TeacherButtonListener service, Student student) {
            events.add("online " + student.getName() + " " + student.online);
        }

        @Override
        public void onStudentOffline(TeacherButtonListener service, Student student) {
            events.add("offline " + student.getName() + " " + student.online);
        }

        @Override
        public void onStudentInfoUpdated(TeacherButtonListener service, Student student) {
            events.add("info " + student.getName());
        }
    };

    /**
     * Only the newest event is compared, so other events may come in between. The server must also
     * accept the command, which means command returns true.
     */
    private void expect(String command, String event) throws Exception {
        assertTrue(fx.server.command(command));
        ClassroomFixture.await(() -> events.get(events.size() - 1).equals(event));
    }

    @Test
    public void registersStartsTheClassAndFollowsTheRoster() throws Exception {
        File avatar = File.createTempFile("avatar", ".png");
        Files.write(avatar.toPath(), new byte[]{1, 2, 3});
        // commit writes the name and the avatar path synchronously, so both are stored before the
        // class starts and the teacher info is sent.
        App.getPreferences().edit().putString("teacher_name", "Ms Lee")
                .putString("teacher_avatar", "file://" + avatar.getPath()).commit();
        fx.service.addStudentListListener(recorder);
        // Adding a listener reports the current list at once. No class has started yet, so the
        // list is empty and the event is a bare "updated".
        assertEquals("updated", events.get(0));
        assertFalse(fx.service.isReady());

        fx.service.connectServer("127.0.0.1");
        ClassroomServer.Received register = fx.take(MsgHDRegisterInfo.class);
        assertEquals(MsgHDRegisterInfo.USER_TYPE_TEACHER, register.body.get("userType").getAsInt());
        assertEquals(App.getDeviceUuid(), register.body.get("uniqueId").getAsString());

        ClassroomServer.Received info = fx.startClass();
        assertNotNull(info.body.get("courseSession"));
        assertEquals("Ms Lee", info.body.get("name").getAsString());
        // A local avatar travels as the message's data instead of its path.
        assertNull(info.body.get("avatar"));
        assertArrayEquals(new byte[]{1, 2, 3}, info.data);
        assertTrue(fx.service.isReady());
        assertNotNull(shadowOf(fx.controller.get()).getLastForegroundNotification());
        ClassroomFixture.await(() -> events.contains("updated Ann Bob"));

        expect("online s1", "online Ann true");
        expect("offline s1", "offline Ann false");
        expect("name s2 Bobby", "info Bobby");
        // Bob was renamed Bobby by the previous command, and removing him leaves only Ann in the
        // updated list.
        expect("remove s2", "updated Ann");
        expect("add s3 Cid", "online Cid true");

        // Stopping the service mid-class stops the class's modules: the buttons go off.
        fx.service.onTestPressed();
        assertTrue(fx.service.isTestActive());
        // The fixture is closed inside the test and fx is then set to null, so tearDown does not
        // close it a second time.
        fx.close();
        shadowMainLooper().idle();
        assertFalse(fx.service.isTestActive());
        fx = null;
    }

    @Test
    public void aDropByTheServerEndsTheClassAndSchedulesANewLookup() throws Exception {
        final boolean[] ended = new boolean[1];
        // The listener sets a flag held in a one-element array, because the lambda cannot assign a
        // local variable.
        fx.service.setSessionListener(() -> ended[0] = true);
        fx.startClass();
        fx.server.close();
        // The lookup is posted 3 s after the drop; the class's own timers are gone by then.
        ClassroomFixture.await(() -> ended[0]
                && shadowMainLooper().getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis() + 2000);
        assertFalse(fx.service.isReady());
        assertTrue(shadowOf(fx.controller.get()).isForegroundStopped());
    }
}

package com.rentevio.ik.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.rentevio.ik.msg.MsgFile;
import com.rentevio.remote.AppState;
import com.rentevio.remote.MiracastController;
import com.rentevio.remote.R;
import com.rentevio.remote.RemoteControlService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FilesTaskDialogTest {
    public static class Host extends FragmentActivity implements TaskProgressDialog.TaskListener {
        final List<String> events = new ArrayList<>();

        public void onDownloadFinished(FileTask task) {
            events.add("download finished");
        }

        public void onUploadFinished(FileTask task) {
            events.add("upload finished");
        }

        public void onDownloadCancelled(FileTask task) {
            events.add("download cancelled");
        }

        public void onUploadCancelled(FileTask task) {
            events.add("upload cancelled");
        }
    }

    private final DownloadTask task = new DownloadTask() {
    };
    private Host host;
    private TaskProgressDialog dialog;

    @SuppressWarnings("unchecked")
    private void show(long id) throws Exception {
        // TaskManager has tasks of its own kind only; the test's download is put in its table
        Field tasks = TaskManager.class.getDeclaredField("tasks");
        tasks.setAccessible(true);
        ((Map<Long, FileTask>) tasks.get(TaskManager.getInstance())).put(id, task);
        host = Robolectric.buildActivity(Host.class).setup().get();
        TaskProgressDialog.newBuilder(host, host.getSupportFragmentManager()).setTaskId(id).show();
        idle(0);
        dialog = (TaskProgressDialog) host.getSupportFragmentManager().findFragmentByTag(TaskProgressDialog.class.getName());
    }

    private static void idle(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void followsTheProgressAndClosesWhenTheTaskEnds() throws Exception {
        show(7);
        ProgressBar bar = dialog.getView().findViewById(R.id.progress);
        task.progress = 40;
        idle(150);
        assertEquals(40, bar.getProgress());
        assertEquals(0, host.events.size());
        task.progress = 100;
        task.finished = true;
        idle(150);
        assertNull(host.getSupportFragmentManager().findFragmentByTag(TaskProgressDialog.class.getName()));
        assertEquals(Arrays.asList("download finished"), host.events);
    }

    @Test
    public void cancelCancelsTheTask() throws Exception {
        show(8);
        FilesBrowserTest.findButton((ViewGroup) dialog.getView(), host.getString(android.R.string.cancel)).performClick();
        assertTrue(task.isCancelled());
        assertEquals(Arrays.asList("download cancelled"), host.events);
        idle(150);
        assertNull(host.getSupportFragmentManager().findFragmentByTag(TaskProgressDialog.class.getName()));
    }

    @Test
    public void aSendEndsWhenItsFileShrinks() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final File file = new File(app.getCacheDir(), "lesson.pdf");
        Files.write(file.toPath(), new byte[40000]);
        final List<Integer> actions = new ArrayList<>();
        // the big screen's session; the file is cut short once its send has started
        Object session = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IBinder.class, MiracastController.class}, (p, m, a) -> {
                    if ("send".equals(m.getName()) && actions.add(((MsgFile) a[1]).action)) new FileOutputStream(file).close();
                    return m.getReturnType() == boolean.class ? (Object) true : m.getReturnType() == int.class ? (Object) 0 : null;
                });
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RemoteControlService.class), (IBinder) session);
        AppState.addRemoteStateCallback(c -> { });
        idle(0);
        FileSendTask send = new FileSendTask(file);
        send.start();
        send.join(5000);
        // the tail goes, no completion
        assertEquals(Arrays.asList(1, 3), actions);
    }
}

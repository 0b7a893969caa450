package com.rentevio.ik.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.rentevio.remote.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class FilesBrowserTest {
    private File root;
    private FileViewer viewer;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        File docs = new File(root, "docs");
        docs.mkdirs();
        new File(root, "empty").mkdirs();
        write(new File(docs, "one.txt"), 1);
        write(new File(docs, "two.txt"), 1);
        write(new File(root, "Zeta.pdf"), 10);
        write(new File(root, "alpha.txt"), 2048);
        FavoritesStore.getInstance().clear();
    }

    @After
    public void tearDown() {
        Glide.tearDown();
    }

    private static void write(File f, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }

    /** Runs the main looper and lets the loader threads work until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private void open(boolean forResult) throws Exception {
        Intent it = new Intent().putExtra("local_storage", true);
        viewer = Robolectric.buildActivity(FileViewer.class, it).setup().get();
        if (forResult) {
            shadowOf(viewer).setCallingActivity(new ComponentName("com.example", "Caller"));
        }
        waitForRows("docs", "alpha.txt", "Zeta.pdf");
    }

    private RecyclerView list() {
        View page = viewer.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        return (RecyclerView) (page instanceof RecyclerView ? page : ((ViewGroup) page).getChildAt(0));
    }

    static List<String> texts(RecyclerView rv, int id) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            out.add(((TextView) rv.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private void waitForRows(final String... names) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(list(), R.id.name).equals(Arrays.asList(names));
            }
        });
    }

    private View row(int i) {
        texts(list(), R.id.name);
        return list().getChildAt(i);
    }

    private void back() {
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void listsFoldersFirstWithChildCountsAndFilesWithSizes() throws Exception {
        open(false);
        // the empty folder is left out; names sort without regard to case
        assertEquals(Arrays.asList("2", "2.0 KB", "10 B"), texts(list(), R.id.info));
    }

    @Test
    public void tappingAFolderEntersItAndBackReturns() throws Exception {
        open(false);
        row(0).performClick();
        // a back while the folder loads is ignored
        back();
        waitForRows("one.txt", "two.txt");
        back();
        waitForRows("docs", "alpha.txt", "Zeta.pdf");
        assertFalse(viewer.isFinishing());
        back();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void longPressStartsSelectionAndTapsToggleIt() throws Exception {
        open(false);
        row(1).performLongClick();
        FileBrowserFragment browser = (FileBrowserFragment) viewer.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        assertTrue(browser.isSelectionMode());
        row(2).performClick();
        row(1).performClick();
        assertFalse(((CheckBox) row(1).findViewById(R.id.checkbox)).isChecked());
        // the selection is kept through a reload, by FileItem equality
        browser.reloadCurrent();
        waitForRows("docs", "alpha.txt", "Zeta.pdf");
        assertTrue(((CheckBox) row(2).findViewById(R.id.checkbox)).isChecked());
        assertEquals(1, browser.getSelectedFiles().size());
        assertEquals(Uri.fromFile(new File(root, "Zeta.pdf")), browser.getSelectedFiles().get(0).uri);
        // a long press while selecting makes its item the only one selected
        row(1).performLongClick();
        assertTrue(((CheckBox) row(1).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((CheckBox) row(2).findViewById(R.id.checkbox)).isChecked());
        back();
        assertFalse(browser.isSelectionMode());
        assertEquals(View.GONE, row(2).findViewById(R.id.checkbox).getVisibility());
    }

    @Test
    public void aGridBrowserKeepsItsGridWhenShownAgainAndItsRootWhenRecreated() throws Exception {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        FileBrowserFragment browser = new FileViewer.LocalFileBrowser();
        Bundle args = new Bundle();
        args.putString(FileBrowserFragment.KEY_ROOT_PATH, root.getPath());
        args.putInt(FileBrowserFragment.KEY_COLUMNS, 2);
        browser.setArguments(args);
        FragmentManager fm = host.get().getSupportFragmentManager();
        fm.beginTransaction().add(android.R.id.content, browser, "files").commitNow();
        fm.beginTransaction().remove(browser).commitNow();
        fm.beginTransaction().add(android.R.id.content, browser, "files").commitNow();
        assertTrue(((RecyclerView) ((ViewGroup) browser.getView()).getChildAt(0)).getLayoutManager() instanceof GridLayoutManager);
        // recreated at its root, the browser has no folder above it to go back to
        browser = (FileBrowserFragment) host.recreate().get().getSupportFragmentManager().findFragmentByTag("files");
        assertFalse(browser.onKey(null, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void fileTappedWhenPickingIsReturned() throws Exception {
        open(true);
        row(1).performClick();
        assertTrue(viewer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
        Uri uri = shadowOf(viewer).getResultIntent().getParcelableExtra("uri");
        assertEquals(new File(root, "alpha.txt").getPath(), uri.getPath());
    }

    @Test
    @Config(qualifiers = "w300dp") // too narrow for a whole 144dp column beside the menu
    public void favouritesAreToggledShownAndCleared() throws Exception {
        open(false);
        // folders have no toggle
        assertEquals(View.GONE, row(0).findViewById(R.id.favourite).getVisibility());
        row(1).findViewById(R.id.favourite).performClick();
        row(2).findViewById(R.id.favourite).performClick();
        row(2).findViewById(R.id.favourite).performClick();
        assertTrue(row(1).findViewById(R.id.favourite).isActivated());
        assertFalse(row(2).findViewById(R.id.favourite).isActivated());

        viewer.findViewById(R.id.favorites).performClick();
        assertEquals(Arrays.asList("alpha.txt"), texts(list(), R.id.text));
        // a tapped favourite is opened with a viewer app
        list().getChildAt(0).performClick();
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());

        shadowOf(viewer).clickMenuItem(R.id.action_clear);
        final String tag = com.avast.android.dialogs.fragment.SimpleDialogFragment.class.getName();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = viewer.getSupportFragmentManager().findFragmentByTag(tag);
                return f != null && f.getView() != null;
            }
        });
        Fragment dialog = viewer.getSupportFragmentManager().findFragmentByTag(tag);
        assertEquals(1, FavoritesStore.getInstance().getItems().size());
        findButton((ViewGroup) dialog.getView(), viewer.getString(android.R.string.ok)).performClick();
        assertEquals(0, FavoritesStore.getInstance().getItems().size());
        assertEquals(0, texts(list(), R.id.text).size());
    }

    static Button findButton(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
            if (v instanceof ViewGroup && findButton((ViewGroup) v, text) != null) {
                return findButton((ViewGroup) v, text);
            }
        }
        return null;
    }
}

/*
 * Hosts a teaching screen with a content area that shows local files (images, video or audio,
 * text, PDF), a drawing overlay, a draggable front-camera preview and a screenshot button. Files
 * come from a file browser, or from the camera followed by a crop step. Recording is done by a
 * bound remote service. RecorderConnection receives the service binder and also listens for its
 * started and stopped broadcasts. It writes the shared recording and pause flags, which
 * refreshRecordUi turns into button states. While recording, refreshHandler polls the service for
 * duration and pause state. Binding and receiver registration happen in onCreateView and are
 * undone in onDestroyView, so the two must stay paired.
 */
package com.rentevio.screenrecorder;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.common.launcher.BitmapUtils;
import com.rentevio.common.launcher.FileNameUtils;
import com.rentevio.common.launcher.FileUtils;
import com.rentevio.common.widget.BubblePopup;
import com.rentevio.common.widget.FloatFrameLayout;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.brush.Brush;
import com.rentevio.remote.AppState;
import com.rentevio.remote.BaseFragment;
import com.rentevio.remote.CaptureActivityAnyOrientation;
import com.rentevio.remote.FindServerActivity;
import com.rentevio.remote.MiracastController;
import com.rentevio.ik.filebrowser.FileViewer;
import com.rentevio.smartclass.teacher.Settings;
import com.rentevio.smartclass.teacher.UpgradeHelper;
import com.android.grafika.CameraUtils;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.camera.CameraSettings;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Implements OnClickListener so that onClick can dispatch the toolbar buttons registered in
 * onCreateView.
 */
public class MicroCourseRecordFragment extends BaseFragment implements
        View.OnClickListener {
    /**
     * Serves as both the service connection and the broadcast receiver; created in onCreateView
     * and set to null in onDestroyView after unbinding and unregistering.
     */
    private RecorderConnection conn;
    /**
     * Remote recorder interface, set in RecorderConnection.onServiceConnected and cleared in
     * onServiceDisconnected.
     */
    private RecorderService recorderSvr;
    /**
     * Toolbar button whose activated state mirrors the recording flag; refreshRecordUi updates it
     * even when the popup is closed.
     */
    private View recorderBtn;
    private ViewGroup contentLayer;
    private DrawingView drawingView;
    private CameraPreview cameraPreview;
    private ViewGroup topLayer;
    /**
     * These popup views are assigned in showRecorder and nulled by hidePopup, so refreshRecordUi
     * and refreshHandler skip them while the popup is closed.
     */
    private ImageView recordImg;
    private TextView timeTxt;
    private BubblePopup recPop;
    private TextView pauseBtn;

    /**
     * Overlay that ScreenshotAnimationTarget shows with the saved screenshot and hides again when
     * its animation ends.
     */
    private View screenshotPreview;
    /**
     * Posted with a delay by notifyShown; it rechecks the service and the recording flag when it
     * runs, because either can change during the delay.
     */
    private Runnable notifyShownTask = new Runnable() {
        @Override
        public void run() {
            if (recorderSvr != null && recording) {
                try {
                    recorderSvr.onShow();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };
    /**
     * Polling loop on the main looper. Message 1 reads the elapsed duration and the pause state
     * from the service, and the loop reposts itself every 330 ms while recording is true.
     * refreshRecordUi removes any pending message 1 before it sends a new one.
     */
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (recorderSvr != null) {
                boolean pause = false;
                try {
                    if (timeTxt != null) {
                        timeTxt.setText(FileNameUtils.formatDuration(recorderSvr.getDuration()));
                    }
                    pause = recorderSvr.isPaused();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // When the service reports a pause state that differs from the local flag, the
                // flag is updated and the popup buttons are redrawn to match.
                if (MicroCourseRecordFragment.this.pause != pause) {
                    MicroCourseRecordFragment.this.pause = pause;
                    MicroCourseRecordFragment.this.refreshRecordUi();
                }
            }
            // Polling stops once recording is false; onPause and refreshRecordUi also remove
            // pending messages.
            if (recording) {
                sendEmptyMessageDelayed(msg.what, 330);
            }
        }
    };
    /**
     * Lowercase extensions; contains matches them against the output of getFileExtension to
     * classify files.
     */
    private static final String[] IMAGE_EXTENSIONS = new String[]{"jpg", "png", "bmp", "gif"};
    private static final String[] AUDIO_EXTENSIONS = new String[]{"aac", "m4a", "mp3", "wav", "flac", "amr", "ogg"};
    private static final String[] VIDEO_EXTENSIONS = new String[]{"mp4", "avi", "mkv", "mov", "flv", "mpg", "vob"};
    /**
     * Output location of the camera capture, stored when the camera button is pressed and read
     * when request 502 returns; it is static, so all instances share it.
     */
    private static Uri cropUri = null;
    /**
     * Written by RecorderConnection from broadcasts and service queries; refreshHandler also
     * writes pause.
     */
    private boolean recording;
    private boolean pause;
    /**
     * Item currently shown in the content container; playMedia compares against it by file.
     */
    private MediaItem mediaInstance;

    public MicroCourseRecordFragment() {
    }

    /**
     * Replaces the child fragment tagged content_viewer with a viewer built by
     * MediaItem.createInstance and fades between them. An item whose file equals the current one
     * is ignored, so picking the same file again keeps the existing viewer and its state.
     */
    private void playMedia(MediaItem media) {
        if (!media.equals(mediaInstance)) {
            FragmentManager fragmentMan = this.getChildFragmentManager();
            FragmentTransaction ft = fragmentMan.beginTransaction();
            ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            Fragment fragment = fragmentMan.findFragmentByTag("content_viewer");
            if (fragment != null) {
                ft.remove(fragment);
            }
            ft.add(R.id.contentContainer, media.createInstance(), "content_viewer");
            ft.commit();
            mediaInstance = media;
        }
    }

    /**
     * Dismisses the recorder popup and drops its view references so that later refreshes do not
     * touch a closed popup. It then syncs the toolbar recorder button with the recording flag.
     */
    private void hidePopup() {
        if (recPop != null && recPop.isShowing()) {
            recPop.dismiss();
        }
        recPop = null;
        pauseBtn = null;
        recordImg = null;
        timeTxt = null;
        View rec = getView();
        if (rec != null) {
            rec.findViewById(R.id.recorder).setActivated(recording);
        }
    }

    /**
     * Schedules a single onShow call to the recorder after 500 ms. notifyHidden
     * cancels it if the fragment hides first.
     */
    private void notifyShown() {
        getMainHandler().postDelayed(notifyShownTask, 500);
    }

    /**
     * Cancels a pending show notice first, so a show and hide within 500 ms sends only onHide.
     */
    private void notifyHidden() {
        getMainHandler().removeCallbacks(notifyShownTask);
        // onHide is sent only while recording, matching the condition in notifyShownTask.
        if(recorderSvr != null && recording) {
            try {
                recorderSvr.onHide();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private Fragment getPlayingMedia() {
        return getChildFragmentManager().findFragmentByTag("content_viewer");
    }

    /**
     * Captures contentLayer through its drawing cache and saves it as a JPEG in the Snapshot
     * folder of the app storage directory. The file is then registered with the media scanner and
     * loaded back through Glide into the animated preview. The drawing cache is turned off at the
     * end whether or not saving worked.
     */
    private void screenshot() {
        if (contentLayer != null) {
            contentLayer.setDrawingCacheEnabled(true);
            contentLayer.buildDrawingCache();
            Bitmap bmp = contentLayer.getDrawingCache();
            File shot = null;
            if (bmp != null) {
                File dir = new File(AppState.getStorageDir(), "Snapshot");
                shot = BitmapUtils.saveBitmap(bmp, dir, FileNameUtils.createFileName(null), Bitmap.CompressFormat.JPEG);
            }
            if (shot != null && shot.exists()) {
                FileUtils.scanMediaFile(contentLayer.getContext(), shot);
                // The modification time serves as the Glide cache signature, so a newer file at
                // the same path is not served from an older cached image.
                MediaStoreSignature hint = new MediaStoreSignature("", shot.lastModified(), 0);
                RequestOptions options = new RequestOptions().signature(hint);
                Glide.with(this).load(shot).apply(options).into(new ScreenshotAnimationTarget(screenshotPreview, R.anim.screenshot));
            }
            contentLayer.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Redraws the recorder state after 500 ms and skips the redraw if the fragment is no longer
     * alive by then; used after the popup opens and after session changes.
     */
    private void scheduleRefresh() {
        getMainHandler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        if (isAlive()) {
                            refreshRecordUi();
                        }
                    }
                }, 500);
    }

    /**
     * Syncs the UI from the recording and pause flags. Popup widgets change only while the popup
     * is open, and the record image is disabled when no service is bound. While recording, it
     * shows stop plus pause or resume and restarts polling. Otherwise it resets the timer to zero
     * and turns the second button into playback of the last output.
     */
    private void refreshRecordUi() {
        // Clearing pending polls first means this call starts at most one new message 1.
        refreshHandler.removeMessages(1);
        if (recordImg != null && pauseBtn != null && timeTxt != null) {
            recordImg.setEnabled(recorderSvr != null);
            if (recording) {
                recordImg.setImageResource(R.drawable.btn_record_stop);
                if (pause) {
                    pauseBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_record_resume, 0, 0);
                    pauseBtn.setText(R.string.record_resume);
                } else {
                    pauseBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_record_pause, 0, 0);
                    pauseBtn.setText(R.string.record_pause);
                }
                refreshHandler.sendEmptyMessage(1);
            } else {
                timeTxt.setText(FileNameUtils.formatDuration(0L));
                recordImg.setImageResource(R.drawable.btn_record);
                pauseBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_playback, 0, 0);
                pauseBtn.setText(R.string.playback);
            }
        }
        recorderBtn.setActivated(recording);
    }

    /**
     * Inflates the recorder panel, hides its audio source picker and wires three buttons, then
     * shows the panel as a bubble beside the toolbar button. Record stops a recording, or starts
     * one that captures the on-screen bounds of contentLayer. The second button pauses, resumes or
     * plays back, and selfie toggles the camera preview.
     */
    private void showRecorder(View v) {
        Context context = v.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View content = inflater.inflate(R.layout.view_media_recorder, null);
        content.findViewById(R.id.audioSource).setVisibility(View.GONE);
        timeTxt = (TextView) content.findViewById(R.id.time);
        recordImg = (ImageView) content.findViewById(R.id.record);
        recordImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (recording) {
                        recorderSvr.stopRecording();
                        // The keep-screen-on flag is set on start and cleared on stop here.
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        // The popup is closed before recording starts; the capture rect passed to
                        // the service is the global visible bounds of contentLayer.
                        hidePopup();
                        Rect bound = new Rect();
                        contentLayer.getGlobalVisibleRect(bound);
                        recorderSvr.setCaptureRect(bound);
                        recorderSvr.startRecording();
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        pauseBtn = (TextView) content.findViewById(R.id.pauseAndResume);
        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recording) {
                    try {
                        // Resuming calls startRecording on the paused service, and the popup
                        // closes first, as it does on a fresh start.
                        if (pause) {
                            hidePopup();
                            recorderSvr.startRecording();
                        } else {
                            recorderSvr.pauseRecording();
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    try {
                        // When not recording, this button opens the last output reported by the
                        // service, if there is one, in an external video viewer.
                        Uri res = recorderSvr.getOutputUri();
                        if (res != null) {
                            Context app = v.getContext().getApplicationContext();
                            Intent it = new Intent(Intent.ACTION_VIEW);
                            it.addCategory(Intent.CATEGORY_DEFAULT);

                            if (Build.VERSION.SDK_INT > 23) {
                                File mediaFile = new File(res.getPath());
                                Uri contentUri = FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", mediaFile);
                                it.setDataAndType(contentUri, "video/mp4");
                                it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            } else {
                                it.setDataAndType(res, "video/mp4");
                            }
                            startActivity(it);
                            hidePopup();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        View selfieBtn = content.findViewById(R.id.selfie);
        // The selfie button starts activated when the camera preview is already visible.
        selfieBtn.setActivated(cameraPreview.getVisibility() == View.VISIBLE);
        selfieBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isActivated()) {
                    v.setActivated(false);
                    cameraPreview.setVisibility(View.GONE);
                } else {
                    v.setActivated(true);
                    cameraPreview.setVisibility(View.VISIBLE);
                }
            }
        });
        recPop = new BubblePopup(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recPop.setBackgroundResource(R.drawable.bg_recorder);
        recPop.setSide(BubblePopup.Side.RIGHT);
        recPop.show(v, Gravity.TOP | Gravity.END, v.getWidth() - recPop.getWidth(), v.getTop());
        // A deferred refresh fills in the button states after the popup is shown.
        scheduleRefresh();
    }

    /**
     * Resumes the camera preview and sends a delayed show notice, but only while attached to an
     * activity.
     */
    @Override
    public void onResume() {
        super.onResume();
        cameraPreview.resume();
        if (getActivity() != null) {
            notifyShown();
        }
    }

    /**
     * Mirrors onResume: sends a hide notice, pauses the camera preview and stops UI polling.
     */
    @Override
    public void onPause() {
        super.onPause();
        notifyHidden();
        cameraPreview.pause();
        refreshHandler.removeMessages(1);
    }

    /**
     * Wires the toolbar clicks, optional branding and the recorder button's extra top padding. It
     * binds the service, registers the receiver, sets up the front camera preview and clamps the
     * floating view, and sets a red marker brush.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_micro_course_record, container, false);
        contentLayer = (ViewGroup) rootView.findViewById(R.id.contentLayer);
        topLayer = (ViewGroup) rootView.findViewById(R.id.topLayer);
        screenshotPreview = rootView.findViewById(R.id.screenshotPreview);
        rootView.findViewById(R.id.brush).setOnClickListener(this);
        rootView.findViewById(R.id.resources).setOnClickListener(this);
        rootView.findViewById(R.id.camera).setOnClickListener(this);
        rootView.findViewById(R.id.screenshot).setOnClickListener(this);
        rootView.findViewById(R.id.connect).setOnClickListener(this);
        rootView.findViewById(R.id.settings).setOnClickListener(this);
        View findServer = rootView.findViewById(R.id.findServer);
        findServer.setOnClickListener(this);
        findServer.setActivated(true);

        // Branding text is applied only when a string resource with that name exists, which means
        // an id above zero.
        int brandRes = FileNameUtils.getResourceId(getContext(), "copyright_bdwmzz",
                "string");
        if (brandRes > 0) {
            TextView brand = (TextView) rootView.findViewById(R.id.copyright);
            brand.setText(brandRes);
        }

        brandRes = FileNameUtils.getResourceId(getContext(),
                "",
                "mipmap");
        if (brandRes > 0) {
            ImageView brand = (ImageView) rootView.findViewById(R.id.poster);
            brand.setImageResource(brandRes);
        }
        recorderBtn = rootView.findViewById(R.id.recorder);
        recorderBtn.setOnClickListener(this);
        // Adds 16 dp to both the height and the top padding, so the content area keeps its size
        // and moves down; at density 2 that is 32 px.
        int padding = Math.round(16 * getDensity());
        ViewGroup.LayoutParams lp = recorderBtn.getLayoutParams();
        lp.height += padding;
        recorderBtn.setLayoutParams(lp);
        recorderBtn.setPadding(
                recorderBtn.getPaddingLeft(),
                recorderBtn.getPaddingTop() + padding,
                recorderBtn.getPaddingRight(),
                recorderBtn.getPaddingBottom());
        // conn must exist before registerReceiver and bindService, which both take it.
        conn = new RecorderConnection(this);

        Context context = inflater.getContext();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ScreenRecorderService.ACTION_STARTED);
        intentFilter.addAction(ScreenRecorderService.ACTION_STOPPED);

        // Receives the service's started and stopped broadcasts; onDestroyView unregisters this
        // receiver.
        context.registerReceiver(this.conn, intentFilter);
        Intent it = new Intent("com.rentevio.screenrecorder.ScreenRecorderService");
        // bindService rejects implicit service intents from API 21, so the action intent is
        // limited to this app's package; BIND_AUTO_CREATE creates the service if it is not
        // running.
        it.setPackage(context.getApplicationContext().getPackageName());
        context.bindService(it, this.conn, Context.BIND_AUTO_CREATE);

        cameraPreview = (CameraPreview) rootView.findViewById(R.id.cameraPreview);
        cameraPreview.setUseTextureView(true);
        cameraPreview.setClickable(true);
        CameraSettings camSettings = cameraPreview.getCameraSettings();
        // Requests the front camera when one exists; otherwise the library's default camera stays
        // selected.
        if (CameraUtils.hasFrontCamera()) {
            camSettings.setRequestedCameraId(CameraUtils.getFrontCameraId());
        }
        ((FloatFrameLayout) rootView.findViewById(R.id.floatingView)).setOnUpdateViewPositionListener(
                new FloatFrameLayout.OnUpdateViewPositionListener() {
                    @Override
                    public void onUpdateViewPosition(View v, int x, int y) {
                        // Clamps the dragged view inside topLayer: with width 1000 and a view 200
                        // wide, x 900 becomes 800 and x -20 becomes 0; y works the same way with
                        // heights.
                        v.setX(Math.min(Math.max(0, x), topLayer.getWidth() - v.getWidth()));
                        v.setY(Math.min(Math.max(0, y), topLayer.getHeight() - v.getHeight()));
                    }
                });
        drawingView = (DrawingView) rootView.findViewById(R.id.drawingView);
        drawingView.setMarkeMode(true);
        Brush brush = drawingView.getBrush();
        brush.setColor(Color.RED);
        // Brush width is 5 dp in pixels, and the edited brush is set back on the view.
        brush.setWidth(5 * getDensity());
        drawingView.setBrush(brush);
        return rootView;
    }

    /**
     * Handles four request codes. 501 is a file chosen in FileViewer, and 502 is a camera capture
     * that goes on to cropping. Crop.REQUEST_CROP shows the cropped image, and 503 is settings,
     * which may ask for an upgrade check.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 501) {
            if (resultCode == Activity.RESULT_OK) {
                // The chosen file arrives in the uri extra, and its path is used as a local file
                // path.
                Uri uri = data.getParcelableExtra("uri");
                Log.d("file", uri.toString());
                final File file = new File(uri.getPath());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String filename = file.getName();
                        // The type codes match the cases in MediaItem.createInstance. Because
                        // getFileExtension lowercases, Photo.JPG gives jpg and type 1. A name with
                        // no dot stays at 0 and ends up as UnsupportedFragment.
                        String ext = getFileExtension(filename);
                        int type = 0; // UNKNOWN;
                        switch (ext) {
                            case "txt": {
                                type = 4; // text;
                                break;
                            }
                            case "pdf": {
                                type = 5; // PDF;
                                break;
                            }
                            case "ppt": {
                                type = 6; // PPT;
                                break;
                            }
                            default: {
                                if (contains(IMAGE_EXTENSIONS, ext)) {
                                    type = 1; // IMAGE;
                                } else if (contains(VIDEO_EXTENSIONS, ext)) {
                                    type = 2; // VIDEO;
                                } else if (contains(AUDIO_EXTENSIONS, ext)) {
                                    type = 3; // AUDIO;
                                }
                            }
                        }
                        MediaItem media = new MediaItem(file, type);
                        playMedia(media);
                    }
                });
            }
        } else if (requestCode == 502) {
            // Uses the static cropUri saved when the camera button was pressed. The capture is
            // scanned and then cropped into the Crop folder under storage, keeping the same last
            // path segment.
            if (resultCode == Activity.RESULT_OK && cropUri != null) {
                FileUtils.scanMediaUri(AppState.getApp(), cropUri);
                File storage = new File(AppState.getStorageDir(), "Crop");
                // Continues only if the Crop folder exists or could be created.
                if (storage.isDirectory() || storage.mkdirs()) {
                    File dest = new File(storage, cropUri.getLastPathSegment());
                    Crop.of(cropUri, Uri.fromFile(dest)).start(getActivity(), this);
                }
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            if (resultCode == Activity.RESULT_OK) {
                // This local cropUri hides the static field; it is the crop output taken from the
                // result intent.
                Uri cropUri = data.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                if (cropUri != null) {
                    final File cropFile = new File(cropUri.getPath());
                    FileUtils.scanMediaFile(AppState.getApp(), cropFile);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The cropped file is shown as an image, type 1, so the viewer also
                            // lists the other images in its folder.
                            playMedia(new MediaItem(cropFile, 1));
                        }
                    });
                }
            } else if (resultCode == Crop.RESULT_ERROR) {
                Log.e("Crop photo", data.toString());
            }
        } else if (requestCode == 503 && data != null) {
            // Runs the upgrade check on the UI thread, and only while an activity is attached.
            if (data.getBooleanExtra("request_upgrade", false)) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            UpgradeHelper.checkUpgrade(getActivity());
                        }
                    }
                });
            }
        }

    }

    /**
     * Refreshes the recorder UI shortly after the remote session changes.
     */
    @Override
    protected void onSessionChanged(MiracastController conn) {
        super.onSessionChanged(conn);
        scheduleRefresh();
    }

    /**
     * When visible, it sends a show notice and resumes video playback; when hidden, it sends a
     * hide notice and pauses it. Only VideoPlayerFragment viewers are affected, and audio files
     * use that viewer too.
     */
    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            notifyShown();
            Fragment play = getPlayingMedia();
            if (play != null && play instanceof VideoPlayerFragment) {
                ((VideoPlayerFragment) play).startPlayback();
            }
        } else {
            notifyHidden();
            Fragment play = getPlayingMedia();
            if (play != null && play instanceof VideoPlayerFragment) {
                ((VideoPlayerFragment) play).pausePlayback();
            }
        }
    }

    /**
     * Closes the popup, then unbinds and unregisters conn before the view is destroyed;
     * contentLayer is used only for its context. Clearing conn leaves onCreateView to build a new
     * one for the next view.
     */
    @Override
    public void onDestroyView() {
        hidePopup();
        Context context = contentLayer.getContext();
        context.unbindService(this.conn);
        context.unregisterReceiver(this.conn);
        this.conn = null;
        super.onDestroyView();
    }

    /**
     * findServer, connect and any unlisted id share the default branch and open
     * FindServerActivity.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.findServer:
            case R.id.connect:
            default: {
                startActivity(new Intent(v.getContext(), FindServerActivity.class));
                break;
            }
            case R.id.brush: {
                // Turning the brush off hides the overlay and clears its strokes, so turning it
                // back on starts blank.
                if (v.isActivated()) {
                    v.setActivated(false);
                    drawingView.setVisibility(View.GONE);
                    drawingView.clear();
                } else {
                    v.setActivated(true);
                    drawingView.setVisibility(View.VISIBLE);
                }

                break;
            }
            case R.id.resources: {
                Intent it = new Intent(getActivity(), FileViewer.class);
                it.putExtra("local_storage", true);
                startActivityForResult(it, 501);
                break;
            }
            case R.id.recorder: {
                showRecorder(v);
                break;
            }
            case R.id.screenshot: {
                screenshot();
                break;
            }
            case R.id.camera: {
                // Saves the capture output URI for the 502 result.
                cropUri = CaptureActivityAnyOrientation.captureImage(this, 502);
                break;
            }
            case R.id.settings: {
                startActivityForResult(new Intent(getActivity(), Settings.class), 503);
                break;
            }
        }
    }

    /**
     * Linear exact-match search, so s must already be lowercase to match these arrays.
     */
    private static boolean contains(String[] arr, String s) {
        boolean ret = false;
        for (String a : arr) {
            if (a.equals(s)) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the text after the last dot, lowercased: a.B.PnG gives png. A null name or a name
     * without a dot gives an empty string, and so does a trailing dot.
     */
    private static String getFileExtension(String filename) {
        String ext = null;
        if (null != filename) {
            int i = filename.lastIndexOf('.');
            if (i != -1) {
                ext = filename.substring(i + 1).toLowerCase();
            }
        }
        if (null == ext) {
            ext = "";
        }
        return ext;
    }


    /**
     * One object acts as both ServiceConnection and BroadcastReceiver. It holds the fragment
     * through a SoftReference and drops events once that reference is cleared. The flags are
     * updated even when the fragment is not alive, but the UI is refreshed only while it is alive.
     */
    private static class RecorderConnection extends BroadcastReceiver implements ServiceConnection {
        private SoftReference<MicroCourseRecordFragment> fragmentRef;

        public RecorderConnection(MicroCourseRecordFragment fragment) {
            fragmentRef = new SoftReference<>(fragment);
        }

        private MicroCourseRecordFragment getFragment() {
            return fragmentRef.get();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            MicroCourseRecordFragment fragment = getFragment();
            if (fragment != null) {
                String action = intent.getAction();
                if (ScreenRecorderService.ACTION_STARTED.equals(action)) {
                    fragment.recording = true;
                    fragment.pause = false;
                } else if (ScreenRecorderService.ACTION_STOPPED.equals(action)) {
                    fragment.recording = false;
                    fragment.pause = false;
                }
                if (fragment.isAlive()) {
                    fragment.refreshRecordUi();
                }
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MicroCourseRecordFragment fragment = getFragment();
            if (fragment != null) {
                // The initial flags are read from the service, so a recording that is already
                // running shows as such when the view is created.
                fragment.recorderSvr = RecorderService.Stub.asInterface(service);
                try {
                    fragment.recording = fragment.recorderSvr.isRecording();
                    fragment.pause = fragment.recorderSvr.isPaused();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                if (fragment.isAlive()) {
                    fragment.refreshRecordUi();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is cleared; the recording and pause flags keep their last values.
            MicroCourseRecordFragment fragment = getFragment();
            if (fragment != null) {
                fragment.recorderSvr = null;
            }
        }
    }

    /**
     * Pairs a file with a type code. Equality and ordering use the file only, so the same file
     * with a different type counts as equal in playMedia.
     */
    private static class MediaItem implements Comparable<MediaItem> {
        public File file;
        public int type;

        MediaItem(File f, int t) {
            file = f;
            type = t;
        }

        /**
         * Builds the viewer fragment for the type code; the file is passed as a file URI in
         * data_uri for video, audio, text and PDF.
         */
        Fragment createInstance() {
            Fragment ret;
            switch (type) {
                case 1: {
                    PhotoViewerFragment viewer = new PhotoViewerFragment();
                    File[] files = file.getParentFile().listFiles();
                    if (files != null && files.length > 0) {
                        List<File> imageFiles = new ArrayList<>();
                        for (File f : files) {
                            String ext = getFileExtension(f.getName());
                            if (contains(IMAGE_EXTENSIONS, ext)) {
                                imageFiles.add(f);
                            }
                        }
                        if (imageFiles.size() > 0) {
                            Collections.sort(imageFiles, new Comparator<File>() {
                                @Override
                                public int compare(File o1, File o2) {
                                    // Returns a negative number when o1 is newer, so newer files
                                    // come first; only the sign matters, not the value 1000.
                                    return o1.lastModified() > o2.lastModified() ? -1000 : o1.lastModified() < o2.lastModified() ? 1000 : 0;
                                }
                            });

                            String[] urls = new String[imageFiles.size()];
                            for (int k = 0; k < urls.length; ++k) {
                                urls[k] = "file://" + imageFiles.get(k).getAbsolutePath();
                            }
                            Bundle args = new Bundle();
                            args.putStringArray("urls", urls);
                            args.putInt("index", imageFiles.indexOf(file));
                            viewer.setArguments(args);
                        }
                    }
                    ret = viewer;
                    break;
                }
                // Video and audio both use VideoPlayerFragment.
                case 2:
                case 3: {
                    Bundle args = new Bundle();
                    args.putParcelable("data_uri", Uri.fromFile(file));
                    VideoPlayerFragment viewer = new VideoPlayerFragment();
                    ret = viewer;
                    viewer.setArguments(args);
                    break;
                }
                case 4:// text:
                    Bundle args = new Bundle();
                    args.putParcelable("data_uri", Uri.fromFile(file));
                    TextFileViewerFragment viewer = new TextFileViewerFragment();
                    ret = viewer;
                    viewer.setArguments(args);
                    break;
                case 5: // PDF:
                    Bundle pdfArgs = new Bundle();
                    pdfArgs.putParcelable("data_uri", Uri.fromFile(file));
                    PdfViewerFragment pdfViewer = new PdfViewerFragment();
                    ret = pdfViewer;
                    pdfViewer.setArguments(pdfArgs);
                    break;
                // PPT and unknown types both get UnsupportedFragment.
                case 6: // PPT:
                default:
                    ret = new UnsupportedFragment();
                    break;
            }
            return ret;
        }

        @Override
        public int compareTo(MediaItem another) {
            return this.file.compareTo(another.file);
        }

        @Override
        public boolean equals(Object o) {
            boolean ret = false;
            if (o == null) {
                ret = false;
            } else if (o instanceof MediaItem) {
                MediaItem other = (MediaItem) o;
                ret = this.file.equals(other.file);
            } else {
                ret = super.equals(o);
            }
            return ret;
        }
    }

    /**
     * Glide target that puts the loaded screenshot into the preview's image child and shows the
     * preview. It then plays the given animation and hides the preview when the animation ends.
     */
    private static class ScreenshotAnimationTarget extends SimpleTarget<Drawable> implements Animation.AnimationListener {
        private View targetView;
        private ImageView photoView;
        private int animResId;

        /**
         * targetView must contain an ImageView with id image, which is looked up once here.
         */
        ScreenshotAnimationTarget(View targetView, int animResId) {
            this.targetView = targetView;
            this.photoView = (ImageView) targetView.findViewById(R.id.image);
            this.animResId = animResId;
        }

        @Override
        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
            photoView.setImageDrawable(resource);
            targetView.setVisibility(View.VISIBLE);
            Context context = targetView.getContext();
            Animation anim = AnimationUtils.loadAnimation(context, animResId);
            anim.setAnimationListener(this);
            targetView.startAnimation(anim);
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Hides the preview after each run, so the next screenshot again starts from a hidden
            // preview.
            targetView.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

}

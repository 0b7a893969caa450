/*
 * Keeps the app's process-wide static state and its link to the remote-control service. init has
 * to run first: it stores the Application in a soft reference, the default preferences, a
 * main-thread Handler, the system-uid flag, the storage name and library flag, then creates the
 * temp folder and, on Android O and later, a notification channel. Callers get the controller
 * through addRemoteStateCallback, which answers at once when one is bound or else binds
 * RemoteControlService, whose connection keeps the binder and calls the stored callback.
 */
package com.rentevio.remote;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.rentevio.common.launcher.FileUtils;
import com.rentevio.ik.msg.MsgStudyoAutoLogin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.List;

public final class AppState {
    private static SoftReference<Application> appRef;
    private static SharedPreferences prefs;
    private static Handler handler;
    /**
     * Boxed, so isSystemUid throws a NullPointerException if it is called before init sets this
     * field.
     */
    private static Boolean systemUid;
    private static String storageName;
    private static boolean libraryMode;
    /**
     * Stays null below Android O, or when no NotificationManager is found.
     */
    private static String channelId; //通知ID

    public static int port = 37372;
    public static int discoveryPort = 37373;
    public static boolean castAt720p = false;

    public static MsgStudyoAutoLogin autoLogin = null;
    public static int state = 0;

    public static Application getApp() {
        return appRef.get();
    }

    /**
     * 初始化
     */
    public static void init(Application app, String localStorageName, boolean isLibrary) {
        // System
        appRef = new SoftReference<>(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        handler = new Handler(Looper.getMainLooper());
        String nameForUid = app.getPackageManager()
                .getNameForUid(android.os.Process.myUid());
        // Processes that share a uid are named by their shared user id, so the prefix test spots
        // the system user; a null name counts as not system.
        systemUid = nameForUid != null && nameForUid.startsWith("android.uid.system");
        // App
        storageName = localStorageName;
        libraryMode = isLibrary;

        // Must follow the storageName assignment, since getStorageDir builds its path from it.
        ensureTempDir();

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApplicationInfo info = app.getApplicationInfo();
            NotificationChannel notificationChannel = new NotificationChannel(info.packageName,//通道ID，自定义
                    info.loadLabel(app.getPackageManager()), //通道名字
                    NotificationManager.IMPORTANCE_HIGH); //通道重要程度
            notificationChannel.enableLights(false);//是否开启闪光灯
            notificationChannel.setShowBadge(true);//是否显示通知图案
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);//是否允许锁屏通知
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(notificationChannel);
                channelId = notificationChannel.getId();
            }
        }
    }

    private static final RemoteServiceConnection remoteConnection = new RemoteServiceConnection();

    /**
     * Only one callback is kept, so a later call replaces an earlier one; a callback answered
     * right away stays stored and fires again on any reconnect.
     */
    public static void addRemoteStateCallback(RemoteStateCallback callback) {
        remoteConnection.connectedCallback = callback;
        MiracastController control = getRemoteControl();
        if (control != null) callback.onRemoteReady(control);
        else bindRemoteService();
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static boolean isSystemUid() {
        return systemUid;
    }

    public static boolean isLibraryMode() {
        return libraryMode;
    }

    /**
     * Unmounted external storage gives the internal files dir with no storageName folder; API 24
     * and up gives Documents/storageName; older versions give the external root plus storageName.
     */
    public static File getStorageDir() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return getApp().getFilesDir();
        else if (Build.VERSION.SDK_INT > 23) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), storageName);
        } else {
            return new File(Environment.getExternalStorageDirectory(), storageName);
        }
    }

    /**
     * The touchFileInDirs step runs only when the Document folder already exists or was just made.
     */
    public static void ensureTempDir() {
        Application app = getApp();
        File dataDir = getStorageDir();

        File tempDir = new File(dataDir, "Document");
        if (tempDir.exists() || tempDir.mkdirs()) {
            String backName = ".temp.pdf";
            FileUtils.touchFileInDirs(app, dataDir, backName);
        }
    }

    public static String getChannelId() {
        return channelId;
    }

    /**
     * Returns the first signer of this app's own package, or null if the package is not among the
     * installed packages.
     */
    public static String getSignature() {
        Context context = getApp();

        List<PackageInfo> packageList = context.getPackageManager().getInstalledPackages(PackageManager.GET_SIGNATURES);
        final String targetPackage = context.getApplicationContext().getPackageName();
        for (PackageInfo info : packageList) {
            if (info.packageName.equals(targetPackage))
                return info.signatures[0].toCharsString();
        }
        return null;
    }

    /**
     * The suffix is matched against the hex of String.hashCode of the signature, e.g. a hash of
     * 255 gives "ff"; if fewer than seven bytes are read the String constructor throws, the
     * exception is caught and targetSignature stays null.
     */
    public static boolean checkSignature() {
        String targetSignature = null;
        InputStream ins = null;
        try {
            byte[] buffer = new byte[64];
            ins = getApp().getResources().openRawResource(AppResources.Raw.spspps);
            int len = ins.read(buffer);
            // The last 7 bytes hold the expected signature hash suffix
            targetSignature = new String(buffer, len - 7, 7);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (ins != null)
                try {
                    ins.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        String sign = getSignature();
        if (sign != null)
            sign = Integer.toHexString(sign.hashCode());

        // && binds tighter than ||, so the system uid passes alone; otherwise both strings must be
        // non-null and the hex hash must end with the suffix.
        return isSystemUid() || !(sign == null || targetSignature == null) && sign.endsWith(targetSignature);

    }

    public static com.evtavia.tcp.MessageChannel getRemoteClient() {
        return remoteConnection.remoteControl;
    }

    public static MiracastController getRemoteControl() {
        return remoteConnection.remoteControl;
    }

    /**
     * Binding is asynchronous, so the controller appears only when onServiceConnected runs; calls
     * made before that bind again with the same connection.
     */
    static void bindRemoteService() {
        if (getRemoteControl() == null) {
            Application app = getApp();
            app.bindService(new Intent(app, RemoteControlService.class),
                    remoteConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public interface RemoteStateCallback {
        void onRemoteReady(MiracastController control);
    }

    private static class RemoteServiceConnection implements ServiceConnection {
        private MiracastController remoteControl;
        private RemoteStateCallback connectedCallback;

        private RemoteStateCallback readyCallback;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(getClass().getSimpleName(), "大屏控制服务已连接！");
            // The binder is cast directly, so the service must return a MiracastController from
            // onBind; a cross-process proxy would fail the cast.
            remoteControl = (MiracastController) service;

            if (readyCallback != null) {
                readyCallback.onRemoteReady(remoteControl);
            }
            if (connectedCallback != null) {
                connectedCallback.onRemoteReady(remoteControl);
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(getClass().getSimpleName(), "大屏控制服务异常断开！");
            Toast.makeText(AppState.getApp(), AppResources.Strings.remote_service_disconnected, Toast.LENGTH_SHORT).show();
            // With the reference cleared, the next addRemoteStateCallback binds the service again.
            remoteControl = null;
        }
    }
}

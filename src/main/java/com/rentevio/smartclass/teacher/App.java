/*
 * Sets up shared AppState when the process starts and offers static access to the app instance,
 * storage directory, handler and preferences that AppState holds. A device id is read once from a
 * file, cached in a static field and regenerated and saved when the file holds no valid UUID. A
 * single static ServiceConnection binds StudentService and keeps the bound TeacherButtonListener
 * for getRemoteService. A ClassroomHelper is started and stopped on request, but only when the
 * process is not running as the system uid.
 */
package com.rentevio.smartclass.teacher;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.common.launcher.FileNameUtils;
import com.rentevio.common.launcher.FileUtils;
import com.rentevio.common.launcher.LogHelper;
import com.rentevio.remote.AppState;
import com.rentevio.remote.MiracastController;
import com.rentevio.reg.Reg;
import com.rentevio.smartclass.teacher.files.FileOpener;

import java.io.File;
import java.util.UUID;

public class App extends Application {

    /**
     * Cached device id shared by every caller in the process; null until getDeviceUuid first
     * resolves it.
     */
    private static String deviceId;
    /**
     * One connection instance is passed to every bindService call, so the bound interface lives in
     * this object whatever context asked for the bind.
     */
    private static final RemoteServiceConnection serviceConnection = new RemoteServiceConnection();
    private ClassroomHelper helper;

    public static App getInstance() {
        return (App) AppState.getApp();
    }

    public static File getDataDirectory() {
        return AppState.getStorageDir();
    }

    public static Handler getHandler() {
        return AppState.getHandler();
    }

    public static SharedPreferences getPreferences() {
        return AppState.getPrefs();
    }

    public static boolean isEnabled() {
        return AppState.isSystemUid();
    }

    public static String getDeviceUuid() {
        if (deviceId == null) {
            final String uuid = FileUtils.readTextFile(FileOpener.uuidFile);
            try {
                // Parsing and re-printing accepts only a well-formed UUID and returns it in
                // canonical lower-case form, so "ABC…" in the file comes back as "abc…".
                deviceId = UUID.fromString(uuid).toString();
            } catch (Exception e) {
                e.printStackTrace();
                deviceId = UUID.randomUUID().toString();
                FileUtils.writeBytes(FileOpener.uuidFile, deviceId.getBytes());
            }
        }
        return deviceId;
    }

    /**
     * Does nothing until getDeviceUuid has resolved an id at least once.
     */
    public static void saveDeviceId() {
        if (deviceId != null) {
            FileUtils.writeBytes(FileOpener.uuidFile, deviceId.getBytes());
        }
    }

    public static TeacherButtonListener getRemoteService() {
        return serviceConnection.remoteService;
    }

    /**
     * Returns true only when already bound; false means a bind was just requested and the
     * interface arrives later through onServiceConnected, so getRemoteService stays null until
     * then.
     */
    public static boolean bindRemoteService() {
        boolean connected = true;
        if (getRemoteService() == null) {
            connected = false;
            Context context = getInstance();
            Intent service = new Intent(context, StudentService.class);
            // BIND_AUTO_CREATE creates StudentService if it is not running yet.
            context.bindService(service, serviceConnection, BIND_AUTO_CREATE);
        }
        return connected;
    }

    /**
     * 启动课堂助手
     */
    void startHelper() {
        if (!AppState.isSystemUid()) {
            // The null check keeps a second call from starting another helper while one is
            // running.
            if (helper == null) {
                helper = new ClassroomHelper();
                helper.start(this);
            }
        }
    }

    /**
     * 停止课堂助手
     */
    void stopHelper() {
        if (helper != null) {
            helper.stop(this);
            // Cleared so that a later startHelper builds and starts a fresh helper.
            helper = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Reg.setProductModel("M3000");
        // AppState is initialised before the ports and flags below are assigned, and before
        // getDataDirectory reads its storage directory for the log folder.
        AppState.init(this, "EasyClass", true);
        AppState.port = 37372;
        AppState.discoveryPort = 37373;
        // Only devices whose Build.MODEL equals this string cast at 720p.
        if ("G13C".equals(Build.MODEL)) AppState.castAt720p = true;
        if ("".length() > 0) {
            AppState.state = FileNameUtils.getResourceId(this, "", "string");
        }
        final LogHelper logHelper = LogHelper.getInstance();
        logHelper.init(this);
        logHelper.setLogDir(new File(getDataDirectory(), "Logs"));
    }

    private static class RemoteServiceConnection implements ServiceConnection {

        private TeacherButtonListener remoteService;

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast succeeds only when StudentService returns an object that itself implements
            // TeacherButtonListener, as with an in-process binder.
            this.remoteService = (TeacherButtonListener) service;

            // 检查是否有连接
            final MiracastController remoteControl = AppState.getRemoteControl();
            // If the cast controller is already ready and knows a server address, the newly bound
            // service is told to connect right away instead of waiting for the next address.
            if (remoteControl != null && remoteControl.isReady()) {
                final String address = remoteControl.getServerAddress();
                if (address != null) {
                    remoteService.connectServer(address);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference makes the next bindRemoteService call bind again.
            this.remoteService = null;
            Toast.makeText(App.getInstance(), R.string.remote_service_disconnected, Toast.LENGTH_SHORT).show();
        }
    }
}

package com.rentevio.smartclass.teacher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.rentevio.remote.MiracastController;
import com.rentevio.remote.RemoteControlService;
import com.rentevio.remote.ScreenListener;

/**
 * 课堂助手: binds the class service and follows the big-screen session. Whenever the session
 * attaches, the class service is told to connect to the class server on the big screen's host.
 */
class ClassroomHelper implements ServiceConnection, ScreenListener {
    private MiracastController remoteControl;

    void start(Context context) {
        App.bindRemoteService();
        context.bindService(new Intent(context, RemoteControlService.class), this, Context.BIND_AUTO_CREATE);
    }

    void stop(Context context) {
        if (remoteControl != null) {
            remoteControl.setEventListener(null);
            remoteControl = null;
        }
        context.unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        remoteControl = (MiracastController) service;
        // Reports onAttach at once when the session is already attached.
        remoteControl.setEventListener(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        remoteControl = null;
    }

    @Override
    public void onAttach(MiracastController controller) {
        TeacherButtonListener service = App.getRemoteService();
        String address = controller.getServerAddress();
        if (service != null && address != null) {
            service.connectServer(address);
        }
    }

    @Override
    public void onDetach(MiracastController controller) {
    }

    @Override
    public void onSizeChanged(MiracastController controller, int width, int height) {
    }
}

/*
 * Runs the teacher's background connection to the classroom server and holds the class state that
 * other code reads through the binder. connectServer starts a ServerConnectionTask thread, which
 * builds a TcpClient, waits until it connects, attaches it to StudentControlBinder and sends a
 * teacher registration. Once a MsgHDSessionInfo arrives, the binder becomes ready, sends the
 * teacher profile and starts the class. While the class runs, roster messages update the shared
 * student list and notify StudentListListeners, modules run, a foreground notification shows, and
 * a periodic monitor locks the screen. Connect failures and disconnects with a nonzero reason
 * schedule a new server lookup three seconds later; stop() or a shutdown broadcast ends
 * reconnecting for good.
 */
package com.rentevio.smartclass.teacher;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.android.grafika.CameraLiveActivity;
import com.rentevio.bdwmzz.teacher.R;
import com.rentevio.common.launcher.FileUtils;
import com.rentevio.common.launcher.LauncherUtils;
import com.rentevio.remote.AppState;
import com.rentevio.remote.CaptureActivityAnyOrientation;
import com.rentevio.remote.FindServerActivity;
import com.rentevio.remote.MiracastController;
import com.rentevio.remote.SettingsActivity;
import com.rentevio.ik.filebrowser.FileViewer;
import com.rentevio.smartclass.msg.MsgClearStudentRoster;
import com.rentevio.smartclass.msg.MsgHDRegisterInfo;
import com.rentevio.smartclass.msg.MsgHDSessionInfo;
import com.rentevio.smartclass.msg.MsgHDTeacherInfo;
import com.rentevio.smartclass.msg.MsgRemoveStudent;
import com.rentevio.smartclass.msg.MsgStudentRoster;
import com.rentevio.smartclass.msg.MsgUpdateStudentInfo;
import com.rentevio.smartclass.teacher.album.ImagePicker;
import com.rentevio.smartclass.teacher.files.TeacherProfile;
import com.rentevio.smartclass.teacher.module.QuizModule;
import com.rentevio.smartclass.teacher.module.RemoteButtonController;
import com.rentevio.smartclass.teacher.module.RemoteButtonController.RemoteButton;
import com.rentevio.smartclass.teacher.module.TeacherModule;
import com.evtavia.tcp.MessageChannel;
import com.evtavia.tcp.MessageService;
import com.evtavia.tcp.TcpClient;
import com.evtavia.tcp.TcpClientCallback;
import com.rentevio.msg.Message2;
import com.soundcloud.android.crop.CropImageActivity;
import com.soundcloud.android.crop.ImageProcActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class StudentService extends MessageService {
    /**
     * Computed once per class load by truncating nanoTime to an int, so every startForeground call
     * in the process reuses one id and replaces the same notification rather than adding another.
     */
    private static final int notificationId = (int) System.nanoTime();

    /**
     * Called only from startClass and undone by hideForegroundNotification in stopClass, so the
     * notification lasts exactly as long as classActive is true.
     */
    private void showForegroundNotification() {
        Context context = getApplicationContext();

        // A launcher intent aimed at MainActivity with SINGLE_TOP, so tapping the notification
        // brings back the existing main screen instead of stacking a new one on top.
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setComponent(new ComponentName(App.getInstance().getPackageName(), MainActivity.class.getName()));
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        final String tickerText = getString(R.string.teacher_notification);

        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(getString(getApplicationInfo().labelRes))
                .setContentText(tickerText)
                .setTicker(tickerText)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis());
        // From Android 8 on, a notification without a channel is not shown, so the app-wide
        // channel id is attached there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(AppState.getChannelId());
        }
        Notification notification = builder.build();
        // Assigning replaces whatever flags build() set, leaving the notification ongoing and not
        // removable by the user's clear-all.
        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
        startForeground(notificationId, notification);
    }

    private void hideForegroundNotification() {
        // Passing true also removes the notification that showForegroundNotification posted.
        stopForeground(true);
    }

    @Override
    protected ServiceBinder createBinder(Context context) {
        // Supplies the binder that holds all connection, roster, module and button logic below.
        return new StudentControlBinder(context);
    }

    @Override
    public void onCreate() {
        Log.d(getClass().getSimpleName(), "学生端控制服务已连接！");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getClass().getSimpleName(), "学生端控制服务断开！");
    }

    /**
     * One connection attempt to one host on its own thread; the binder keeps at most one in
     * connectTask and replaces it when the host changes.
     */
    private static class ServerConnectionTask implements Runnable {
        /**
         * started makes start() one-shot, and stopped is the flag that run() polls to give up.
         */
        private AtomicBoolean started = new AtomicBoolean(false);
        private AtomicBoolean stopped = new AtomicBoolean(false);

        private StudentControlBinder binder;
        private String host;
        private int port;

        private Thread thread;
        private TcpClient client;

        ServerConnectionTask(StudentControlBinder binder, String host, int port) {
            this.binder = binder;
            this.host = host;
            this.port = port;
        }

        /**
         * started is checked and then set in two steps, so start() is meant to be called from one
         * thread; a second call after the first does nothing.
         */
        void start() {
            if (!started.get()) {
                started.set(true);
                thread = new Thread(this);
                thread.start();
            }
        }

        /**
         * Does nothing unless start() ran. Setting stopped inside the lock pairs with the locked
         * blocks in run(), so the client is either never handed over or is visible here to be
         * stopped.
         */
        void stop() {
            if (started.get()) {
                synchronized (this) {
                    stopped.set(true);
                    if (this.client != null) {
                        this.client.stop();
                        // Clearing receiver and callback stops the old client from feeding
                        // messages or connection events into the binder after this task is gone.
                        this.client.setReceiver(null);
                        this.client.setCallback(null);
                        this.client = null;
                    }
                }
                // Blocks until run() returns, which happens soon because the wait loop checks
                // stopped every 5 ms.
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                thread = null;

                // Unhooks the client from the binder and drops the binder reference once the
                // thread has ended, so run() can no longer reach it.
                binder.detach();
                binder = null;
            }
        }

        @Override
        public void run() {
            // The client is handed over under the lock unless stop() came first; one that stop()
            // stopped while it was starting is stopped again after start().
            final TcpClient client = new TcpClient(this.host, this.port);
            client.setReceiver(binder);
            client.setCallback(binder);
            synchronized (this) {
                if (stopped.get()) return;
                this.client = client;
            }
            client.start();
            synchronized (this) {
                if (stopped.get()) client.stop();
            }

            // Polls every 5 ms with no time limit; only a completed connection or stop() ends the
            // loop.
            while (!stopped.get()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (client.isConnected()) {
                    break;
                }
            }

            // Skipped when stop() won the race, so a stopped task never attaches a client or
            // registers. Registration carries the device UUID as a teacher; the binder only
            // becomes ready in the MsgHDSessionInfo branch of onUnhandled.
            if (!stopped.get()) {
                // 把连接添加到绑定器，并请求会话验证
                binder.attach(client);

                MsgHDRegisterInfo msg = new MsgHDRegisterInfo();
                msg.userType = MsgHDRegisterInfo.USER_TYPE_TEACHER;
                msg.uniqueId = App.getDeviceUuid();
                binder.send(null, msg);
            }
        }
    }

    /**
     * Receives server messages and TcpClient connection events, and carries out the teacher's
     * remote-button presses.
     */
    private class StudentControlBinder extends ServiceBinder implements TcpClientCallback, TeacherButtonListener {
        /**
         * Changed only in the posted message handlers, stopClass and stop; listeners are handed
         * this live list, not a copy.
         */
        private final List<Student> students = new ArrayList<>();
        private final List<StudentListListener> studentListeners;
        private final List<TeacherModule> modules;

        private final BroadcastReceiver shutdownReceiver;
        private final RemoteButtonController buttonController;

        private final QuizModule quizModule;

        private final ScreenLocker screenLocker;
        /**
         * True from the MsgHDSessionInfo handler until releaseResources, and reported by
         * isReady().
         */
        private boolean ready;
        /**
         * Once set, by stop() or the shutdown receiver, it is never cleared, and connectServer
         * refuses every later connection.
         */
        private boolean destroyed;
        private SessionListener sessionListener;

        private ServerConnectionTask connectTask;
        /**
         * Created lazily in sendTeacherInfo and cleared by onDisconnected for any reason other
         * than 1, so a reason-1 disconnect resumes the same session.
         */
        private String courseSession;
        /**
         * Makes startClass and stopClass run only on a real change, and while it is true the
         * delayed serverLookup does not reconnect.
         */
        private boolean classActive;
        private MsgHDSessionInfo sessionInfo;

        /**
         * Modules are added before the listener loop so both get registered. Each change in button
         * state makes the screen locker recompute its state.
         */
        StudentControlBinder(Context context) {
            super(context);
            screenLocker = new ScreenLocker(context);
            studentListeners = new ArrayList<>(4);
            modules = new ArrayList<>(8);

            // 答题模块
            modules.add(quizModule = new QuizModule());
            // 按钮模块
            modules.add(buttonController = new RemoteButtonController(new RemoteButtonController.Callback() {
                @Override
                public void onButtonStateChanged() {
                    screenLocker.refreshStates();
                }
            }));

            // Registers every module through ServiceBinder.addListener, in list order: quiz first,
            // then buttons.
            for (TeacherModule module : modules) {
                this.addListener(module);
            }

            // On shutdown or reboot, the binder marks itself destroyed before stopping the task,
            // so no retry that is already scheduled can open a new connection. The receiver is
            // unregistered in stop(context).
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SHUTDOWN);
            filter.addAction(Intent.ACTION_REBOOT);
            shutdownReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // 设备关闭时，完全禁用
                    destroyed = true;
                    stopConnectTask();
                }
            };
            StudentService.this.registerReceiver(shutdownReceiver, filter);
        }

        /**
         * 切换按钮的开关状态
         */
        private void toggleButton(RemoteButton button) {
            // Flips the button to its other state and passes this binder to the controller for
            // either call.
            if (buttonController.isActive(button)) {
                buttonController.deactivate(this, button);
            } else {
                buttonController.activate(this, button);
            }
        }

        /**
         * 搜索及连接服务器的Runnable
         */
        private final Runnable serverLookup = new Runnable() {
            // Reconnects only when no class is running and the remote control reports a non-empty
            // address; for example, after a failed connect with classActive false and an address
            // set, connectServer runs again for that address.
            @Override
            public void run() {
                String serverAddress = null;
                MiracastController remoteControl = AppState.getRemoteControl();
                if (remoteControl != null) {
                    serverAddress = remoteControl.getServerAddress();
                }
                boolean reConnect = !classActive && !TextUtils.isEmpty(serverAddress);
                if (reConnect) {
                    connectServer(serverAddress);
                }
            }
        };

        /**
         * 再次搜索及连接服务器
         */
        private void startServerLookup(final boolean removeDelay) {
            // stopConnectTask joins the connection thread, so it runs on a new thread rather than
            // blocking the caller, which may be that very thread.
            new Thread() {
                @Override
                public void run() {
                    stopConnectTask();
                    // When true, any pending lookup is cancelled and a single one is posted 3000
                    // ms out, so repeated failures collapse into one retry. When false, as from
                    // onInitFailed, the task is only stopped.
                    if (removeDelay) {
                        AppState.getHandler().removeCallbacks(serverLookup);
                        AppState.getHandler().postDelayed(serverLookup, 3000);
                    }
                }
            }.start();
        }

        /**
         * 查找学生
         *
         * @param id 学生ID
         * @return 如果找到了，返回Student对象；否则，返回null
         */
        private Student findStudent(String id) {
            // Linear scan that returns the first student whose id equals the given one.
            for (Student student : students) {
                if (student.getId().equals(id)) {
                    return student;
                }
            }
            return null;
        }

        /**
         * Reuses courseSession across reconnects; only when it is null does a new random UUID
         * start a new session.
         */
        private void sendTeacherInfo() {
            MsgHDTeacherInfo teacherInfo = new MsgHDTeacherInfo();
            TeacherProfile profile = TeacherProfile.getInstance();
            String session = courseSession;
            if (session == null) {
                session = UUID.randomUUID().toString();
                courseSession = session;
                Log.i(getClass().getSimpleName(), "开始上课...");
            }
            teacherInfo.courseSession = session;
            teacherInfo.schoolId = profile.getSchoolId();
            teacherInfo.schoolName = profile.getSchoolName();
            teacherInfo.classId = profile.getClassId();
            teacherInfo.className = profile.getClassName();
            teacherInfo.teacherId = profile.getTeacherId();
            teacherInfo.name = profile.getName();
            teacherInfo.avatar = profile.getAvatar();

            if (teacherInfo.avatar != null && teacherInfo.avatar.startsWith("file://")) {
                Uri uri = Uri.parse(teacherInfo.avatar);
                File file = new File(uri.getPath());
                teacherInfo.setData(FileUtils.readBytes(file));
                teacherInfo.avatar = null;
            }
            this.send(null, teacherInfo);
        }

        /**
         * 开始上课。
         */
        private void startClass() {
            // Modules get the application context rather than the binder's. The foreground monitor
            // starts its own 1500 ms loop on the handler.
            if (!classActive) {
                classActive = true;
                Context context = StudentService.this.getApplicationContext();
                for (TeacherModule module : modules) {
                    module.start(context);
                }
                showForegroundNotification();
                getHandler().post(foregroundMonitor);
            }
        }

        /**
         * 停止上课。
         */
        private void stopClass() {
            // Order matters: the roster and session are dropped, then the modules stop, then
            // releaseResources stops the monitor and unlocks the screen, and only then does the
            // notification go.
            if (classActive) {
                classActive = false;
                sessionInfo = null;
                students.clear();
                Context context = StudentService.this.getApplicationContext();
                for (TeacherModule module : modules) {
                    module.stop(context);
                }
                releaseResources();
                hideForegroundNotification();
            }
        }

        /**
         * 清除必要状态，释放非必要的资源
         */
        private void releaseResources() {
            // Removing foregroundMonitor before unlocking stops a monitor tick that is already
            // queued from locking the screen again.
            getHandler().removeCallbacks(foregroundMonitor);
            screenLocker.unlock();
            ready = false;
            if (sessionListener != null) {
                sessionListener.onSessionChanged();
            }
        }

        @Override
        protected void onAttached() {
            super.onAttached();
        }

        /**
         * Losing the attached client always ends the running class.
         */
        @Override
        protected void onDetached() {
            super.onDetached();
            stopClass();
        }

        /**
         * Stops the task without scheduling a retry, unlike onConnectFailed and onDisconnected.
         */
        @Override
        public void onInitFailed() {
            startServerLookup(false);
        }

        /**
         * Synchronized with connectServer, so replacing and stopping a task never interleave.
         */
        @Override
        public synchronized void stopConnectTask() {
            if (connectTask != null) {
                connectTask.stop();
                connectTask = null;
            }
        }

        /**
         * Setting destroyed first keeps a retry that is already scheduled from starting a new task
         * while teardown runs.
         */
        @Override
        public void stop(Context context) {
            destroyed = true;
            // The class stops while its modules are still listed, so each module's stop() runs.
            stopClass();

            // The lists are cleared after stopClass, so listeners and modules stay reachable
            // during its callbacks.
            students.clear();
            studentListeners.clear();
            modules.clear();

            stopConnectTask();
            StudentService.this.unregisterReceiver(shutdownReceiver);

            super.stop(context);
        }

        /**
         * Each branch casts the message into a final local and defers its work with channel.post.
         * Messages of any other type go to the ServiceBinder default.
         */
        @Override
        protected void onUnhandled(MessageChannel channel, String id, final Message2 msg) {
            if (msg instanceof MsgHDSessionInfo) {
                ///////////////////////////////////////////////////////////////////////////
                // 验证教师端连接成功
                ///////////////////////////////////////////////////////////////////////////
                Log.d("StudentControlBinder", "验证用户通过");
                final MsgHDSessionInfo info = (MsgHDSessionInfo) msg;
                channel.post(new Runnable() {
                    @Override
                    public void run() {
                        // Marks the session valid, then sends the teacher profile before starting
                        // the class and its modules.
                        App.saveDeviceId();
                        sessionInfo = info;
                        ready = true;
                        sendTeacherInfo();
                        startClass();
                    }
                });
            } else if (msg instanceof MsgStudentRoster) {
                ///////////////////////////////////////////////////////////////////////////
                // 一次性接收全部学生信息
                ///////////////////////////////////////////////////////////////////////////
                final MsgStudentRoster message = (MsgStudentRoster) msg;
                channel.post(new Runnable() {
                    @Override
                    public void run() {
                        // A null roster is ignored with no listener call. Entries are appended to
                        // the current list, so an id already present is not merged and shows up
                        // twice.
                        if (message.students != null) {
                            for (MsgStudentRoster.Student student : message.students) {
                                Student s = new Student(student.id, student.name);
                                s.online = student.online;
                                if (student.photo != null) {
                                    s.setPhoto(student.photo);
                                }
                                students.add(s);
                            }
                            Log.i(StudentService.class.getSimpleName(), "加载学生数据");
                            for (StudentListListener listener : studentListeners) {
                                listener.onStudentsUpdated(StudentControlBinder.this, students);
                            }
                        }
                    }
                });
            } else if (msg instanceof MsgClearStudentRoster) {
                // Listeners receive the now-empty list.
                channel.post(new Runnable() {
                    @Override
                    public void run() {
                        students.clear();
                        Log.i(StudentService.class.getSimpleName(), "清空学生数据");
                        for (StudentListListener listener : studentListeners) {
                            listener.onStudentsUpdated(StudentControlBinder.this, students);
                        }
                    }
                });
            } else if (msg instanceof MsgUpdateStudentInfo) {
                ///////////////////////////////////////////////////////////////////////////
                // 实时更新每个学生信息
                ///////////////////////////////////////////////////////////////////////////
                final MsgUpdateStudentInfo message = (MsgUpdateStudentInfo) msg;
                // There are three outcomes. A known student whose online flag changed triggers
                // online or offline. A known student with the same flag triggers info-updated. An
                // unknown id is added and always announced as online, even when message.online is
                // false. A null name or photo leaves the stored value unchanged.
                channel.post(new Runnable() {
                    @Override
                    public void run() {
                        Student student = findStudent(message.id);
                        if (student != null) {
                            if (message.name != null) {
                                student.setName(message.name);
                            }

                            if (message.photo != null) {
                                student.setPhoto(message.photo);
                            }

                            // Example: stored online=false and message online=true, so the flag is
                            // set and each listener gets onStudentOnline; if both were true,
                            // listeners get onStudentInfoUpdated instead.
                            if (student.online != message.online) {
                                student.online = message.online;
                                if (student.online) {
                                    Log.i(StudentService.class.getSimpleName(), message.name + "上线");
                                    for (StudentListListener listener : studentListeners) {
                                        listener.onStudentOnline(StudentControlBinder.this, student);
                                    }
                                } else {
                                    Log.i(StudentService.class.getSimpleName(), message.name + "下线");
                                    for (StudentListListener listener : studentListeners) {
                                        listener.onStudentOffline(StudentControlBinder.this, student);
                                    }
                                }
                            } else {
                                Log.i(StudentService.class.getSimpleName(), message.id + "更新信息");
                                for (StudentListListener listener : studentListeners) {
                                    listener.onStudentInfoUpdated(StudentControlBinder.this, student);
                                }
                            }
                        } else {
                            student = new Student(message.id, message.name);
                            student.online = message.online;
                            if (message.photo != null) {
                                student.setPhoto(message.photo);
                            }
                            students.add(student);
                            Log.i(StudentService.class.getSimpleName(), message.name + "上线");
                            for (StudentListListener listener : studentListeners) {
                                listener.onStudentOnline(StudentControlBinder.this, student);
                            }
                        }
                    }
                });
            } else if (msg instanceof MsgRemoveStudent) {
                // An unknown id is ignored; a removal sends listeners the whole updated list.
                final MsgRemoveStudent removeMsg = (MsgRemoveStudent) msg;
                channel.post(new Runnable() {
                    @Override
                    public void run() {
                        Student foundStudent = findStudent(removeMsg.id);
                        if (foundStudent != null) {
                            students.remove(foundStudent);
                            Log.i(StudentService.class.getSimpleName(), "删除学生" + foundStudent.getName());
                            for (StudentListListener listener : studentListeners) {
                                listener.onStudentsUpdated(StudentControlBinder.this, students);
                            }
                        }
                    }
                });
            } else {
                super.onUnhandled(channel, id, msg);
            }
        }

        @Override
        public void setSessionListener(SessionListener listener) {
            sessionListener = listener;
        }

        @Override
        public void addStudentListListener(StudentListListener listener) {
            // A new listener first receives the current roster and is then added; one already
            // present, judged by equals, gets neither.
            if (!studentListeners.contains(listener)) {
                listener.onStudentsUpdated(this, students);
                this.studentListeners.add(listener);
            }
        }

        /**
         * 连接服务器
         */
        @Override
        public synchronized void connectServer(String host) {
            // Calling again with the same host while a task exists does nothing; a different host
            // stops the old task, joining its thread, and starts a new one on the fixed port
            // 39128.
            if (!destroyed && (connectTask == null || !connectTask.host.equals(host))) {
                if (connectTask != null) {
                    connectTask.stop();
                    connectTask = null;
                }
                connectTask = new ServerConnectionTask(this, host, 39128);
                connectTask.start();
            }
        }

        @Override
        public void onDisconnected(String id, int reason) {
            ///////////////////////////////////////////////////////////////////////////
            // 连接断开回调
            ///////////////////////////////////////////////////////////////////////////
            Log.d(getClass().getSimpleName(), "onClientDisconnected()");

            // The two checks are independent. Reason 0 clears the session with no retry, reason 1
            // keeps the session and retries, and any other reason clears it and retries.
            if (reason != 1) {
                courseSession = null;
                Log.i(getClass().getSimpleName(), "结束上课.");
            }

            if (reason != 0) {
                startServerLookup(true);
            }
        }

        @Override
        public void removeStudentListListener(StudentListListener listener) {
            this.studentListeners.remove(listener);
        }

        @Override
        public boolean isReady() {
            return this.ready;
        }

        /**
         * Camera and gallery presses both start a quiz through the quiz module, differing only in
         * the image source.
         */
        @Override
        public void onCameraPressed() {
            quizModule.startQuiz(this, QAActivity.QASource.Camera);
        }

        @Override
        public void onConnected(String id) {
            ///////////////////////////////////////////////////////////////////////////
            // 连接上服务器后的回调
            ///////////////////////////////////////////////////////////////////////////
            Log.d(getClass().getSimpleName(), "onClientConnected()");
        }

        @Override
        public void onGalleryPressed() {
            quizModule.startQuiz(this, QAActivity.QASource.Gallery);
        }

        /**
         * Retries through startServerLookup(true): the failed task is stopped and the lookup runs
         * again 3000 ms later.
         */
        @Override
        public void onConnectFailed(String id) {
            ///////////////////////////////////////////////////////////////////////////
            // 连接服务器失败回调
            ///////////////////////////////////////////////////////////////////////////
            startServerLookup(true);
        }

        /**
         * Each press toggles one remote button; the matching is...Active methods below report that
         * button's current state from the controller.
         */
        @Override
        public void onTestPressed() {
            toggleButton(RemoteButton.ButtonTest);
        }

        @Override
        public void onRacePressed() {
            toggleButton(RemoteButton.ButtonRace);
        }

        @Override
        public void onRandomPressed() {
            toggleButton(RemoteButton.ButtonRandom);
        }

        @Override
        public void onDesktopLivePressed() {
            toggleButton(RemoteButton.ButtonDesktopLive);
        }

        @Override
        public void onLockPressed() {
            toggleButton(RemoteButton.ButtonLock);
        }

        @Override
        public boolean isTestActive() {
            return buttonController.isActive(RemoteButton.ButtonTest);
        }

        @Override
        public boolean isRaceActive() {
            return buttonController.isActive(RemoteButton.ButtonRace);
        }

        @Override
        public boolean isRandomActive() {
            return buttonController.isActive(RemoteButton.ButtonRandom);
        }

        @Override
        public boolean isLockActive() {
            return buttonController.isActive(RemoteButton.ButtonLock);
        }

        @Override
        public boolean isDesktopLiveActive() {
            return buttonController.isActive(RemoteButton.ButtonDesktopLive);
        }

        /**
         * Runs every 1500 ms while a class is active. With the app in the background it always
         * locks. In the foreground it locks only when the top activity is outside the allow list,
         * and that includes this app's own screens not listed, such as MainActivity.
         */
        private final Runnable foregroundMonitor = new Runnable() {
            private List<String> allowedActivities;

            @Override
            public void run() {
                boolean lockScreen = false;
                if (LauncherUtils.isAppInForeground(getContext())) {
                    // 检查前台正在运行的界面是否允许
                    ActivityManager am = (ActivityManager) StudentService.this.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        // Since Android 5, getRunningTasks returns only the caller's own tasks. If
                        // the manager is missing or the list is not exactly one task, lockScreen
                        // stays false and the screen is unlocked.
                        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                        if (tasks != null && tasks.size() == 1) {
                            ActivityManager.RunningTaskInfo task = tasks.get(0);
                            // The allow list is built on the first foreground check and kept for
                            // the life of this runnable.
                            if (allowedActivities == null) {
                                allowedActivities = new ArrayList<>(12);
                                allowedActivities.add(FileViewer.class.getName());
                                allowedActivities.add(SettingsActivity.class.getName());
                                allowedActivities.add(FindServerActivity.class.getName());
                                allowedActivities.add(CameraLiveActivity.class.getName());
                                allowedActivities.add(CaptureActivityAnyOrientation.class.getName());
                                allowedActivities.add(ReviewActivity.class.getName());
                                allowedActivities.add(ImagePicker.class.getName());
                                allowedActivities.add(ImageProcActivity.class.getName());
                                allowedActivities.add(CropImageActivity.class.getName());
                            }
                            // 判断这个界面是否允许
                            lockScreen = !allowedActivities.contains(task.topActivity.getClassName());
                        }
                    }
                    if (lockScreen) {
                        screenLocker.lock();
                    } else {
                        screenLocker.unlock();
                    }
                } else {
                    screenLocker.lock();
                }

                // Reposts itself every time; only the removeCallbacks in releaseResources ends the
                // loop.
                getHandler().postDelayed(this, 1500);
            }
        };
    }
}

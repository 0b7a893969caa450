/*
 * Connects to a presentation server over TCP, forwards this device's screen, microphone and system
 * audio to it as messages, and mirrors the server's tool, recording, playback and slide state to
 * local listeners. createBinder yields a ServiceSession; connectTo builds a ServerConnection whose
 * worker thread waits for the server's info message before handing the TcpClient to the session
 * through attach. onAttached and onDetached, guarded by the started flag, set up and tear down the
 * connected period: web server, notification, floating toolbar and receivers. Server messages not
 * handled elsewhere reach onUnhandled, which posts each state change to the session's handler.
 * ScreenForwarder, AudioForwarder and AudioPlayForwarder push captured data out through the
 * session's send.
 */
package com.rentevio.remote;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.rentevio.common.launcher.LauncherState;
import com.rentevio.common.launcher.LauncherUtils;
import com.rentevio.ik.discovery.FileRecorder;
import com.rentevio.ik.discovery.LiveStreamHandler;
import com.rentevio.ik.filebrowser.FileViewer;
import com.rentevio.ik.filebrowser.TaskManager;
import com.rentevio.ik.msg.MsgAudioPlayData;
import com.rentevio.ik.msg.MsgAudioPlayStart;
import com.rentevio.ik.msg.MsgAudioPlayStop;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgBrushState;
import com.rentevio.ik.msg.MsgClientInfo;
import com.rentevio.ik.msg.MsgCommon;
import com.rentevio.ik.msg.MsgConfigChanged;
import com.rentevio.ik.msg.MsgDrawingBoard;
import com.rentevio.ik.msg.MsgDrawingBoardState;
import com.rentevio.ik.msg.MsgEditText;
import com.rentevio.ik.msg.MsgForceStopAllMedia;
import com.rentevio.ik.msg.MsgGlass;
import com.rentevio.ik.msg.MsgGlassState;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.rentevio.ik.msg.MsgMediaPlay;
import com.rentevio.ik.msg.MsgMediaPlayInfo;
import com.rentevio.ik.msg.MsgMediaPlayState;
import com.rentevio.ik.msg.MsgMediaPlayer;
import com.rentevio.ik.msg.MsgMediaRecord;
import com.rentevio.ik.msg.MsgMediaRecordState;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.ik.msg.MsgPCCamera;
import com.rentevio.ik.msg.MsgPPT;
import com.rentevio.ik.msg.MsgPhotos;
import com.rentevio.ik.msg.MsgServerInfo;
import com.rentevio.ik.msg.MsgSpot;
import com.rentevio.ik.msg.MsgSpotState;
import com.rentevio.ik.msg.MsgVoiceData;
import com.rentevio.ik.msg.MsgVolume;
import com.rentevio.ik.web.WebServer;
import com.rentevio.media.AudioPlayer;
import com.rentevio.media.AudioRecorder;
import com.rentevio.media.ScreenCapture;
import com.evtavia.tcp.MessageChannel;
import com.evtavia.tcp.MessageReceiver;
import com.evtavia.tcp.MessageService;
import com.evtavia.tcp.NetUtils;
import com.evtavia.tcp.TcpClient;
import com.evtavia.tcp.TcpClientCallback;
import com.rentevio.msg.Message2;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MessageService subclass whose shown override only supplies a ServiceSession as the binder.
 */
public class RemoteControlService extends MessageService {

	@Override
	protected ServiceBinder createBinder(Context context) {
		return new ServiceSession(context);
	}

	/**
	 * Holds all state for one client session and serves as both the TCP callback and the
	 * controller API used by the UI. Tool, recording and playback flags change only when the
	 * server reports a state message or on detach; the toggle and control methods only send
	 * requests and wait for the server's answer.
	 */
	private class ServiceSession extends ServiceBinder implements TcpClientCallback, MiracastController {
		// 最后登录的连接信息
		private ServerConnection serverConnection;
		// 屏幕广播
		private ScreenForwarder screenForwarder;
		/**
		 * Whether casting is offered from the notification; set by setEnabled, checked on screen
		 * on and by buildNotification.
		 */
		private boolean routeAvailable;
		// 浮动工具条
		private final FloatingToolbar toolbar;
		// 为1时连接后自动投屏
		private int startMode;
		// 屏幕关闭/打开广播接收器
		private final BroadcastReceiver screenStateReceiver;
		// 通知栏按钮广播接收器
		private BroadcastReceiver actionReceiver;
		// 记录屏幕关闭前是否正在投屏
		private boolean wasProjectingOnScreenOff;
		// 开始投屏时是否返回桌面
		private boolean goHomeOnCast;
		// 声音广播
		private AudioForwarder micRecorder;
		/**
		 * Microphone forwarder in player mode, created by startMicPlayback and dropped by
		 * stopMicPlayback or detach.
		 */
		private AudioForwarder playerAudioRecorder;
		// 连接失败时是否提示
		private boolean reportConnectFailure;
		/**
		 * Kept after a cast ends so the next startProjection can reuse it without asking the user
		 * again; cleared when the system stops it.
		 */
		private MediaProjection mediaProjection;
		// 录制功能是否启用了声音
		private boolean voiceEnabled;
		// 是否正在录制中
		private boolean recording;
		// 录制是否暂停了
		private boolean recordingPaused;
		// 录制的时间
		private long recordedMillis;
		// 开始录制的时间戳
		private long recordStartTime;
		// 打开了画笔
		private boolean brushActive;
		// 媒体播放器是否正在播放中
		private boolean mediaPlaying;
		// 媒体播放器是否处于暂停状态
		private boolean mediaPaused;
		// 媒体播放位置
		private long mediaPosition;
		// 媒体播放的时长
		private long mediaDuration;
		// 媒体是否可以拖动快进
		private boolean mediaCanSeek;
		// 媒体是否可以暂停
		private boolean mediaCanPause;
		/**
		 * Set only by server state messages and cleared on detach; counts toward isLocked, as do
		 * the two flags below.
		 */
		private boolean spotActive;
		private boolean glassActive;
		private boolean drawingBoardActive;
		// 唤醒锁
		private PowerManager.WakeLock wakeLock;
		// 通知ID
		private final int notificationId;
		// 打开应用的Action名字
		private final String homeAction;
		// 切换投屏状态的Action名字
		private final String toggleAction;
		/**
		 * Told onReady on both connect and disconnect transitions, so it must read isLocked to
		 * tell which happened.
		 */
		private ReadyListener connectListener;
		// 状态跟踪器
		private final LiveStreamHandler stateTracker;
		/**
		 * Set by connect, cleared by disconnect or detach; one of the inputs to isLocked.
		 */
		private boolean remoteControlActive;
		// 状态监听器
		private LogListener stateListener;
		// 生命周期监听器
		private RemoteStateListener lifecycleListener;
		/**
		 * Gets the same attach and detach calls as lifecycleListener, but is not notified when
		 * set.
		 */
		private RemoteStateListener secondLifecycleListener;
		// 录制状态监听器
		private RecordListener recordingCallback;
		// 投影打开监听器
		private ProjectionListener projectionListener;
		// 播放器监听器
		private PlaybackListener mediaPlayerListener;
		private GlassListener glassListener;
		// 屏幕配置监听器
		private ScreenListener screenListener;
		private SpotListener spotListener;
		private DrawingBoardListener drawingBoardListener;
		/**
		 * Called after a server force-stop message has stopped casting and media playback.
		 */
		private ForceStopListener forceStopListener;
		// 画笔状态监听
		private BrushListener brushListener;
		// ppt页面监听
		private SlideListener slideListener;
		// ppt路径监听
		private PptListener pptListener;
		// ppt数据
		private String[] pptUrls;
		/**
		 * One-based slide number; zero after clearPpt.
		 */
		private int pptSlideIndex;
		// Streams a local file to the big screen when it cannot reach the web server
		private FileRecorder fileStreamer;
		// 系统音频数据广播
		private AudioPlayForwarder systemAudioForwarder;
		// 画笔颜色
		private int brushColor;
		// 画笔大小
		private int brushSize;
		/**
		 * Set by stop(Context) and by shutdown or reboot; once set, connectTo returns at once and
		 * no code shown clears it.
		 */
		private boolean destroyed;
		/**
		 * 开始状态
		 */
		private boolean started;
		// 网页服务器
		private WebServer webServer;

		/**
		 * Runs once per session: restores the saved brush settings, registers the screen and
		 * shutdown receiver for the whole session lifetime, and derives the notification id and
		 * action names from the package name.
		 */
		ServiceSession(Context context) {
			super(context);
			this.stateTracker = new LiveStreamHandler();
			// Casting goes to the launcher home by default only in library mode; stopProjection
			// restores this default after each cast.
			this.goHomeOnCast = AppState.isLibraryMode();
			// 从持久存储中恢复画笔的颜色和大小
			this.brushColor = AppState.getPrefs().getInt("brush_color", Color.RED);
			this.brushSize = AppState.getPrefs().getInt("brush_size", 5);
			// 注册广播监听器
			final IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SHUTDOWN);
			filter.addAction(Intent.ACTION_REBOOT);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_SCREEN_ON);
			// Screen off ends casting but remembers whether it was active, and screen on resumes
			// it only if the route is still enabled. Shutdown and reboot mark the session
			// destroyed so connectTo() can no longer connect.
			this.screenStateReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();
					if (Intent.ACTION_SCREEN_OFF.equals(action)) {
						wasProjectingOnScreenOff = isCasting();
						stopProjectionAndRefresh();
					} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
						if (wasProjectingOnScreenOff && routeAvailable) {
							startProjection();
						}
						wasProjectingOnScreenOff = false;
					} else {
						destroyed = true;
						reset();
					}
				}
			};
			// Stays registered until stop(Context) unregisters it, across any number of attach and
			// detach cycles.
			registerReceiver(this.screenStateReceiver, filter);
			final String packageName = RemoteControlService.this.getApplicationContext().getPackageName();
			// One fixed id so every notify replaces the single foreground notification instead of
			// adding another.
			this.notificationId = packageName.hashCode();
			// Both action names carry the package name, so the receiver registered in onAttached
			// only matches this app's notification broadcasts.
			this.homeAction = packageName + ":action.app.home";
			this.toggleAction = packageName + ":action.toggle.media.route";
			this.routeAvailable = true;
			// 创建浮动按钮
			this.toolbar = new FloatingToolbar();
			// Besides this listener registration, send() also passes every outgoing message to
			// stateTracker; removed again in stop(Context).
			addListener(stateTracker);
		}

		/**
		 * Runs setup only on the first attach of a started period. Brush color and size are sent
		 * first so the server matches the stored preferences, then listeners are told, casting
		 * starts if startMode is 1, and the foreground notification is posted last.
		 */
		@Override
		protected void onAttached() {
			super.onAttached();
			if (!this.started) {
				this.started = true;
				this.stateTracker.startTracking();
				this.applyBrushColor();
				this.applyBrushSize();
				// 启动网页主机
				startWebServer();
				// 生命周期提醒
				if (this.lifecycleListener != null) {
					this.lifecycleListener.onAttach(this);
				}
				if (this.secondLifecycleListener != null) {
					this.secondLifecycleListener.onAttach(this);
				}
				// 配置信息提醒
				if (this.screenListener != null) {
					this.screenListener.onAttach(this);
					final int width = getWidth();
					final int height = getHeight();
					// Size is reported only when the server info carried positive dimensions;
					// otherwise the listener waits for a config message.
					if (width > 0 && height > 0) {
						this.screenListener.onSizeChanged(this, width, height);
					}
				}
				if (this.startMode == 1) startProjection();
				// 显示浮动工具条
				try {
					this.toolbar.show();
				} catch (Exception ex) {
					Log.e(getClass().getSimpleName(), "没有权限");
					ex.printStackTrace();
				}
				// 监听通知栏按钮
				final IntentFilter filter = new IntentFilter();
				filter.addAction(this.homeAction);
				filter.addAction(this.toggleAction);
				actionReceiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						final String action = intent.getAction();
						// A toggle from the notification clears goHomeOnCast, so starting a cast
						// this way does not jump to the launcher home.
						if (toggleAction.equals(action)) {
							if (isCasting()) {
								stopProjectionAndRefresh();
							} else {
								goHomeOnCast = false;
								startProjection();
							}
							// 通知Launcher
							LauncherState.notifyRouteChanged(getApplicationContext());
						} else if (homeAction.equals(action)) {
							// 跳转主界面
							final PackageManager pm = getPackageManager();
							// When the package has no launch intent nothing happens.
							final Intent launch = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
							if (launch != null) {
								// NEW_TASK is needed because the activity is started from a
								// receiver context rather than an activity.
								launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								context.startActivity(launch);
							}
						}
					}
				};
				registerReceiver(actionReceiver, filter);
				// 发送启动前缓存的消息
				if (AppState.autoLogin != null) {
					send(null, AppState.autoLogin);
					AppState.autoLogin = null;
				}
				startForeground(notificationId, buildNotification());
			}
		}

		/**
		 * Undoes onAttached once per started period: resets flags, stops local streams and
		 * recordings, runs the closed handler of each tool so listeners see them closed without a
		 * server message, stops casting, re-enables the route and drops the foreground
		 * notification.
		 */
		@Override
		protected void onDetached() {
			super.onDetached();
			if (this.started) {
				this.started = false;
				this.startMode = 0;
				this.reportConnectFailure = false;
				this.remoteControlActive = false;
				// 状态跟踪器
				this.stateTracker.reset();
				// 停止WebServer服务器
				stopWebServer();
				// 停止推流
				stopPlayerAudio();
				stopRecorder();
				stopMediaPlayer();
				onBrushClosed();
				onSpotClosed();
				onGlassClosed();
				onDrawingBoardClosed();
				// 清除PPT信息
				clearPpt();
				// 关闭投影和通知
				stopProjectionAndRefresh();
				// Re-enabling here means the next session starts with the cast route offered
				// again.
				setEnabled(true);
				// 停止监听通知栏按钮
				unregisterReceiver(actionReceiver);
				// 配置信息提醒
				if (this.screenListener != null) {
					this.screenListener.onDetach(this);
				}
				if (this.lifecycleListener != null) {
					this.lifecycleListener.onDetach(this);
				}
				if (this.secondLifecycleListener != null) {
					this.secondLifecycleListener.onDetach(this);
				}
				// 隐藏浮动按钮
				this.toolbar.hide();
				// 取消通知
				stopForeground(true);
			}
		}

		/**
		 * Marks the session destroyed before dropping the connection, so a concurrent connectTo()
		 * cannot start a new one.
		 */
		@Override
		public void stop(Context context) {
			// Sets destroyed before reset() so a concurrent connectTo() returns instead of
			// creating a new connection.
			this.destroyed = true;
			reset();
			// The receiver and wake lock live for the whole session, so they are released only
			// here and not in onDetached.
			removeListener(stateTracker);
			unregisterReceiver(this.screenStateReceiver);
			releaseWakeLock();
			stopForeground(true);
			super.stop(context);
		}

		/**
		 * A nonzero code is treated as an unexpected drop: openFindServer resets the connection
		 * and opens server discovery; code 0 leaves things as they are.
		 */
		@Override
		public void onDisconnected(String address, int code) {
			Log.d(getClass().getSimpleName(), "onClientDisconnected()");
			if (code != 0) {
				openFindServer();
			}
		}

		@Override
		public void onConnected(String address) {
			Log.d(getClass().getSimpleName(), "onClientConnected()");
		}

		/**
		 * The toast is posted to the handler because it must be shown from the UI thread that post
		 * targets.
		 */
		@Override
		public void onInitFailed() {
			if (this.reportConnectFailure) {
				this.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(), AppResources.Strings.connect_fail, Toast.LENGTH_LONG).show();
					}
				});
			}
			// reset() is synchronized and ServerConnection.stop joins the worker thread, so it
			// runs on a fresh thread instead of inside a callback that may come from that worker.
			new Thread() {
				public void run() {
					ServiceSession.this.reset();
				}
			}.start();
		}

		/**
		 * Same as onInitFailed: toast only when the connect was asked for through
		 * connectReportingFailure, then teardown off the callback thread.
		 */
		@Override
		public void onConnectFailed(String address) {
			if (this.reportConnectFailure) {
				this.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getContext(), AppResources.Strings.connect_fail, Toast.LENGTH_LONG).show();
					}
				});
			}
			new Thread() {
				public void run() {
					ServiceSession.this.reset();
				}
			}.start();
		}

		/**
		 * Every outgoing message, including those from the screen and audio forwarders that use
		 * this session as their sink, passes through stateTracker before reaching the connection.
		 */
		@Override
		public void send(List<String> targets, Message2 msg) {
			this.stateTracker.onSend(msg);
			super.send(targets, msg);
		}

		/**
		 * Dispatches server messages by type; each handler is posted so state fields and listeners
		 * are touched on the handler thread rather than the receiving thread. MsgServerInfo is
		 * only logged here because ServerConnection reads it.
		 */
		@Override
		protected void onUnhandled(MessageChannel channel, String address, Message2 msg) {
			if (msg instanceof MsgServerInfo) {
				Log.i(getClass().getSimpleName(), msg.toString());
			} else if (msg instanceof MsgMediaRecordState) {
				final MsgMediaRecordState state = (MsgMediaRecordState) msg;
				post(new Runnable() {
					@Override
					public void run() {
						// State codes: 0 stop, 1 start, 2 pause, 3 resume, 4 start at a given
						// position and paused flag; any other value is handled as a failure.
						switch (state.state) {
							case 0:
								stopRecorder();
								break;
							case 1:
								startRecorder();
								break;
							case 2:
								pauseRecorder();
								break;
							case 3:
								resumeRecorder();
								break;
							case 4:
								startRecordingAt(state.position, state.paused);
								break;
							default:
								failRecorder();
								break;
						}
					}
				});
			} else if (msg instanceof MsgBrushState) {
				final MsgBrushState state = (MsgBrushState) msg;
				post(new Runnable() {
					@Override
					public void run() {
						// Only state 1 opens the brush; every other value closes it. The spot,
						// glass and drawing board handlers below follow the same rule.
						switch (state.state) {
							case 1:
								onBrushOpened();
								break;
							default:
								onBrushClosed();
								break;
						}
					}
				});
			} else if (msg instanceof MsgSpotState) {
				final MsgSpotState state = (MsgSpotState) msg;
				post(new Runnable() {
					@Override
					public void run() {
						switch (state.state) {
							case 1:
								onSpotOpened();
								break;
							default:
								onSpotClosed();
								break;
						}
					}
				});
			} else if (msg instanceof MsgGlassState) {
				final MsgGlassState state = (MsgGlassState) msg;
				post(new Runnable() {
					@Override
					public void run() {
						switch (state.state) {
							case 1:
								onGlassOpened();
								break;
							default:
								onGlassClosed();
								break;
						}
					}
				});
			} else if (msg instanceof MsgDrawingBoardState) {
				final MsgDrawingBoardState state = (MsgDrawingBoardState) msg;
				post(new Runnable() {
					@Override
					public void run() {
						switch (state.state) {
							case 1:
								onDrawingBoardOpened();
								break;
							default:
								onDrawingBoardClosed();
								break;
						}
					}
				});
			} else if (msg instanceof MsgMediaPlayer) {
				final MsgMediaPlayer player = (MsgMediaPlayer) msg;
				post(new Runnable() {
					@Override
					public void run() {
						// Action 1 sets the file stream bitrate from bytes and action 4 seeks it
						// to offset; other actions are ignored. Both do nothing without an active
						// file streamer.
						switch (player.action) {
							case 1:
								setFileStreamBitrate(player.bytes);
								break;
							case 4:
								seekFileStream(player.offset);
								break;
							default:
								break;
						}
					}
				});
			} else if (msg instanceof MsgMediaPlayState) {
				final MsgMediaPlayState state = (MsgMediaPlayState) msg;
				post(new Runnable() {
					@Override
					public void run() {
						// 1 start, 2 pause, 3 resume; any other value stops the local player
						// state.
						switch (state.state) {
							case 1:
								startMediaPlayer();
								break;
							case 2:
								pauseMediaPlayer();
								break;
							case 3:
								resumeMediaPlayer();
								break;
							default:
								stopMediaPlayer();
								break;
						}
					}
				});
			} else if (msg instanceof MsgMediaPlayInfo) {
				final MsgMediaPlayInfo info = (MsgMediaPlayInfo) msg;
				post(new Runnable() {
					@Override
					public void run() {
						// Progress is ignored unless playback is marked started. Server values are
						// divided by 1000 with integer division, so a position of 90500 becomes
						// 90; seekTo multiplies by 1000 for the reverse direction.
						if (isPlaying()) {
							if (info.position > 0) {
								mediaPosition = info.position / 1000;
							}
							// canSeek and canPause are updated only together with a positive
							// duration, so an update without duration keeps the previous
							// capabilities.
							if (info.duration > 0) {
								mediaDuration = info.duration / 1000;
								mediaCanSeek = info.canSeek;
								mediaCanPause = info.canPause;
							}
							if (mediaPlayerListener != null) {
								mediaPlayerListener.onProgress(mediaPosition, mediaDuration, mediaCanSeek, mediaCanPause);
							}
						}
					}
				});
			} else if (msg instanceof MsgEditText) {
				final MsgEditText edit = (MsgEditText) msg;
				post(new Runnable() {
					@Override
					public void run() {
						// Opens the text editor with the server's text; NEW_TASK is required when
						// starting an activity from a service.
						final Intent intent = new Intent(RemoteControlService.this.getApplicationContext(), TextEditorActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("content", edit.content);
						RemoteControlService.this.startActivity(intent);
					}
				});
			} else if (msg instanceof MsgConfigChanged) {
				final MsgConfigChanged config = (MsgConfigChanged) msg;
				post(new Runnable() {
					@Override
					public void run() {
						final int screenWidth = config.screenWidth;
						final int screenHeight = config.screenHeight;
						// Sizes are applied only when both are positive. The listener is detached
						// and reattached before the new size so it rebuilds for the changed
						// screen.
						if (screenWidth > 0 && screenHeight > 0) {
							final ServerConnection conn = serverConnection;
							if (conn != null) {
								conn.screenWidth = screenWidth;
								conn.screenHeight = screenHeight;
							}
							if (screenListener != null) {
								screenListener.onDetach(ServiceSession.this);
								screenListener.onAttach(ServiceSession.this);
								screenListener.onSizeChanged(ServiceSession.this, screenWidth, screenHeight);
							}
						}
					}
				});
			} else if (msg instanceof MsgPPT) {
				final MsgPPT ppt = (MsgPPT) msg;
				post(new Runnable() {
					@Override
					public void run() {
						// Action 2 stores slide URLs, 3 clears them, 4 reports the current slide;
						// other actions are ignored.
						switch (ppt.action) {
							case 2:
								setPptFiles(ppt.urls);
								break;
							case 3:
								clearPpt();
								break;
							case 4:
								// The incoming slide index is zero-based and is stored one-based;
								// gotoSlide turns it back with slide - 1.
								gotoPptSlide(ppt.slideIndex + 1);
								break;
							default:
								break;
						}
					}
				});
			} else if (msg instanceof MsgCommon) {
				final int action = ((MsgCommon) msg).action;
				post(new Runnable() {
					@Override
					public void run() {
						// Only action 0 is handled; it drops the server connection through
						// reset().
						if (action == 0) {
							reset();
						}
					}
				});
			} else if (msg instanceof MsgForceStopAllMedia) {
				post(new Runnable() {
					@Override
					public void run() {
						// stop() here is the media stop, which sends a stop request only while
						// playback is marked started; casting is stopped locally first.
						stopProjectionAndRefresh();
						stop();
						if (forceStopListener != null) {
							forceStopListener.onForceStop();
						}
					}
				});
			}
		}

		/**
		 * MsgBrush action 3 carries the color and action 5 the size; both are sent with no target
		 * list, as all session messages here are.
		 */
		private void applyBrushColor() {
			final MsgBrush msg = new MsgBrush(3);
			msg.color = this.brushColor;
			send(null, msg);
		}

		private void applyBrushSize() {
			final MsgBrush msg = new MsgBrush(5);
			msg.size = this.brushSize;
			send(null, msg);
		}

		/**
		 * Stops and drops the current streamer; later bitrate and seek requests then do nothing.
		 */
		private void stopFileStream() {
			if (this.fileStreamer != null) {
				this.fileStreamer.stop();
				this.fileStreamer = null;
			}
		}

		/**
		 * Any previous streamer is stopped first so at most one file streams at a time.
		 */
		private void startFileStream(File file) {
			stopFileStream();
			this.fileStreamer = new FileRecorder(this, file);
			this.fileStreamer.start();
		}

		// 本机地址与服务器是否在同一网段
		private boolean isOnServerSubnet() {
			// Compares everything before the last dot of the local address: a local address
			// a.b.c.d keeps a.b.c, and the server matches only if its host starts with a.b.c
			// followed by a dot, so a host beginning a.b.cX does not match. Returns false with no
			// connection or no local address.
			boolean result = false;
			final String address = getAddress();
			final ServerConnection conn = serverConnection;
			if (conn != null && address != null) {
				final String base = address.substring(0, address.lastIndexOf("."));
				result = conn.host.startsWith(base + ".");
			}
			return result;
		}

		//----------------------------------------------------------------------投射
		/**
		 * 启动投影
		 */
		void startProjection() {
			// Does nothing until started. Reuses a kept projection; on API 21 and later with none
			// kept it opens MediaProjectionActivity to obtain one; on API 19 and 20 a system-uid
			// app casts with a null projection; otherwise only a toast is shown.
			if (this.started) {// 已经开始了
				if (this.mediaProjection != null) {
					setProjection(this.mediaProjection);
				} else if (Build.VERSION.SDK_INT >= 21) {
					final Intent intent = new Intent(RemoteControlService.this.getApplicationContext(), MediaProjectionActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					RemoteControlService.this.startActivity(intent);
				} else {
					if (Build.VERSION.SDK_INT >= 19 && AppState.isSystemUid()) {
						setProjection(null);
					} else {
						Toast.makeText(getApplicationContext(), AppResources.Strings.screen_projection_not_available, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		@Override
		public void toggleCasting() {
			if (isCasting()) {
				stopProjectionAndRefresh();
			} else {
				startProjection();
			}
		}

		/**
		 * Returns true only when a cast was running. Passes whether there is no projection to the
		 * capture stop, resets goHomeOnCast, stops system audio in-process or broadcasts a close
		 * to whatever handles it, then tells listeners and the launcher. The notification is not
		 * rebuilt here.
		 */
		boolean stopProjection() {
			boolean result = true;
			if (this.screenForwarder != null) {
				this.screenForwarder.stop(this.mediaProjection == null);
				this.screenForwarder = null;
				this.goHomeOnCast = AppState.isLibraryMode();
				this.toolbar.refresh();
				DrawingOverlay.hide();
				if (this.systemAudioForwarder != null) {
					this.systemAudioForwarder.stop();
					this.systemAudioForwarder = null;
				} else {
					sendBroadcast(new Intent("com.rentevio.ik.SystemAudio.close"));
				}
				// 提醒界面更新
				if (this.projectionListener != null) {
					this.projectionListener.onStopped(this);
				}
				if (this.stateListener != null) {
					this.stateListener.onProjectionStopped(this);
				}
				// 通知Launcher
				sendBroadcast(new Intent("com.rentevio.ik.Miracast.closed"));
			} else {
				result = false;
			}
			return result;
		}

		/**
		 * Rebuilds the notification only when a cast was actually stopped, so the route icon shows
		 * the idle state.
		 */
		void stopProjectionAndRefresh() {
			if (stopProjection()) {
				final NotificationManager manager = (NotificationManager) RemoteControlService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(this.notificationId, buildNotification());
			}
		}

		@Override
		public void setProjection(MediaProjection projection) {
			if (this.started && this.screenForwarder == null) {
				if (projection != null && projection != this.mediaProjection) {
					// Android 14+ captures only with a callback, registered once per projection; a
					// projection the system stops ends the cast and is let go, so the next cast asks again.
					projection.registerCallback(new MediaProjection.Callback() {
						@Override
						public void onStop() {
							stopProjectionAndRefresh();
							ServiceSession.this.mediaProjection = null;
						}
					}, getHandler());
				}
				// May be null on the API 19 and 20 path; stopProjection then tells the capture
				// that no projection exists.
				this.mediaProjection = projection;
				this.screenForwarder = new ScreenForwarder(this);
				this.screenForwarder.start(getApplicationContext(), projection);

				final NotificationManager manager = (NotificationManager) RemoteControlService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				if (manager != null) {
					manager.notify(this.notificationId, buildNotification());
				}
				// The home jump is skipped while wasProjectingOnScreenOff is still set, which is
				// the case when the screen-on handler resumes a cast synchronously through
				// startProjection.
				if (!this.wasProjectingOnScreenOff && this.goHomeOnCast) {
					LauncherUtils.goHome(getApplicationContext());
				}
				this.toolbar.refresh();
				// A system-uid app captures system audio itself; otherwise a broadcast asks
				// another component to open it.
				if (AppState.isSystemUid()) {
					this.systemAudioForwarder = new AudioPlayForwarder(this);
					this.systemAudioForwarder.start();
				} else {
					sendBroadcast(new Intent("com.rentevio.ik.SystemAudio.open"));
				}
				// 提醒界面更新
				if (this.projectionListener != null) {
					this.projectionListener.onStarted(this);
				}
				if (this.stateListener != null) {
					this.stateListener.onProjectionStarted(this);
				}
				// 通知Launcher
				sendBroadcast(new Intent("com.rentevio.ik.Miracast.opened"));
			}
		}

		/**
		 * For an Android server with a known HTTP base, joins the base and the URI path without
		 * doubling the separator: a base ending in a slash plus path /v.mp4 gives the base
		 * followed by v.mp4. Every other case sends the URI string unchanged.
		 */
		private String resolveUriPath(Uri uri) {
			if (isAndroidServer()) {
				final String base = getHttpUrl();
				if (base != null) {
					if (base.endsWith(File.separator)) {
						return base + uri.getPath().substring(1);
					} else {
						return base + uri.getPath();
					}
				}
			}
			return uri.toString();
		}

		private void setFileStreamBitrate(int bitrate) {
			if (this.fileStreamer != null) {
				this.fileStreamer.setBitrate(bitrate);
			}
		}

		private void seekFileStream(long time) {
			if (this.fileStreamer != null) {
				this.fileStreamer.seek(time);
			}
		}

		/**
		 * A local file is served from this device's web server when the server shares the subnet,
		 * and streamed over the connection by FileRecorder otherwise; other URIs are sent as URLs.
		 */
		@Override
		public void openVideo(Uri uri) {
			if ("file".equals(uri.getScheme())) {
				if (isOnServerSubnet()) {
					openUrl(WebServer.getUrl(new File(uri.getPath())));
				} else {
					startFileStream(new File(uri.getPath()));
				}
			} else {
				openUrl(resolveUriPath(uri));
			}
		}

		@Override
		public void openPhotos(Uri[] uris, Uri uri) {
			if (SettingsActivity.isPrivateMode()) {
				final String[] targets = new String[uris.length];
				int index = 0;
				if ("file".equals(uri.getScheme())) {
					for (int i = 0; i < uris.length; ++i) {
						targets[i] = WebServer.getUrl(new File(uris[i].getPath()));
						if (uris[i].equals(uri)) {
							index = i;
						}
					}
				} else {
					for (int i = 0; i < uris.length; ++i) {
						targets[i] = uris[i].toString();
						if (uris[i].equals(uri)) {
							index = i;
						}
					}
				}
				send(null, new MsgPhotos(targets, index));
			} else {
				FileViewer.open(uri);
			}
		}
		//----------------------------------------------------------------------推流
		private void startMediaPlayer() {
			if (this.mediaPlaying) {
				Log.e("RemoteMediaPlayer", "Already started!");
				return;
			}
			Log.d("RemoteMediaPlayer", "Started");
			acquireWakeLock();
			this.mediaPlaying = true;
			if (this.mediaPlayerListener != null) {
				this.mediaPlayerListener.onStart();
			}
		}

		private void pauseMediaPlayer() {
			if (!this.mediaPlaying) {
				Log.e("RemoteMediaPlayer", "Not started!");
			} else if (this.mediaPaused) {
				Log.e("RemoteMediaPlayer", "Already paused!");
			} else {
				Log.d("RemoteMediaPlayer", "Paused");
				this.mediaPaused = true;
				if (this.mediaPlayerListener != null) {
					this.mediaPlayerListener.onPause();
				}
			}
		}

		private void resumeMediaPlayer() {
			if (!this.mediaPlaying) {
				Log.e("RemoteMediaPlayer", "Not started!");
			} else if (!this.mediaPaused) {
				Log.e("RemoteMediaPlayer", "Already resume!");
			} else {
				Log.d("RemoteMediaPlayer", "Resume");
				this.mediaPaused = false;
				if (this.mediaPlayerListener != null) {
					this.mediaPlayerListener.onResume();
				}
			}
		}

		/**
		 * Clears all progress and capability fields so a later session starts from zero.
		 */
		private void stopMediaPlayer() {
			if (!this.mediaPlaying) {
				Log.e("RemoteMediaPlayer", "Already stopped!");
				return;
			}
			Log.d("RemoteMediaPlayer", "Stopped");
			this.mediaPlaying = false;
			this.mediaPaused = false;
			this.mediaCanPause = false;
			this.mediaCanSeek = false;
			this.mediaDuration = 0;
			this.mediaPosition = 0;
			if (this.mediaPlayerListener != null) {
				this.mediaPlayerListener.onStop();
			}
			if (!this.recording && !this.mediaPlaying) {
				releaseWakeLock();
			}
		}

		/**
		 * Casting is stopped first because an opened URL replaces the mirrored screen; type 2 is
		 * used for media, while openImage uses 1 and openDocument 0.
		 */
		private void openUrl(String path) {
			if (isCasting()) {
				stopProjectionAndRefresh();
			}
			send(null, new MsgOpenURL(path, 2));
		}
		//----------------------------------------------------------------------录音
		private void startVoiceRecord() {
			// Creates a microphone forwarder only when voice was requested by startRecording;
			// throws if one already exists.
			if (this.micRecorder != null) {
				throw new RuntimeException("重复打开录音机音频");
			}
			if (this.voiceEnabled) {
				Log.d(getClass().getSimpleName(), "开始录制声音");
				this.micRecorder = new AudioForwarder(this, false);
				this.micRecorder.register();
			}
		}

		private void stopVoiceRecord() {
			if (this.micRecorder != null) {
				Log.d(getClass().getSimpleName(), "停止录制声音");
				this.micRecorder.unregister();
				this.micRecorder = null;
			}
		}

		private void pauseVoiceRecord() {
			if (this.micRecorder != null) {
				this.micRecorder.setPaused(true);
			}
		}

		private void resumeVoiceRecord() {
			if (this.micRecorder != null) {
				this.micRecorder.setPaused(false);
			}
		}

		/**
		 * Throws if player audio is already forwarding, so startMicPlayback must be paired with
		 * stopMicPlayback.
		 */
		private void startPlayerAudio() {
			if (this.playerAudioRecorder != null) {
				throw new RuntimeException("重复打开播放器音频");
			}
			Log.d(getClass().getSimpleName(), "开始播放声音");
			this.playerAudioRecorder = new AudioForwarder(this, true);
			this.playerAudioRecorder.register();
		}

		private void stopPlayerAudio() {
			if (this.playerAudioRecorder != null) {
				Log.d(getClass().getSimpleName(), "停止播放声音");
				this.playerAudioRecorder.unregister();
				this.playerAudioRecorder = null;
			}
		}

		//----------------------------------------------------------------------录制
		private void startRecorder() {
			if (this.recording) {
				Log.e("RemoteMediaRecorder", "Already started!");
				return;
			}
			Log.d("RemoteMediaRecorder", "Started");
			acquireWakeLock();
			startVoiceRecord();
			this.recording = true;
			this.recordedMillis = 0;
			this.recordStartTime = SystemClock.uptimeMillis();
			if (this.recordingCallback != null) {
				this.recordingCallback.onStart();
			}
		}

		private void pauseRecorder() {
			if (!this.recording) {
				Log.e("RemoteMediaRecorder", "Not started!");
			} else if (this.recordingPaused) {
				Log.e("RemoteMediaRecorder", "Already paused!");
			} else {
				Log.d("RemoteMediaRecorder", "Paused");
				this.recordingPaused = true;
				// Example: started at uptime 1000 and paused at 4000 adds 3000; a resume at 6000
				// sets start to 6000, and getRecordedDuration at 7000 returns 3000 + 1000 = 4000.
				this.recordedMillis += SystemClock.uptimeMillis() - this.recordStartTime;
				this.recordStartTime = 0;
				pauseVoiceRecord();
				if (this.recordingCallback != null) {
					this.recordingCallback.onPause();
				}
			}
		}

		/**
		 * The open and close handlers for brush, spot, glass and drawing board only set their flag
		 * and tell the specific listener and stateListener; they run on server state messages and,
		 * for close, on detach.
		 */
		private void onBrushOpened() {
			Log.d("RemoteBrush", "opened");
			this.brushActive = true;
			if (this.brushListener != null) {
				this.brushListener.onOpened(this);
			}
			if (this.stateListener != null) {
				this.stateListener.onBrushOpened(this);
			}
		}

		private void onBrushClosed() {
			Log.d("RemoteBrush", "closed");
			this.brushActive = false;
			if (this.brushListener != null) {
				this.brushListener.onClosed(this);
			}
			if (this.stateListener != null) {
				this.stateListener.onBrushClosed(this);
			}
		}

		private void onSpotOpened() {
			Log.d("RemoteSpot", "opened");
			this.spotActive = true;
			if (this.spotListener != null) {
				this.spotListener.onOpened(this);
			}
			if (this.stateListener != null) {
				this.stateListener.onSpotOpened(this);
			}
		}

		private void onSpotClosed() {
			Log.d("RemoteSpot", "closed");
			this.spotActive = false;
			if (this.spotListener != null) {
				this.spotListener.onClosed(this);
			}
			if (this.stateListener != null) {
				this.stateListener.onSpotClosed(this);
			}
		}

		private void onGlassOpened() {
			Log.d("RemoteGlass", "opened");
			this.glassActive = true;
			if (this.glassListener != null) {
				this.glassListener.onOpened(this);
			}
			if (this.stateListener != null) {
				this.stateListener.onGlassOpened(this);
			}
		}

		private void onGlassClosed() {
			Log.d("RemoteGlass", "closed");
			this.glassActive = false;
			if (this.glassListener != null) {
				this.glassListener.onClosed(this);
			}
			if (this.stateListener != null) {
				this.stateListener.onGlassClosed(this);
			}
		}

		private void onDrawingBoardOpened() {
			Log.d("RemoteDrawingBoard", "opened");
			this.drawingBoardActive = true;
			if (this.drawingBoardListener != null) {
				this.drawingBoardListener.onOpened(this);
			}
			if (this.stateListener != null) {
				this.stateListener.onDrawingBoardOpened(this);
			}
		}

		private void onDrawingBoardClosed() {
			Log.d("RemoteDrawingBoard", "closed");
			this.drawingBoardActive = false;
			if (this.drawingBoardListener != null) {
				this.drawingBoardListener.onClosed(this);
			}
			if (this.stateListener != null) {
				this.stateListener.onDrawingBoardClosed(this);
			}
		}

		private void resumeRecorder() {
			if (!this.recording) {
				Log.e("RemoteMediaRecorder", "Not started!");
			} else if (!this.recordingPaused) {
				Log.e("RemoteMediaRecorder", "Already resume!");
			} else {
				Log.d("RemoteMediaRecorder", "Resume");
				this.recordingPaused = false;
				this.recordStartTime = SystemClock.uptimeMillis();
				resumeVoiceRecord();
				if (this.recordingCallback != null) {
					this.recordingCallback.onResume();
				}
			}
		}

		/**
		 * Resets all timing so the next start counts from zero; the wake lock is kept if media
		 * playback is still marked started.
		 */
		private void stopRecorder() {
			if (!this.recording) {
				Log.e("RemoteMediaRecorder", "Already stopped!");
				return;
			}
			Log.d("RemoteMediaRecorder", "Stopped");
			stopVoiceRecord();
			this.recording = false;
			this.recordingPaused = false;
			this.recordedMillis = 0;
			this.recordStartTime = 0;
			if (this.recordingCallback != null) {
				this.recordingCallback.onStop();
			}
			if (!this.recording && !this.mediaPlaying) {
				releaseWakeLock();
			}
		}

		/**
		 * Same reset as stopRecorder but without the already-stopped guard, and it reports onFail
		 * instead of onStop.
		 */
		private void failRecorder() {
			Log.d("RemoteMediaRecorder", "failed");
			stopVoiceRecord();
			this.recording = false;
			this.recordingPaused = false;
			this.recordedMillis = 0;
			this.recordStartTime = 0;
			if (this.recordingCallback != null) {
				this.recordingCallback.onFail();
			}
			if (!this.recording && !this.mediaPlaying) {
				releaseWakeLock();
			}
		}

		/**
		 * Adopts a recording at a given elapsed time and paused state; voiceEnabled is forced
		 * false first, so startVoiceRecord creates no microphone forwarder on this path.
		 */
		private void startRecordingAt(long time, boolean paused) {
			Log.d("RemoteMediaRecorder", "Started");
			this.voiceEnabled = false;
			acquireWakeLock();
			startVoiceRecord();
			this.recording = true;
			this.recordingPaused = paused;
			this.recordedMillis = time;
			// When paused, a zero start time keeps getRecordedDuration at exactly the
			// given time.
			this.recordStartTime = paused ? 0 : SystemClock.uptimeMillis();
			if (this.recordingCallback != null) {
				this.recordingCallback.onStart();
			}
		}
		// 音量
		@Override
		public int getVolume() {
			// Reads the stored volume, 70 when none was saved; setVolume writes it.
			return AppState.getPrefs().getInt("volume", 70);
		}
		// 当前ppt页码
		@Override
		public int getCurrentSlide() {
			return this.pptSlideIndex;
		}

		@Override
		public void refreshSlides() {
			// MsgPPT action 0 asks the server for slide data; the answer comes back through
			// onUnhandled.
			final MsgPPT msg = new MsgPPT();
			msg.action = 0;
			send(null, msg);
		}
		// ppt页面地址
		@Override
		public String[] getSlideUrls() {
			return this.pptUrls;
		}
		// 设置ppt页面地址
		private void setPptFiles(String[] urls) {
			// Keeps the current slide index, so listeners get the new URLs with whatever index was
			// last set.
			this.pptUrls = urls;
			if (this.slideListener != null) {
				this.slideListener.onPptOpened(this);
			}
			if (this.pptListener != null) {
				this.pptListener.onPptChanged(this.pptUrls, this.pptSlideIndex);
			}
		}

		/**
		 * Stores the one-based index and reports it to both slide listeners.
		 */
		private void gotoPptSlide(int index) {
			this.pptSlideIndex = index;
			if (this.slideListener != null) {
				this.slideListener.onSlideChanged(this, this.pptSlideIndex);
			}
			if (this.pptListener != null) {
				this.pptListener.onPptChanged(this.pptUrls, this.pptSlideIndex);
			}
		}
		// 清除
		private void clearPpt() {
			// Clears the URLs and index; hasSlides then returns false.
			this.pptUrls = null;
			this.pptSlideIndex = 0;
			if (this.pptListener != null) {
				this.pptListener.onPptChanged(this.pptUrls, this.pptSlideIndex);
			}
			if (this.slideListener != null) {
				this.slideListener.onPptCleared(this);
			}
		}

		@Override
		public void startMicPlayback() {
			startPlayerAudio();
		}

		@Override
		public void stopMicPlayback() {
			stopPlayerAudio();
		}

		@Override
		public boolean hasSlides() {
			return this.pptUrls != null;
		}

		@Override
		public boolean isPlaying() {
			return this.mediaPlaying;
		}

		@Override
		public boolean isPaused() {
			// True only while playback is started and paused, so a stale paused flag after stop
			// does not count.
			return this.mediaPlaying && this.mediaPaused;
		}

		@Override
		public boolean canPause() {
			return this.mediaCanPause;
		}

		@Override
		public boolean isSeekable() {
			return this.mediaCanSeek;
		}

		@Override
		public void play() {
			// Sends only a request (3 resume, 2 pause, 0 stop in the methods below); local state
			// changes when the server answers with MsgMediaPlayState.
			if (this.started && isPaused()) {
				final MsgMediaPlay msg = new MsgMediaPlay(3);
				send(null, msg);
			}
		}


		@Override
		public void pause() {
			if (this.started && isPlaying()) {
				final MsgMediaPlay msg = new MsgMediaPlay(2);
				send(null, msg);
			}
		}

		@Override
		public void stop() {
			if (this.started && isPlaying()) {
				final MsgMediaPlay msg = new MsgMediaPlay(0);
				send(null, msg);
			}
		}
		@Override
		public void seekTo(long offset) {
			// Converts to server units by multiplying by 1000, so 90 becomes 90000, the inverse of
			// the division applied to progress updates.
			if (isPlaying()) {
				final MsgMediaPlay msg = new MsgMediaPlay(4);
				msg.position = offset * 1000;
				send(null, msg);
			}
		}
		//----------------------------------------------------------------------音视频
		@Override
		public boolean isRecording() {
			return this.recording;
		}

		@Override
		public boolean isRecordingPaused() {
			return this.recording && this.recordingPaused;
		}
		// 获取录制时间
		@Override
		public long getRecordedDuration() {
			// Adds the running segment only while recordStartTime is nonzero, so a paused
			// recording reports exactly recordedMillis.
			long result = this.recordedMillis;
			if (this.recordStartTime > 0) {
				result += SystemClock.uptimeMillis() - this.recordStartTime;
			}
			return result;
		}

		@Override
		public void pauseRecording() {
			if (this.started && isRecording()) {
				final MsgMediaRecord act = new MsgMediaRecord(2);
				send(null, act);
			}
		}

		@Override
		public void stopRecording() {
			if (this.started && isRecording()) {
				final MsgMediaRecord act = new MsgMediaRecord(0);
				send(null, act);
			}
		}

		@Override
		public void playRecording() {
			// Sends action 4 without checking started or recording state.
			send(null, new MsgMediaRecord(4));
		}

		@Override
		public void openServerCamera() {
			final MsgPCCamera msg = new MsgPCCamera();
			send(null, msg);
		}

		// 开始录制，已暂停时继续录制
		@Override
		public void startRecording(boolean withVoice) {
			// When paused, sends a resume (3); when idle, stores withVoice and sends a start (1);
			// while already recording and running it does nothing. voiceEnabled is read later,
			// when the server's start state arrives.
			if (this.started) {
				if (isRecordingPaused()) {
					send(null, new MsgMediaRecord(3));
				} else if (!isRecording()) {
					this.voiceEnabled = withVoice;
					final MsgMediaRecord record = new MsgMediaRecord(1);
					record.enableClientVoice = withVoice;
					send(null, record);
				}
			}
		}

		@Override
		public void setSpotListener(SpotListener listener) {
			this.spotListener = listener;
		}

		@Override
		public void setLogListener(LogListener listener) {
			this.stateListener = listener;
		}

		@Override
		public void setPptListener(PptListener listener) {
			this.pptListener = listener;
		}

		@Override
		public void connect() {
			// Only an actual change of remoteControlActive notifies the listener, so repeated
			// calls are ignored.
			if (!this.remoteControlActive) {
				this.remoteControlActive = true;
				if (this.connectListener != null) {
					this.connectListener.onReady();
				}
			}
		}

		@Override
		public void disconnect() {
			if (this.remoteControlActive) {
				this.remoteControlActive = false;
				if (this.connectListener != null) {
					this.connectListener.onReady();
				}
			}
		}

		@Override
		public boolean isLocked() {
			// Any active tool or remote control counts as locked.
			return this.remoteControlActive || isDrawingBoardActive() || isSpotActive() || isBrushActive() || isGlassActive();
		}

		@Override
		public boolean isBrushActive() {
			return this.brushActive;
		}

		@Override
		public void toggleBrush() {
			// Sends MsgBrush 0 to close or 1 to open based on the last state the server reported.
			if (this.started) {
				if (this.brushActive) {
					send(null, new MsgBrush(0));
				} else {
					send(null, new MsgBrush(1));
				}
			}
		}

		@Override
		public void unlockScreen() {
			// MsgBrush action 2 is sent without a started check.
			final MsgBrush msg = new MsgBrush(2);
			send(null, msg);
		}
		// 画笔颜色
		@Override
		public int getBrushColor() {
			return this.brushColor;
		}
		// 画笔大小
		@Override
		public int getBrushSize() {
			return this.brushSize;
		}

		@Override
		public boolean isSpotActive() {
			return this.spotActive;
		}

		@Override
		public void toggleSpot() {
			if (this.started) {
				if (this.spotActive) {
					send(null, new MsgSpot(0));
				} else {
					send(null, new MsgSpot(1));
				}
			}
		}

		@Override
		public void resumeSpot() {
			// MsgSpot action 3 is sent without a started check.
			send(null, new MsgSpot(3));
		}

		@Override
		public boolean isGlassActive() {
			return this.glassActive;
		}

		@Override
		public void toggleGlass() {
			if (this.started) {
				if (this.glassActive) {
					send(null, new MsgGlass(0));
				} else {
					send(null, new MsgGlass(1));
				}
			}
		}

		@Override
		public boolean isDrawingBoardActive() {
			return this.drawingBoardActive;
		}

		@Override
		public void toggleDrawingBoard() {
			if (this.started) {
				if (this.drawingBoardActive) {
					send(null, new MsgDrawingBoard(0));
				} else {
					send(null, new MsgDrawingBoard(1));
				}
			}
		}
		@Override
		public boolean isCasting() {
			return this.screenForwarder != null;
		}

		@Override
		public boolean isAndroidServer() {
			// platform stays at its constructor value until server info arrives, so this is false
			// before then.
			return this.serverConnection != null && "android".equals(this.serverConnection.platform);
		}

		@Override
		public boolean isVersion5x() {
			// Requires this app's version code to be at least 220 and the server flag, which
			// itself needs maxClients above zero.
			return Version.getVersionCode(RemoteControlService.this.getApplicationContext()) >= 220
					&& this.serverConnection != null && this.serverConnection.supportsV5;
		}
		// 获取连接名称
		@Override
		public String getName() {
			return this.serverConnection != null ? this.serverConnection.serverName : "";
		}

		@Override
		public String getServerAddress() {
			return this.serverConnection != null ? this.serverConnection.host : "";
		}

		@Override
		public synchronized void connectTo(final String host) {
			this.reportConnectFailure = false;
			if (this.destroyed) return;
			if (this.serverConnection == null || !this.serverConnection.host.equals(host)) {
				if (this.serverConnection != null) {
					this.serverConnection.stop();
					this.serverConnection = null;
				}
				this.serverConnection = new ServerConnection(this, host, AppState.discoveryPort);
				this.serverConnection.start();
			}
		}

		@Override
		public void connectReportingFailure(final String host) {
			// A failure toast is shown only when this call leaves a connection to exactly this
			// host; connectTo() alone clears the flag.
			connectTo(host);
			final ServerConnection conn = this.serverConnection;
			this.reportConnectFailure = conn != null && conn.host.equals(host);
		}

		@Override
		public String getFtpUrl() {
			final ServerConnection conn = this.serverConnection;
			return conn != null ? conn.ftpUrl : null;
		}

		@Override
		public String getHttpUrl() {
			final ServerConnection conn = this.serverConnection;
			return conn != null ? conn.httpUrl : null;
		}

		@Override
		public int getWidth() {
			final ServerConnection conn = this.serverConnection;
			return conn != null ? conn.screenWidth : 0;
		}

		@Override
		public int getHeight() {
			final ServerConnection conn = this.serverConnection;
			return conn != null ? conn.screenHeight : 0;
		}

		@Override
		public void setEnabled(boolean enabled) {
			if (!enabled)
				if (stopProjection()) {
					this.wasProjectingOnScreenOff = false;
				}
			if (this.routeAvailable != enabled) {
				this.routeAvailable = enabled;
				// 顶部通知
				final NotificationManager manager = (NotificationManager) RemoteControlService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.notify(this.notificationId, buildNotification());
			}
		}

		@Override
		public void gotoSlide(int slide) {
			final MsgPPT msg = new MsgPPT();
			msg.action = 1;
			msg.slideIndex = slide - 1;
			send(null, msg);
			if (this.slideListener != null) {
				this.slideListener.onSlideChanged(this, slide);
			}
		}

		@Override
		public void setVolume(int volume) {
			// The volume is stored before it is sent, so getVolume returns it even if sending
			// fails.
			AppState.getPrefs().edit().putInt("volume", volume).apply();
			final MsgVolume msg = new MsgVolume();
			msg.volume = volume;
			send(null, msg);
		}

		@Override
		public void setBrushSize(int size) {
			this.brushSize = size;
			// 存储画笔配置信息
			AppState.getPrefs().edit().putInt("brush_size", this.brushSize).apply();
			// 应用
			applyBrushSize();
		}

		@Override
		public void setBrushColor(int color) {
			this.brushColor = color;
			// 存储画笔配置信息
			AppState.getPrefs().edit().putInt("brush_color", this.brushColor).apply();
			// 应用
			applyBrushColor();
		}

		@Override
		public boolean isReady() {
			return this.started;
		}

		/**
		 * One connection attempt to one host. start launches a single worker that builds the
		 * TcpClient, waits for MsgServerInfo and then attaches the client to the session; stop
		 * cancels this and detaches. started allows one worker, stopRequested ends the wait, and
		 * serverInfoReceived is set by onReceive2.
		 */
		private class ServerConnection implements MessageReceiver, Runnable {
			// 服务端连接句柄
			private TcpClient client;
			private ServiceSession session;
			private Thread worker;
			/**
			 * Volatile because onReceive2 writes these on the receiving thread while session
			 * getters read them on others.
			 */
			private volatile String serverName;
			private volatile String ftpUrl;
			private volatile String httpUrl;
			private String host;
			private int port;
			private volatile int screenWidth;
			private volatile int screenHeight;
			private volatile String platform;
			private volatile int maxClients;
			private volatile boolean supportsV5;
			private String versionName;
			private int versionCode;
			// 状态
			private AtomicBoolean started = new AtomicBoolean(false);
			private AtomicBoolean stopRequested = new AtomicBoolean(false);
			private AtomicBoolean serverInfoReceived = new AtomicBoolean(false);

			ServerConnection(ServiceSession session, String host, int port) {
				this.session = session;
				this.host = host;
				this.port = port;
				// Default platform until server info replaces it.
				this.platform = "pc";
				try {
					final Context context = AppState.getApp();
					final PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					this.versionName = pkg.versionName;
					this.versionCode = pkg.versionCode;
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			/**
			 * Once started stays true, so a stopped connection cannot be started again; connectTo
			 * creates a new object instead.
			 */
			public void start() {
				if (!this.started.get()) {
					this.started.set(true);
					this.worker = new Thread(this);
					this.worker.start();
				}
			}

			@Override
			public void run() {
				// The worker builds the client and publishes it under the lock unless stop() came
				// first; one that stop() stopped while it was starting is stopped again after start().
				final TcpClient client = new TcpClient(this.host, this.port);
				client.pauseWrites();
				client.setReceiver(this);
				client.setCallback(this.session);
				// Under the lock, either stop() already ran and the client is never published, or
				// it is published and stop() will find and stop it.
				synchronized (this) {
					if (this.stopRequested.get()) return;
					this.client = client;
				}
				client.start();
				synchronized (this) {
					// Covers stop() arriving while client.start() ran: the client is stopped here
					// too.
					if (this.stopRequested.get()) client.stop();
				}
				// 等待服务器信息
				while (!this.stopRequested.get() && !this.serverInfoReceived.get()) {
					try {
						Thread.sleep(5);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
				// After a stop request the client is never attached; otherwise client info with
				// MAC, platform, version and library-mode admin flag is sent right after attach.
				if (!this.stopRequested.get()) {
					this.session.attach(client);
					// 发送客户信息
					MsgClientInfo info = new MsgClientInfo();
					info.mac = NetUtils.getMacAddress();
					info.platform = "android";
					info.versionCode = this.versionCode;
					info.versionName = this.versionName;
					info.admin = AppState.isLibraryMode();
					// 发送
					session.send(null, info);
				}
			}

			@Override
			public void onReceive2(String address, byte[] data, int offset, int length) {
				// Only MsgServerInfo is read here; any other message or unparsable data is ignored
				// by this receiver.
				final Message2 msg = Message2.fromBytes(data, offset, length);
				if (msg != null && msg instanceof MsgServerInfo) {
					final MsgServerInfo info = (MsgServerInfo) msg;
					this.ftpUrl = info.ftpUrl;
					this.httpUrl = info.httpUrl;
					this.serverName = info.name;
					this.screenWidth = info.screenWidth;
					this.screenHeight = info.screenHeight;
					this.platform = info.platform;
					this.maxClients = info.maxClients;
					// Version 5 support needs both the server flag and a positive client limit.
					this.supportsV5 = info.version5x && this.maxClients > 0;
					this.serverInfoReceived.set(true);
					Log.d(getClass().getSimpleName(), msg.toString());
				}
			}

			/**
			 * Stopping blocks until the worker ends, then detaches and drops the session; a
			 * connection that was never started does nothing.
			 */
			public void stop() {
				if (this.started.get()) {
					synchronized (this) {
						this.stopRequested.set(true);
						if (this.client != null) {
							this.client.stop();
							this.client.setReceiver(null);
							this.client.setCallback(null);
							this.client = null;
						}
					}
					try {
						// Blocks the caller until the worker ends; reset() and connectTo() are
						// synchronized, so other callers of those wait too.
						this.worker.join();
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					this.worker = null;
					// 解除
					this.session.detach();
					this.session = null;
					this.serverInfoReceived.set(false);
				}
			}
		}

		// 保持系统不休眠
		@SuppressLint("WakelockTimeout")
		private void acquireWakeLock() {
			// The lock is created once and acquired without a timeout; the isHeld check keeps
			// repeated calls from stacking acquisitions on a reference-counted lock, so one
			// release frees it.
			if (this.wakeLock == null) {
				final PowerManager pm = (PowerManager) RemoteControlService.this.getSystemService(Context.POWER_SERVICE);
				this.wakeLock = pm.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "IK_Remote");
			}
			if (!this.wakeLock.isHeld()) {
				this.wakeLock.acquire();
			}
		}

		private void releaseWakeLock() {
			// Releases only a lock that exists and is held, so calls with nothing active do
			// nothing.
			if (this.wakeLock != null) {
				if (this.wakeLock.isHeld()) {
					this.wakeLock.release();
				}
			}
		}

		/**
		 * Rebuilt whenever casting or the route changes. Tapping the notification broadcasts
		 * homeAction; the action0 icon shows the casting state, is cleared with resource 0 when
		 * the route is disabled, and toggles casting only in library mode.
		 */
		private Notification buildNotification() {
			final Context context = RemoteControlService.this.getApplicationContext();
			final Notification.Builder builder = new Notification.Builder(context)
					.setTicker(RemoteControlService.this.getString(AppResources.Strings.notification_title) + getServerAddress())
					.setContentTitle(RemoteControlService.this.getString(AppResources.Strings.notification_title))
					.setContentText(RemoteControlService.this.getString(AppResources.Strings.notification_content))
					.setSmallIcon(getApplicationInfo().icon)
					.setWhen(System.currentTimeMillis());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				builder.setChannelId(AppState.getChannelId());
			}
			// Open the main activity
			PendingIntent onClick = PendingIntent.getBroadcast(context, 0, new Intent(this.homeAction), 0);
			builder.setContentIntent(onClick);
			// Custom remote view
			final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), AppResources.Layouts.notification_content);
			remoteViews.setImageViewResource(AppResources.Ids.icon, getApplicationInfo().icon);
			remoteViews.setTextViewText(AppResources.Ids.title, getString(AppResources.Strings.notification_title));
			remoteViews.setTextViewText(AppResources.Ids.text, getString(AppResources.Strings.notification_content));
			if (this.routeAvailable) {
				remoteViews.setImageViewResource(AppResources.Ids.action0, isCasting() ? AppResources.Icons.ic_media_route_activated
						: AppResources.Icons.ic_media_route_gray);
			} else {
				remoteViews.setImageViewResource(AppResources.Ids.action0, 0);
			}
			// Custom set the toggle mirror button onclick
			if (AppState.isLibraryMode()) {
				onClick = PendingIntent.getBroadcast(context, 0, new Intent(this.toggleAction), 0);
				remoteViews.setOnClickPendingIntent(AppResources.Ids.action0, onClick);
			} else {
				remoteViews.setOnClickPendingIntent(AppResources.Ids.action0, null);
			}
			builder.setContent(remoteViews);
			final Notification notification = builder.build();
			// Both flags keep the notification from being swiped away while the session runs.
			notification.flags = Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
			return notification;
		}
		//----------------------------------------------------------------------启动网络服务
		private void startWebServer() {
			// On an IOException the server is stopped and the field cleared, so a later onAttached
			// tries again.
			if (this.webServer == null) {
				this.webServer = new WebServer();
				try {
					this.webServer.start();
				} catch (IOException ex) {
					Log.e(getClass().getSimpleName(), "启动WebServer失败！");
					ex.printStackTrace();
					stopWebServer();
				}
			}
		}

		private void stopWebServer() {
			if (this.webServer != null) {
				this.webServer.stop();
				this.webServer = null;
			}
		}

		/**
		 * The blocking reset runs on a new thread; the discovery screen then opens on the handler
		 * only when the device has an address, with auto connect requested.
		 */
		private void openFindServer() {
			new Thread() {
				@Override
				public void run() {
					reset();
					post(new Runnable() {
						@Override
						public void run() {
							if (getAddress() != null) {
								final Intent intent = new Intent(getApplicationContext(), FindServerActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
								intent.putExtra("auto_connect", true);
								startActivity(intent);
							}
						}
					});
				}
			}.start();
		}

		@Override
		public synchronized void reset() {
			if (this.serverConnection != null) {
				this.serverConnection.stop();
				this.serverConnection = null;
			}
		}


		@Override
		public void openImage(Uri uri) {
			// Local files are queued with TaskManager; other URIs are sent as type 1 URLs.
			// openDocument below does the same with type 0.
			if ("file".equals(uri.getScheme())) {
				TaskManager.getInstance().enqueue(new File(uri.getPath()));
			} else {
				send(null, new MsgOpenURL(resolveUriPath(uri), 1));
			}
		}

		@Override
		public void openDocument(Uri uri) {
			if ("file".equals(uri.getScheme())) {
				TaskManager.getInstance().enqueue(new File(uri.getPath()));
			} else {
				send(null, new MsgOpenURL(resolveUriPath(uri), 0));
			}
		}

		@Override
		public void openAudio(Uri uri) {
			// Same routing as openVideo: web server URL on the same subnet, file streaming
			// otherwise.
			if ("file".equals(uri.getScheme())) {
				if (isOnServerSubnet()) {
					openUrl(WebServer.getUrl(new File(uri.getPath())));
				} else {
					startFileStream(new File(uri.getPath()));
				}
			} else {
				openUrl(resolveUriPath(uri));
			}
		}

		@Override
		public void setSlideListener(SlideListener listener) {
			this.slideListener = listener;
		}

		@Override
		public void setStatusListener(RecordListener listener) {
			this.recordingCallback = listener;
		}

		@Override
		public void setPlaybackListener(PlaybackListener listener) {
			this.mediaPlayerListener = listener;
		}

		@Override
		public void setRemoteStateListener(RemoteStateListener listener) {
			this.lifecycleListener = listener;
			if (listener != null) {
				if (this.started) {
					listener.onAttach(this);
				} else {
					listener.onDetach(this);
				}
			}
		}

		@Override
		public void setSecondRemoteStateListener(RemoteStateListener listener) {
			// This sets the second lifecycle listener and does not notify it right away, unlike
			// setRemoteStateListener.
			this.secondLifecycleListener = listener;
		}

		@Override
		public void setBrushListener(BrushListener listener) {
			this.brushListener = listener;
		}

		@Override
		public void setDrawingBoardListener(DrawingBoardListener listener) {
			this.drawingBoardListener = listener;
		}

		@Override
		public void setForceStopListener(ForceStopListener listener) {
			this.forceStopListener = listener;
		}

		@Override
		public void setEventListener(ScreenListener listener) {
			this.screenListener = listener;
			if (listener != null) {
				if (this.started) {
					listener.onAttach(this);
					final int width = getWidth();
					final int height = getHeight();
					if (width > 0 && height > 0) {
						listener.onSizeChanged(this, width, height);
					}
				} else {
					listener.onDetach(this);
				}
			}
		}

		@Override
		public void setGlassListener(GlassListener listener) {
			this.glassListener = listener;
		}

		@Override
		public void setProjectionListener(ProjectionListener listener) {
			this.projectionListener = listener;
		}

		@Override
		public void setActionListener(ReadyListener listener) {
			this.connectListener = listener;
		}

	}
	//----------------------------------------------------------------------录屏
	private static final class ScreenForwarder implements ScreenCapture.Listener {

		private final MessageChannel sink;
		private byte[] buffer;

		ScreenForwarder(MessageChannel sink) {
			this.sink = sink;
		}

		public void start(Context context, MediaProjection projection) {
			// Starts capture only once per forwarder; the 720p cap is applied first when AppState
			// asks for it.
			if (!ScreenCapture.getInstance().hasListener(this)) {
				if (AppState.castAt720p) {
					ScreenCapture.getInstance().setQuality(ScreenCapture.Quality.MAX_720P);
				}
				ScreenCapture.getInstance().start(context, projection, this);
			}
		}
		@Override
		public void onStopped(ScreenCapture capture) {
			final MsgLiveClose msg = new MsgLiveClose();
			sink.send(null, msg);
		}
		@Override
		public void onFormat(ScreenCapture capture, MediaFormat format) {
			final MsgLiveOpen msg = new MsgLiveOpen();
			msg.width = capture.getWidth();
			msg.height = capture.getHeight();
			msg.bitrate = capture.getBitrate();
			msg.frameRate = capture.getFrameRate();
			msg.pixelFormat = 1;
			msg.setData(capture.getCodecData());
			sink.send(null, msg);
		}

		@Override
		public void onData(ScreenCapture capture, byte[] data, int offset, int length, long pts, int flags) {
			final MsgLiveData msg = new MsgLiveData(null, ScreenCapture.getFrameType(flags));
			// The buffer is reused across frames and grows only when a frame plus 4096 bytes of
			// headroom does not fit, so a 10000-byte frame needs 14096.
			final int bufSize = length + 256 * 16;
			if (this.buffer == null || this.buffer.length < bufSize) {
				this.buffer = new byte[bufSize];
			}
			final int encodedLen = capture.encode(data, offset, length, flags, this.buffer);
			msg.setBuffer(this.buffer, 0, encodedLen);
			sink.send(null, msg);
		}

		public void stop(boolean withoutProjection) {
			// Stops capture only if this forwarder is still registered with it.
			if (ScreenCapture.getInstance().hasListener(this)) {
				ScreenCapture.getInstance().stop(this, withoutProjection);
			}
		}
	}
	//----------------------------------------------------------------------录音
	private static final class AudioForwarder implements AudioRecorder.Listener {

		private boolean paused;
		private byte[] buffer;
		private final MessageChannel sink;
		private final boolean playerMode;

		AudioForwarder(MessageChannel sink, boolean playerMode) {
			this.sink = sink;
			this.playerMode = playerMode;
		}

		private void setPaused(boolean paused) {
			this.paused = paused;
		}

		public void register() {
			// Registration is skipped when already present, so repeated calls do not add the
			// listener twice.
			if (!AudioRecorder.getInstance().hasListener(this)) {
				AudioRecorder.getInstance().addListener(this);
			}
		}

		public void unregister() {
			if (AudioRecorder.getInstance().hasListener(this)) {
				AudioRecorder.getInstance().removeListener(this);
			}
		}

		@Override
		public void onStopped(AudioRecorder recorder) {
			if (this.playerMode) {
				final MsgAudioPlayStop msg = new MsgAudioPlayStop();
				this.sink.send(null, msg);
			}
		}

		@Override
		public void onFormat(AudioRecorder recorder, MediaFormat format) {
			if (this.playerMode) {
				final int sampleRate = recorder.getSampleRate();
				final int channelCount = recorder.getChannelCount();
				final MsgAudioPlayStart msg = new MsgAudioPlayStart(sampleRate, channelCount);
				this.sink.send(null, msg);
			}
		}

		@Override
		public void onData(AudioRecorder recorder, byte[] data, int offset, int length, long pts, int flags) {
			// While paused, frames are dropped rather than buffered.
			if (!this.paused) {
				// The buffer is reused and grows only when the frame plus 7 bytes does not fit.
				final int encodeBufLen = length + 7;
				if (this.buffer == null || this.buffer.length < encodeBufLen) {
					this.buffer = new byte[encodeBufLen];
				}
				final Message2 msg = this.playerMode ? new MsgAudioPlayData() : new MsgVoiceData(null, pts);
				final int encodedLen = recorder.process(data, offset, length, this.buffer);
				msg.setBuffer(this.buffer, 0, encodedLen);
				this.sink.send(null, msg);
			}
		}
	}
	//----------------------------------------------------------------------系统音频
	private static final class AudioPlayForwarder implements AudioPlayer.Listener {

		private final MessageChannel sink;
		private byte[] buffer;
		private AudioPlayer player;

		AudioPlayForwarder(MessageChannel sink) {
			this.sink = sink;
			this.player = new AudioPlayer(this);
		}

		public void start() {
			this.player.start();
		}

		@Override
		public void onStopped(AudioPlayer player) {
			final MsgAudioPlayStop msg = new MsgAudioPlayStop();
			this.sink.send(null, msg);
		}

		@Override
		public void onFormat(AudioPlayer player, MediaFormat format) {
			final int sampleRate = player.getSampleRate();
			final int channelCount = player.getChannelCount();
			final MsgAudioPlayStart msg = new MsgAudioPlayStart(sampleRate, channelCount);
			this.sink.send(null, msg);
		}

		@Override
		public void onData(AudioPlayer player, byte[] data, int offset, int length, long pts, int flags) {
			// Same reusable buffer rule as AudioForwarder: grows only when the frame plus 7 bytes
			// does not fit.
			final int encodeBufLen = length + 7;
			if (this.buffer == null || this.buffer.length < encodeBufLen) {
				this.buffer = new byte[encodeBufLen];
			}
			final MsgAudioPlayData msg = new MsgAudioPlayData();
			final int encodedLen = player.frame(data, offset, length, this.buffer);
			msg.setBuffer(this.buffer, 0, encodedLen);
			this.sink.send(null, msg);
		}

		public void stop() {
			this.player.stop();
		}
	}
}

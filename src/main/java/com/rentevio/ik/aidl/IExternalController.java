/*
 * Defines the Binder service for remote control. A caller can query and toggle lock, blank screen,
 * monitoring, pause and recording; send JSON messages and commands; and register connection and
 * tool callbacks. Only the receiving stub appears here. Its constructor registers the object under
 * DESCRIPTOR. onTransact decodes each incoming call, invokes the abstract method and writes back a
 * result. Boolean results go back as an int, 1 or 0. Listener arguments arrive as binders and are
 * turned into callable objects by the asInterface of IConnectionStateListener and
 * IToolsStateListener, so the service can call back into the client.
 */
package com.rentevio.ik.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 外控接口 <br/>
 * com.rentevio.core.ik.IExternalController
 */
public interface IExternalController extends IInterface {

	/**
	 * Callers must write this same string as the interface token. If they do not, enforceInterface
	 * in onTransact rejects the call.
	 */
	String DESCRIPTOR = "com.rentevio.core.ik.IExternalController";

	/** 连接是否有效 */
	boolean isActive();

	/** 断开连接 */
	void disconnect();

	/** 发送 json 消息 */
	void sendMessage(String json);

	/** 发送指令 */
	void sendCommand(String command);

	/** 设置连接状态监听 */
	void addConnectionStateListener(IConnectionStateListener listener);

	/** 桌面锁定是否开启 */
	boolean isLocked();

	/** 锁定桌面 */
	void lock();

	/** 解锁桌面 */
	void unlock();

	/** 黑屏是否开启 */
	boolean isBlanked();

	/** 黑屏 */
	void blank();

	/** 取消黑屏 */
	void unblank();

	/** 屏幕监控是否开启 */
	boolean isMonitoring();

	/** 开始屏幕监控 */
	void startMonitoring();

	/** 停止屏幕监控 */
	void stopMonitoring();

	/** 屏幕录制/广播是否暂停 */
	boolean isPaused();

	/** 暂停屏幕录制/广播 */
	void pause();

	/** 继续屏幕录制/广播 */
	void resume();

	/** 录屏是否开启 */
	boolean isRecording();

	/** 开始录屏 */
	void startRecording();

	/** 停止录屏 */
	void stopRecording();

	/** 设置教具监听 */
	void addToolsStateListener(IToolsStateListener listener);

	abstract class ExternalControllerStub extends Binder implements IExternalController {

		/** 构造外控AIDL */
		public ExternalControllerStub() {
			// Registers this object under DESCRIPTOR. A queryLocalInterface with that descriptor
			// in the same process then returns this object itself, and in-process callers skip
			// marshalling.
			this.attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Every call case follows one order: check the token, read any argument, call the method,
		 * write the no-exception marker, then write the result if there is one. A caller reads
		 * back in the same order.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_isActive: {
				data.enforceInterface(DESCRIPTOR);
				boolean _r = this.isActive();
				reply.writeNoException();
				// The boolean goes back as an int. true becomes 1 and false becomes 0, so a caller
				// reading the reply should treat any nonzero value as true.
				reply.writeInt(((_r) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_disconnect: {
				data.enforceInterface(DESCRIPTOR);
				this.disconnect();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendMessage: {
				data.enforceInterface(DESCRIPTOR);
				// Whatever string the caller wrote is passed through without checks, including
				// null if the caller wrote null.
				String json = data.readString();
				this.sendMessage(json);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_addConnectionStateListener: {
				data.enforceInterface(DESCRIPTOR);
				// If the caller sent a null binder, asInterface returns null and
				// addConnectionStateListener receives null. A binder from another process becomes
				// a proxy whose calls travel back to that process.
				IConnectionStateListener listener = IConnectionStateListener.ConnectionStateListenerStub.asInterface(data.readStrongBinder());
				this.addConnectionStateListener(listener);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isLocked: {
				data.enforceInterface(DESCRIPTOR);
				boolean _r = this.isLocked();
				reply.writeNoException();
				reply.writeInt(((_r) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_lock: {
				data.enforceInterface(DESCRIPTOR);
				this.lock();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unlock: {
				data.enforceInterface(DESCRIPTOR);
				this.unlock();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isBlanked: {
				data.enforceInterface(DESCRIPTOR);
				boolean _r = this.isBlanked();
				reply.writeNoException();
				reply.writeInt(((_r) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_blank: {
				data.enforceInterface(DESCRIPTOR);
				this.blank();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unblank: {
				data.enforceInterface(DESCRIPTOR);
				this.unblank();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isMonitoring: {
				data.enforceInterface(DESCRIPTOR);
				boolean _r = this.isMonitoring();
				reply.writeNoException();
				reply.writeInt(((_r) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_startMonitoring: {
				data.enforceInterface(DESCRIPTOR);
				this.startMonitoring();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopMonitoring: {
				data.enforceInterface(DESCRIPTOR);
				this.stopMonitoring();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isPaused: {
				data.enforceInterface(DESCRIPTOR);
				boolean _r = this.isPaused();
				reply.writeNoException();
				reply.writeInt(((_r) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_pause: {
				data.enforceInterface(DESCRIPTOR);
				this.pause();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_resume: {
				data.enforceInterface(DESCRIPTOR);
				this.resume();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isRecording: {
				data.enforceInterface(DESCRIPTOR);
				boolean _r = this.isRecording();
				reply.writeNoException();
				reply.writeInt(((_r) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_startRecording: {
				data.enforceInterface(DESCRIPTOR);
				this.startRecording();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stopRecording: {
				data.enforceInterface(DESCRIPTOR);
				this.stopRecording();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_addToolsStateListener: {
				data.enforceInterface(DESCRIPTOR);
				// Same decoding as the connection listener above, but through
				// IToolsStateListener's asInterface.
				IToolsStateListener listener = IToolsStateListener.ToolsStateListenerStub.asInterface(data.readStrongBinder());
				this.addToolsStateListener(listener);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_sendCommand: {
				data.enforceInterface(DESCRIPTOR);
				String command = data.readString();
				this.sendCommand(command);
				reply.writeNoException();
				return true;
			}
			}
			// Any code not matched above, for example one above FIRST_CALL_TRANSACTION + 20, is
			// left to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}
	}

	/**
	 * Codes are not in declaration order. isActive is + 0, sendMessage is + 1 and disconnect is +
	 * 2, and sendCommand, declared fourth, is + 20. A client must use these exact numbers. Since
	 * FIRST_CALL_TRANSACTION is 1, sendCommand travels as code 21.
	 */
	int TRANSACTION_isActive = IBinder.FIRST_CALL_TRANSACTION + 0;
	int TRANSACTION_disconnect = IBinder.FIRST_CALL_TRANSACTION + 2;
	int TRANSACTION_sendMessage = IBinder.FIRST_CALL_TRANSACTION + 1;
	int TRANSACTION_addConnectionStateListener = IBinder.FIRST_CALL_TRANSACTION + 3;
	int TRANSACTION_isLocked = IBinder.FIRST_CALL_TRANSACTION + 4;
	int TRANSACTION_lock = IBinder.FIRST_CALL_TRANSACTION + 5;
	int TRANSACTION_unlock = IBinder.FIRST_CALL_TRANSACTION + 6;
	int TRANSACTION_isBlanked = IBinder.FIRST_CALL_TRANSACTION + 7;
	int TRANSACTION_blank = IBinder.FIRST_CALL_TRANSACTION + 8;
	int TRANSACTION_unblank = IBinder.FIRST_CALL_TRANSACTION + 9;
	int TRANSACTION_isMonitoring = IBinder.FIRST_CALL_TRANSACTION + 10;
	int TRANSACTION_startMonitoring = IBinder.FIRST_CALL_TRANSACTION + 11;
	int TRANSACTION_stopMonitoring = IBinder.FIRST_CALL_TRANSACTION + 12;
	int TRANSACTION_isPaused = IBinder.FIRST_CALL_TRANSACTION + 13;
	int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 14;
	int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 15;
	int TRANSACTION_isRecording = IBinder.FIRST_CALL_TRANSACTION + 16;
	int TRANSACTION_startRecording = IBinder.FIRST_CALL_TRANSACTION + 17;
	int TRANSACTION_stopRecording = IBinder.FIRST_CALL_TRANSACTION + 18;
	int TRANSACTION_addToolsStateListener = IBinder.FIRST_CALL_TRANSACTION + 19;
	int TRANSACTION_sendCommand = IBinder.FIRST_CALL_TRANSACTION + 20;

}

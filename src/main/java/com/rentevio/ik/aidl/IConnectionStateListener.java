/*
 * Defines a Binder callback that tells a client when a connection is made or lost, through two
 * calls that carry no arguments. The proxy runs in the caller's process: it writes the interface
 * token, sends the call's transaction code synchronously, then rethrows any exception the far side
 * reported. The stub runs on the receiving side: it checks the token and calls the matching
 * abstract method. DESCRIPTOR and the two transaction codes must agree on both sides.
 */
package com.rentevio.ik.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 连接状态监听
 */
public interface IConnectionStateListener extends IInterface {

	/** 连接成功 */
	void onConnected() throws RemoteException;

	/** 断开连接 */
	void onDisconnected() throws RemoteException;

	abstract class ConnectionStateListenerStub extends Binder implements IConnectionStateListener {

		/**
		 * Null gives null. If this process holds a local object registered under DESCRIPTOR, that
		 * object is returned and called directly; any other binder is wrapped in a proxy that
		 * marshals each call.
		 */
		public static IConnectionStateListener asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IConnectionStateListener)
				return (IConnectionStateListener) iin;
			return new ConnectionStateListenerProxy(obj);
		}

		/**
		 * Answers the platform's descriptor query with DESCRIPTOR. enforceInterface throws when
		 * the incoming token does not match. Codes not handled here fall through to Binder's
		 * default handling.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_onConnected:
				data.enforceInterface(DESCRIPTOR);
				this.onConnected();
				reply.writeNoException();
				return true;
			case TRANSACTION_onDisconnected:
				data.enforceInterface(DESCRIPTOR);
				this.onDisconnected();
				reply.writeNoException();
				return true;
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class ConnectionStateListenerProxy implements IConnectionStateListener {
			private IBinder binder;

			ConnectionStateListenerProxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public void onConnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					// Flags 0 makes a blocking two-way call. readException rethrows in this
					// process any exception the stub wrote into the reply.
					binder.transact(TRANSACTION_onConnected, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public void onDisconnected() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					binder.transact(TRANSACTION_onDisconnected, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}

	/**
	 * Both processes must use these exact values. onConnected is FIRST_CALL_TRANSACTION + 0 and
	 * onDisconnected is + 1.
	 */
	static final java.lang.String DESCRIPTOR = "com.rentevio.core.ik.IConnectionStateListener";
	static final int TRANSACTION_onConnected = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_onDisconnected = IBinder.FIRST_CALL_TRANSACTION + 1;
}

/*
 * Defines a Binder callback that reports whether five tools are visible: pen, eraser, laser,
 * highlighter and timer. Each call carries one boolean. The proxy writes the interface token and
 * then the flag as an int, 1 or 0, makes a blocking call and rethrows any remote exception. The
 * stub checks the token, reads the int and treats any nonzero value as true before calling the
 * matching setter. asInterface decides which side a holder talks to: the local object itself, or a
 * proxy around a remote binder.
 */
package com.rentevio.ik.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** 教具开关状态监听 */
public interface IToolsStateListener extends IInterface {

	/** 笔是否显示 */
	void setPenVisible(boolean visible) throws RemoteException;

	/** 橡皮擦是否显示 */
	void setEraserVisible(boolean visible) throws RemoteException;

	/** 激光笔是否显示 */
	void setLaserVisible(boolean visible) throws RemoteException;

	/** 荧光笔是否显示 */
	void setHighlighterVisible(boolean visible) throws RemoteException;

	/** 计时器是否显示 */
	void setTimerVisible(boolean visible) throws RemoteException;

	abstract class ToolsStateListenerStub extends Binder implements IToolsStateListener {

		/**
		 * A null binder yields null. A binder whose local interface under DESCRIPTOR is an
		 * IToolsStateListener is used directly, with no parcel traffic. Anything else gets a new
		 * proxy on each call.
		 */
		public static IToolsStateListener asInterface(IBinder obj) {
			if (obj == null)
				return null;
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof IToolsStateListener) {
				return (IToolsStateListener) iin;
			}
			return new ToolsStateListenerProxy(obj);
		}

		/**
		 * Each case checks the token before reading the argument. A parcel from a different
		 * interface therefore fails before any setter runs.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_setPenVisible: {
				data.enforceInterface(DESCRIPTOR);
				// The proxy only ever writes 1 or 0. A sender that writes another value, such as
				// 2, is still read as true, because the test is nonzero.
				boolean visible = data.readInt() != 0;
				this.setPenVisible(visible);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setEraserVisible: {
				data.enforceInterface(DESCRIPTOR);
				boolean visible = data.readInt() != 0;
				this.setEraserVisible(visible);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setLaserVisible: {
				data.enforceInterface(DESCRIPTOR);
				boolean visible = data.readInt() != 0;
				this.setLaserVisible(visible);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setHighlighterVisible: {
				data.enforceInterface(DESCRIPTOR);
				boolean visible = data.readInt() != 0;
				this.setHighlighterVisible(visible);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setTimerVisible: {
				data.enforceInterface(DESCRIPTOR);
				boolean visible = data.readInt() != 0;
				this.setTimerVisible(visible);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Holds the remote binder. asBinder returns it so that the proxy can itself be sent on
		 * through another parcel.
		 */
		private static class ToolsStateListenerProxy implements IToolsStateListener {
			private IBinder binder;

			ToolsStateListenerProxy(IBinder binder) {
				this.binder = binder;
			}

			@Override
			public IBinder asBinder() {
				return binder;
			}

			@Override
			public void setPenVisible(boolean visible) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					// The token must come before the flag, because the stub reads the token first
					// and only then the int.
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(visible ? 1 : 0);
					binder.transact(TRANSACTION_setPenVisible, data, reply, 0);
					// The reply carries only an exception marker. If the remote setter threw, this
					// call rethrows that exception here.
					reply.readException();
				} finally {
					// Both parcels go back to the pool even when transact or readException throws,
					// so each call obtains fresh ones.
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setEraserVisible(boolean visible) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(visible ? 1 : 0);
					binder.transact(TRANSACTION_setEraserVisible, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setLaserVisible(boolean visible) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(visible ? 1 : 0);
					binder.transact(TRANSACTION_setLaserVisible, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setHighlighterVisible(boolean visible) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(visible ? 1 : 0);
					binder.transact(TRANSACTION_setHighlighterVisible, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void setTimerVisible(boolean visible) throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeInt(visible ? 1 : 0);
					// Uses the same marshalling as the other setters; only the transaction code
					// differs.
					binder.transact(TRANSACTION_setTimerVisible, data, reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

		}
	}

	/**
	 * The five codes run from FIRST_CALL_TRANSACTION + 0 for pen to + 4 for timer, in declaration
	 * order. Sender and receiver must agree on them.
	 */
	static final java.lang.String DESCRIPTOR = "com.rentevio.core.ik.IToolsStateListener";
	static final int TRANSACTION_setPenVisible = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_setEraserVisible = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_setLaserVisible = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_setHighlighterVisible = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_setTimerVisible = IBinder.FIRST_CALL_TRANSACTION + 4;

}

/*
 * Binder plumbing for the stream service. Stub unpacks parcels and calls the five abstract methods
 * on the service side, and Proxy packs client calls into parcels for a remote binder.
 * startStreaming, isReady and getPlayPort return a value in the reply. The two callback calls
 * carry a binder instead, which the stub turns back into an ISprdServiceCallback through that
 * interface's own asInterface.
 */
package com.gardario.android.tvulite.service;

/**
 * Binder interface of SprdService: start a stream, ask whether the player can start and on which
 * local port, and register for status reports.
 */
public interface ISprdService extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			ISprdService {
		private static final java.lang.String DESCRIPTOR = "com.gardario.android.tvulite.service.ISprdService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder and the local object itself for a same-process binder, so
		 * only cross-process clients get a Proxy.
		 */
		public static ISprdService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISprdService))) {
				return ((ISprdService) iin);
			}
			return new ISprdService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_startStreaming: {
				data.enforceInterface(DESCRIPTOR);
				// Reads the URL, then writes the no-exception marker before the result, the order
				// in which Proxy reads them back: readException, then readInt.
				boolean _result = this.startStreaming(data.readString());
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_isReady: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.isReady();
				reply.writeNoException();
				reply.writeInt(_result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getPlayPort: {
				data.enforceInterface(DESCRIPTOR);
				int _result = this.getPlayPort();
				reply.writeNoException();
				reply.writeInt(_result);
				return true;
			}
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				// The binder is rewrapped by ISprdServiceCallback.Stub.asInterface, so the service
				// receives a callback it can call back across processes, or null when none was
				// sent.
				this.registerCallback(ISprdServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				this.unregisterCallback(ISprdServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISprdService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Sends the call with an optional string or binder argument and returns the int
			 * answer, or 0 for calls without one.
			 */
			private int call(int code, java.lang.String url, android.os.IInterface cb,
					boolean hasResult) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (url != null) {
						_data.writeString(url);
					}
					// The binder slot is chosen by code, not by cb, so register and unregister
					// always write it, as null when cb is null, keeping the layout the stub's
					// readStrongBinder expects.
					if (code == Stub.TRANSACTION_registerCallback
							|| code == Stub.TRANSACTION_unregisterCallback) {
						_data.writeStrongBinder(((cb != null) ? (cb.asBinder()) : (null)));
					}
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
					// Calls without a result read nothing more from the reply; for example,
					// registerCallback passes hasResult false and gets 0, which it ignores.
					return hasResult ? _reply.readInt() : 0;
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean startStreaming(java.lang.String url) throws android.os.RemoteException {
				// The int answer becomes a boolean: 0 is false and anything else is true,
				// mirroring the 1 or 0 the stub writes.
				return 0 != call(Stub.TRANSACTION_startStreaming, url, null, true);
			}

			@Override
			public boolean isReady() throws android.os.RemoteException {
				return 0 != call(Stub.TRANSACTION_isReady, null, null, true);
			}

			@Override
			public int getPlayPort() throws android.os.RemoteException {
				return call(Stub.TRANSACTION_getPlayPort, null, null, true);
			}

			@Override
			public void registerCallback(ISprdServiceCallback cb) throws android.os.RemoteException {
				call(Stub.TRANSACTION_registerCallback, null, cb, false);
			}

			@Override
			public void unregisterCallback(ISprdServiceCallback cb) throws android.os.RemoteException {
				call(Stub.TRANSACTION_unregisterCallback, null, cb, false);
			}
		}

		/**
		 * Codes are FIRST_CALL_TRANSACTION plus the method index, shared by Stub and Proxy; both
		 * must change together.
		 */
		static final int TRANSACTION_startStreaming = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_isReady = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getPlayPort = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
		static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
	}

	public boolean startStreaming(String url) throws android.os.RemoteException;

	public boolean isReady() throws android.os.RemoteException;

	public int getPlayPort() throws android.os.RemoteException;

	public void registerCallback(ISprdServiceCallback cb) throws android.os.RemoteException;

	public void unregisterCallback(ISprdServiceCallback cb) throws android.os.RemoteException;
}

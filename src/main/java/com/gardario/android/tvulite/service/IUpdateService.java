/*
 * Binder plumbing for the update service's two calls, registerCallback and unregisterCallback.
 * Each carries a single callback binder and returns nothing. Proxy writes the token and the
 * binder, and Stub checks the token, rewraps the binder as an IUpdateServiceCallback and calls the
 * matching abstract method. asInterface gives the local object for a same-process binder and a
 * Proxy otherwise.
 */
package com.gardario.android.tvulite.service;

/**
 * Binder interface of UpdateService: register and unregister an IUpdateServiceCallback.
 */
public interface IUpdateService extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			IUpdateService {
		private static final java.lang.String DESCRIPTOR = "com.gardario.android.tvulite.service.IUpdateService";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IUpdateService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IUpdateService))) {
				return ((IUpdateService) iin);
			}
			return new IUpdateService.Stub.Proxy(obj);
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
			case TRANSACTION_registerCallback: {
				data.enforceInterface(DESCRIPTOR);
				// readStrongBinder may yield null, and asInterface then passes null on to
				// registerCallback.
				this.registerCallback(IUpdateServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				this.unregisterCallback(IUpdateServiceCallback.Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IUpdateService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Both calls share this helper and differ only in code, so the parcel layout is
			 * identical: the token, then one binder.
			 */
			private void call(int code, IUpdateServiceCallback cb) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder rather than skipped, keeping the
					// layout fixed for the stub's readStrongBinder.
					_data.writeStrongBinder(((cb != null) ? (cb.asBinder()) : (null)));
					mRemote.transact(code, _data, _reply, 0);
					// Rethrows any exception the service wrote into the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void registerCallback(IUpdateServiceCallback cb) throws android.os.RemoteException {
				call(Stub.TRANSACTION_registerCallback, cb);
			}

			@Override
			public void unregisterCallback(IUpdateServiceCallback cb) throws android.os.RemoteException {
				call(Stub.TRANSACTION_unregisterCallback, cb);
			}
		}

		/**
		 * Register is index 0 and unregister index 1 after FIRST_CALL_TRANSACTION; Stub and Proxy
		 * read these same constants.
		 */
		static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	public void registerCallback(IUpdateServiceCallback cb) throws android.os.RemoteException;

	public void unregisterCallback(IUpdateServiceCallback cb) throws android.os.RemoteException;
}

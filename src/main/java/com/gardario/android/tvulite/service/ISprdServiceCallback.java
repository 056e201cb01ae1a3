/*
 * Binder plumbing for the stream status callback. Proxy packs a status and a param into a parcel,
 * and Stub reads them back and calls onStreamStatusChange on the receiving side. asInterface hands
 * back the local object for a same-process binder and a Proxy otherwise.
 */
package com.gardario.android.tvulite.service;

/**
 * Binder callback through which SprdService reports each stream status with its param.
 */
public interface ISprdServiceCallback extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			ISprdServiceCallback {
		private static final java.lang.String DESCRIPTOR = "com.gardario.android.tvulite.service.ISprdServiceCallback";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static ISprdServiceCallback asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof ISprdServiceCallback))) {
				return ((ISprdServiceCallback) iin);
			}
			return new ISprdServiceCallback.Stub.Proxy(obj);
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
			case TRANSACTION_onStreamStatusChange: {
				data.enforceInterface(DESCRIPTOR);
				// The two ints are read in the order Proxy writes them, status first and then
				// param; swapping either side swaps the values.
				int _arg0 = data.readInt();
				int _arg1 = data.readInt();
				this.onStreamStatusChange(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements ISprdServiceCallback {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void onStreamStatusChange(int status, int param)
					throws android.os.RemoteException {
				// Both parcels come from the pool and go back in finally, even when transact or
				// readException throws.
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(status);
					_data.writeInt(param);
					mRemote.transact(Stub.TRANSACTION_onStreamStatusChange, _data, _reply, 0);
					// The call is synchronous (flags 0): it waits for the receiver and rethrows
					// any exception written into the reply.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * The only call code, index 0 after FIRST_CALL_TRANSACTION.
		 */
		static final int TRANSACTION_onStreamStatusChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public void onStreamStatusChange(int status, int param) throws android.os.RemoteException;
}

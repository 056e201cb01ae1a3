/*
 * Declares a binder interface for registering and unregistering a callback with a channel service,
 * across processes or within one. Stub is the service-side base: it attaches itself under
 * DESCRIPTOR, and onTransact reads each incoming parcel and calls the matching abstract method.
 * Proxy is the client side: it writes the interface token and the callback binder into a parcel
 * and sends it with the matching transaction code. asInterface picks between the two, returning
 * the local object when the binder lives in this process.
 */
package com.gardario.android.tvulite.service;

public interface IChannelService extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			IChannelService {
		/**
		 * Sent as the interface token by Proxy and checked by enforceInterface, so both sides must
		 * use the same string.
		 */
		private static final java.lang.String DESCRIPTOR = "com.gardario.android.tvulite.service.IChannelService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			// attachInterface lets queryLocalInterface on this binder return the object itself,
			// which asInterface relies on.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.gardario.android.tvulite.service.IChannelService interface,
		 * generating a proxy if needed.
		 */
		public static com.gardario.android.tvulite.service.IChannelService asInterface(
				android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = (android.os.IInterface) obj
					.queryLocalInterface(DESCRIPTOR);
			// A null or foreign result means the binder is remote, so calls go through a Proxy.
			if (((iin != null) && (iin instanceof com.gardario.android.tvulite.service.IChannelService))) {
				return ((com.gardario.android.tvulite.service.IChannelService) iin);
			}
			return new com.gardario.android.tvulite.service.IChannelService.Stub.Proxy(
					obj);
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
			// INTERFACE_TRANSACTION answers with the descriptor, so a caller can ask which
			// interface this binder implements.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_registerCallback: {
				// enforceInterface rejects a parcel whose token differs from DESCRIPTOR before any
				// argument is read.
				data.enforceInterface(DESCRIPTOR);
				com.gardario.android.tvulite.service.IChannelServiceCallback _arg0;
				// The callback arrives as a binder and becomes an IChannelServiceCallback through
				// that interface's own Stub.asInterface.
				_arg0 = com.gardario.android.tvulite.service.IChannelServiceCallback.Stub
						.asInterface(data.readStrongBinder());
				this.registerCallback(_arg0);
				// writeNoException lets the proxy's readException return normally.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_unregisterCallback: {
				data.enforceInterface(DESCRIPTOR);
				com.gardario.android.tvulite.service.IChannelServiceCallback _arg0;
				_arg0 = com.gardario.android.tvulite.service.IChannelServiceCallback.Stub
						.asInterface(data.readStrongBinder());
				this.unregisterCallback(_arg0);
				reply.writeNoException();
				return true;
			}
			}

			// Unknown codes fall through to Binder's default handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				com.gardario.android.tvulite.service.IChannelService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public java.lang.String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void registerCallback(
					com.gardario.android.tvulite.service.IChannelServiceCallback cb)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// A null callback is sent as a null binder.
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder())
							: (null)));
					// Flags 0 makes the call wait for the reply; readException then rethrows an
					// exception that the service reported.
					mRemote.transact(Stub.TRANSACTION_registerCallback, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					// Parcels come from a pool, so both are recycled even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void unregisterCallback(
					com.gardario.android.tvulite.service.IChannelServiceCallback cb)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder((((cb != null)) ? (cb.asBinder())
							: (null)));
					mRemote.transact(Stub.TRANSACTION_unregisterCallback,
							_data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION, with register at +0 and unregister at +1;
		 * renumbering them breaks peers built with the old values.
		 */
		static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
	}

	public void registerCallback(IChannelServiceCallback cb)
			throws android.os.RemoteException;

	public void unregisterCallback(IChannelServiceCallback cb)
			throws android.os.RemoteException;
}

/*
 * Binder plumbing for the channel-update callback. Stub receives transactions and dispatches them
 * to the four abstract methods, and Proxy turns calls on a remote binder into parcels. asInterface
 * picks between the two, returning the local object when the binder lives in this process. Each
 * transaction code is FIRST_CALL_TRANSACTION plus the method's index, and both sides must agree on
 * it and on the parcel layout.
 */
package com.gardario.android.tvulite.service;

/**
 * Binder callback through which ChannelService tells its clients about channel list updates.
 */
public interface IChannelServiceCallback extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			IChannelServiceCallback {
		/**
		 * Interface token written by Proxy and checked by enforceInterface in onTransact; both
		 * ends must use the same string or the calls are refused.
		 */
		private static final java.lang.String DESCRIPTOR = "com.gardario.android.tvulite.service.IChannelServiceCallback";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Null in, null out; a same-process binder is returned as itself so calls skip parceling,
		 * otherwise a Proxy wraps it.
		 */
		public static IChannelServiceCallback asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IChannelServiceCallback))) {
				return ((IChannelServiceCallback) iin);
			}
			return new IChannelServiceCallback.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			// Codes not matched here go to Binder.onTransact, which handles the system codes and
			// returns false for unknown ones.
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_channelListUpdate: {
				data.enforceInterface(DESCRIPTOR);
				this.channelListUpdate();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_channelStaticListUpdated: {
				data.enforceInterface(DESCRIPTOR);
				this.channelStaticListUpdated(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_channelDynamicListUpdated: {
				data.enforceInterface(DESCRIPTOR);
				this.channelDynamicListUpdated(data.readString());
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_channelListUpdated: {
				data.enforceInterface(DESCRIPTOR);
				// The flag travels as an int; any nonzero value reads as true, matching the 1 or 0
				// that Proxy writes.
				this.channelListUpdated(0 != data.readInt());
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IChannelServiceCallback {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			/**
			 * Shared marshaling writes the token, then the string only when given and the int only
			 * when given, so each call's parcel holds just its own argument; the parcels are
			 * recycled in finally even when transact throws.
			 */
			private void call(int code, java.lang.String s, java.lang.Integer i)
					throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					if (s != null) {
						_data.writeString(s);
					}
					if (i != null) {
						_data.writeInt(i);
					}
					mRemote.transact(code, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void channelListUpdate() throws android.os.RemoteException {
				call(Stub.TRANSACTION_channelListUpdate, null, null);
			}

			@Override
			public void channelStaticListUpdated(java.lang.String version)
					throws android.os.RemoteException {
				call(Stub.TRANSACTION_channelStaticListUpdated, version, null);
			}

			@Override
			public void channelDynamicListUpdated(java.lang.String version)
					throws android.os.RemoteException {
				call(Stub.TRANSACTION_channelDynamicListUpdated, version, null);
			}

			@Override
			public void channelListUpdated(boolean success)
					throws android.os.RemoteException {
				call(Stub.TRANSACTION_channelListUpdated, null, success ? 1 : 0);
			}
		}

		/**
		 * Proxy sends and Stub switches on these same values; reordering them changes what each
		 * code means on the wire.
		 */
		static final int TRANSACTION_channelListUpdate = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_channelStaticListUpdated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_channelDynamicListUpdated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_channelListUpdated = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
	}

	public void channelListUpdate() throws android.os.RemoteException;

	public void channelStaticListUpdated(String version) throws android.os.RemoteException;

	public void channelDynamicListUpdated(String version) throws android.os.RemoteException;

	public void channelListUpdated(boolean success) throws android.os.RemoteException;
}

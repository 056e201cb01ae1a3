/*
 * Declares a binder interface with one call, download, which takes a url and a path string and
 * returns a string, usable across processes or within one. Stub decodes incoming parcels on the
 * service side and calls download; Proxy encodes the call on the client side. asInterface returns
 * the local object when the binder is in this process and a Proxy otherwise.
 */
package com.gardario.android.tvulite.service;

public interface IDownloadService extends android.os.IInterface {
	/**
	 * Local-side IPC implementation stub class.
	 */
	public static abstract class Stub extends android.os.Binder implements
			IDownloadService {
		/**
		 * Interface token written by Proxy and checked by enforceInterface; both sides must hold
		 * the same string.
		 */
		private static final String DESCRIPTOR = "com.gardario.android.tvulite.service.IDownloadService";

		/** Construct the stub at attach it to the interface. */
		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Cast an IBinder object into an
		 * com.gardario.android.tvulite.service.IDownloadService interface,
		 * generating a proxy if needed.
		 */
		public static IDownloadService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj
					.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IDownloadService))) {
				return ((IDownloadService) iin);
			}
			return new IDownloadService.Stub.Proxy(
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
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_download: {
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				// Arguments are read in the order Proxy writes them, url then path; changing the
				// order on one side only swaps the two values.
				_arg0 = data.readString();
				java.lang.String _arg1;
				_arg1 = data.readString();
				java.lang.String _result = this.download(_arg0, _arg1);
				// On success the reply holds the no-exception marker followed by the result
				// string, which Proxy reads in that order.
				reply.writeNoException();
				reply.writeString(_result);
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements
				IDownloadService {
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
			public java.lang.String download(java.lang.String url,
					java.lang.String path) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				java.lang.String _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(url);
					_data.writeString(path);
					mRemote.transact(Stub.TRANSACTION_download, _data,
							_reply, 0);
					// readException rethrows an exception reported by the service before the
					// result is read.
					_reply.readException();
					_result = _reply.readString();
				} finally {
					// Both pooled parcels are recycled even when transact throws.
					_reply.recycle();
					_data.recycle();
				}
				// The result may be null, since Parcel string writes and reads carry null through.
				return _result;
			}
		}

		/**
		 * The only code, FIRST_CALL_TRANSACTION + 0; Stub and Proxy must agree on it.
		 */
		static final int TRANSACTION_download = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public java.lang.String download(java.lang.String url,
			java.lang.String path) throws android.os.RemoteException;
}

/*
 * Binder plumbing for a callback with no methods. Stub only attaches its descriptor and Proxy only
 * wraps a remote binder, so transactions reaching Stub fall through to Binder's default onTransact
 * unless a subclass overrides it.
 */
package com.gardario.android.tvulite.service;

/**
 * Binder callback that UpdateService keeps for its clients. It has no calls yet.
 */
public interface IUpdateServiceCallback extends android.os.IInterface {
	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			IUpdateServiceCallback {
		private static final java.lang.String DESCRIPTOR = "com.gardario.android.tvulite.service.IUpdateServiceCallback";

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A null binder gives null; a same-process binder is returned as itself, and any other is
		 * wrapped in Proxy, which holds the binder and nothing more.
		 */
		public static IUpdateServiceCallback asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IUpdateServiceCallback))) {
				return ((IUpdateServiceCallback) iin);
			}
			return new IUpdateServiceCallback.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IUpdateServiceCallback {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}
		}
	}
}

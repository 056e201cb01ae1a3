package com.gardario.android.tvulite.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.gardario.android.jni.NativeSprd;
import com.gardario.android.jni.StreamStatus;
import com.gardario.android.tvulite.utility.Log;

/**
 * Runs the native stream client (NativeSprd) for the player screens. The bind intent carries the
 * user path and the MAC address. Once bound, the stream status is polled every second and each
 * status goes to the registered callbacks with its param.
 */
public class SprdService extends Service {
	static final String TAG = SprdService.class.getSimpleName();

	static final long STATUS_POLL_INTERVAL = 1000L;

	private final RemoteCallbackList<ISprdServiceCallback> mCallbacks = new RemoteCallbackList<ISprdServiceCallback>();
	private final Handler mHandler = new Handler();
	private NativeSprd mSprd;

	private final Runnable mStatusPoller = new Runnable() {
		@Override
		public void run() {
			StreamStatus status = new StreamStatus();
			mSprd.getStreamStatus(status);
			final int n = mCallbacks.beginBroadcast();
			for (int i = 0; i < n; i++) {
				try {
					mCallbacks.getBroadcastItem(i).onStreamStatusChange(status.getStatus(), status.getParam());
				} catch (RemoteException e) {
					// The RemoteCallbackList will take care of removing the dead object for us.
				}
			}
			mCallbacks.finishBroadcast();
			mHandler.postDelayed(this, STATUS_POLL_INTERVAL);
		}
	};

	private final ISprdService.Stub sprdServiceBinder = new ISprdService.Stub() {
		@Override
		public boolean startStreaming(String url) throws RemoteException {
			return mSprd.startStreaming(url);
		}

		@Override
		public boolean isReady() throws RemoteException {
			return mSprd.isReady();
		}

		@Override
		public int getPlayPort() throws RemoteException {
			return mSprd.getPlayPort();
		}

		@Override
		public void registerCallback(ISprdServiceCallback cb) throws RemoteException {
			if (cb != null) mCallbacks.register(cb);
		}

		@Override
		public void unregisterCallback(ISprdServiceCallback cb) throws RemoteException {
			if (cb != null) mCallbacks.unregister(cb);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		if (!ISprdService.class.getName().equals(intent.getAction())) {
			return null;
		}
		mSprd = NativeSprd.getInstance(this, intent.getStringExtra("EXTRA_USERPATH"),
				intent.getByteArrayExtra("EXTRA_MACADDR"));
		mHandler.removeCallbacks(mStatusPoller);
		mHandler.postDelayed(mStatusPoller, STATUS_POLL_INTERVAL);
		return sprdServiceBinder;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		mHandler.removeCallbacks(mStatusPoller);
		if (mSprd != null) {
			mSprd.stopStreaming();
		}
		mCallbacks.kill();
		super.onDestroy();
	}
}

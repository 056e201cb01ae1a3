/*
 * Process-wide singleton wrapper around the native "PStream" streaming library. It keeps a state
 * of NONE, IDLE or STREAMING and a ready flag in step with the native calls. State-changing
 * methods and getStreamStatus hold one ReentrantLock, so their native calls never overlap. The
 * lock must be reentrant because initStream calls uninitStream and startStreaming calls
 * stopStreaming while holding it. ready turns true when a status poll reports that the player was
 * launched or restarted. It turns false on stop, quit or no-channel status.
 */
package com.gardario.android.jni;

import android.content.Context;

import com.gardario.android.tvulite.utility.Log;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class NativeSprd {
	public static final String TAG = NativeSprd.class.getSimpleName();

	private static NativeSprd sprd;
	
	static {
		Log.v(TAG, "load library PStream...");
		System.loadLibrary("PStream");
		Log.v(TAG, "load library PStream...done");
		sprd = null;
	}
	
	/**
	 * Status codes compared with StreamStatus.getStatus in getStreamStatus. BUFFERING, and any
	 * code not listed, leaves state and ready unchanged.
	 */
	public static final int STATUS_CHANNEL_NONE = 0;
	public static final int STATUS_CHANNEL_BUFFERING = 1;
	public static final int STATUS_CHANNEL_LAUNCHPLAYER = 2;
	public static final int STATUS_CHANNEL_RESTARTPLAYER = 4;
	public static final int STATUS_CHANNEL_QUIT = 16;

	private static final int STATE_NONE = 0;
	private static final int STATE_IDLE = 1;
	private static final int STATE_STREAMING = 2; 
	private ReentrantLock lock = new ReentrantLock();
	private AtomicInteger mState = new AtomicInteger(STATE_NONE);
	private String streamingUrl = null;
	private volatile Boolean ready = false;

	private NativeSprd(String szUserPath, byte[] szMac)
	{
		Log.d(TAG, "InitStream:" + initStream(szUserPath, szMac));
	}
	
	/**
	 * Only the first call's path and MAC bytes reach the native init. Later calls return the same
	 * instance and ignore their arguments.
	 */
	synchronized public static NativeSprd getInstance( Context ctx, String szUserPath, byte[] szMac)
	{
		if (sprd == null)
			sprd = new NativeSprd(szUserPath, szMac);
		
		return sprd;		       
	}

	public boolean initStream(String szUserPath, byte[] szMac) {
		lock.lock();
		Log.v(TAG, "initStream");
		boolean ok = false;
		try {
			// Tears down any earlier session first, so a repeated init starts from NONE. State
			// becomes IDLE only if the native init succeeds, and stays NONE otherwise.
			uninitStream();
			ok = InitStream(szUserPath, szMac);
			if (ok) {
				mState.set(STATE_IDLE);
			}
			
		} finally {
			lock.unlock();
		}
		return ok;
	}

	public void uninitStream() {
		lock.lock();
		Log.v(TAG, "uninitStream");
		try {
			// The two checks run in sequence. From STREAMING, stopStreaming drops the state to
			// IDLE, so the second check also fires and the state ends at NONE.
			if (mState.get() == STATE_STREAMING) {
				stopStreaming();
			}

			if (mState.get() == STATE_IDLE) {
				UninitStream();
				mState.set(STATE_NONE);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * szURL must not be null when the state is IDLE or STREAMING. The URL that is streaming is
	 * kept; any other URL stops the current stream first. streamingUrl changes only when the
	 * native start succeeds.
	 */
	public boolean startStreaming(String szURL) {
		lock.lock();
		Log.v(TAG, "startStreaming");
		boolean bRet = false;
		try {
			// In NONE nothing native is called and false is returned. For example, while streaming
			// A, a request for B stops A, and the native start of B follows.
			if (mState.get() == STATE_IDLE || mState.get() == STATE_STREAMING) {
				if (mState.get() == STATE_STREAMING && szURL.equals(streamingUrl)) {
					Log.v(TAG, "already streaming channel: " + streamingUrl);
					bRet = true;
				} else {
					Log.v(TAG, "switching channel to: " + szURL);
					stopStreaming();
				}
			} else {
				Log.v(TAG, "state is: " + mState.get());
			}

			if (!bRet && (mState.get() == STATE_IDLE || mState.get() == STATE_STREAMING)) {
				Log.v(TAG, "StartStreaming : " + szURL);
				bRet = StartStreaming(szURL);
				// The state becomes STREAMING whatever the native result, so a later stop or
				// uninit still calls the native stop.
				mState.set(STATE_STREAMING);
				if (bRet) {
					streamingUrl = szURL;

				} else {
					Log.w(TAG, "StartStreaming returned FALSE");
				}
			}
		} finally {
			lock.unlock();
		}

		return bRet;
	}

	public void stopStreaming() {
		lock.lock();
		Log.v(TAG, "stopStreaming");
		try {
			// The native stop is called even when already IDLE.
			if (mState.get() == STATE_STREAMING || mState.get() == STATE_IDLE) {
				Log.d(TAG, "StopStreaming...");
				
				StopStreaming();
				
				mState.set(STATE_IDLE);
				ready = false;

			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Read without the lock; ready is volatile, so a poller sees the latest value.
	 */
	public boolean isReady(){
		return ready;
	}

	/**
	 * Not guarded by the lock, so it can run while another thread is inside a locked native call.
	 */
	public int getPlayPort() {
		Log.v(TAG, "getPlayPort");
		return GetPlayPort();
	}

	public void setStreamUserID(long lUserID) {
		Log.v(TAG, "setStreamUserID");
		SetStreamUserID(lUserID);
	}

	public boolean getStreamStatus(StreamStatus status) {
		boolean bRet = false;
		lock.lock();
		Log.v(TAG, "getStreamStatus");
		try {
			// status is read only after the native call returns. QUIT and NONE move the state back
			// to IDLE without calling the native stop.
			bRet = GetStreamStatus(status);
			Log.v(TAG, "s:" + status.getStatus() + ", p:" + status.getParam());

			int n = status.getStatus();
			if (n == STATUS_CHANNEL_LAUNCHPLAYER) {
				ready = true;
			} else if (n == STATUS_CHANNEL_RESTARTPLAYER) {
				ready = true;
			} else if (n == STATUS_CHANNEL_QUIT) {
				mState.set(STATE_IDLE);
				ready = false;
			}else if (n == STATUS_CHANNEL_NONE) {
				mState.set(STATE_IDLE);
				ready = false;
			}

		} finally {
			lock.unlock();
		}

		return bRet;
	}

	@Override
	protected void finalize() throws Throwable {
		uninitStream();
		super.finalize();
	}

	private native boolean InitStream(String szUserPath, byte[] szMac);

	private native boolean StartStreaming(String szURL);

	private native void StopStreaming();

	private native void UninitStream();

	private native void SetStreamUserID(long lUserID);

	private native int GetPlayPort();

	private native boolean GetStreamStatus(StreamStatus status);
}

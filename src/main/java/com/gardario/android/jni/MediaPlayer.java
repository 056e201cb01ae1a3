/*
 * Static front for the native "mediaplayer" library, which is loaded when this class is first
 * used. Each public m-prefixed method logs a verbose line and forwards its arguments unchanged to
 * the matching private native method, so callers never reach the natives directly.
 */
package com.gardario.android.jni;

import com.gardario.android.tvulite.utility.Log;

public class MediaPlayer {
	public static final String TAG = MediaPlayer.class.getSimpleName();
	
	static {
		System.loadLibrary("mediaplayer");
	}	
	
	/**
	 * Hands the native side the surface view. Its beginGLDraw, swapGLFrameBuffer and endGLDraw are
	 * the Java drawing entry points.
	 */
	public static void mInitDraw(GLMySurfaceView pg) {
		Log.v(TAG, "nativeInitDraw");
		nativeInitDraw(pg);
	}
	
	public static void mStart(String url, int width, int height) {
		Log.v(TAG, "start");
		start(url, width, height);
	}
	
	public static void mResize(int width, int height) {
		Log.v(TAG, "resize");
		resize(width, height);
	}
	
	public static void mStop() {
		Log.v(TAG, "stop");
		stop();
	}
	
	public static void mEndDraw() {
		Log.v(TAG, "nativeEndDraw");
		nativeEndDraw();
	}	
	
	public static void mZoom(){
		Log.v(TAG, "zoom");
		zoom();
	}
	private static native void nativeInitDraw(GLMySurfaceView pg);	
	
	private static native void nativeEndDraw();
	
	private static native void start(String url, int width, int height);
	
	private static native void stop();
	
	private static native void resize(int width, int height);	

	private static native void zoom();	
}

/*
 * Playback surface that stops the native media player when its surface is destroyed and turns a
 * double tap into a zoom call. Both constructors install the same kind of listener, which reacts
 * only to surface destruction. Touch handling counts two ACTION_DOWN events within 500 ms as a
 * double tap.
 */
package com.gardario.android.jni;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.gardario.android.tvulite.utility.Log;

public class PlayerGLSurfaceView extends GLMySurfaceView {

	private long prevTouch = 0;
	private boolean bResize = false;

	public PlayerGLSurfaceView(Context context) {
		super(context);

		this.setNotification(new SurfaceNotification() {

			private static final String TAG = "SurfaceNotification";

			public void surfaceDestroyed() {
				Log.d(TAG, "surfaceDestroyed, stop media player");
				MediaPlayer.mStop();
			}

			public void surfaceCreated() {

			}

			public void surfaceChanged(int format, int width, int height) {

			}
		});

	}

	public PlayerGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setNotification(new SurfaceNotification() {

			private static final String TAG = "player surface notification";

			public void surfaceDestroyed() {
				Log.d(TAG, "surfaceDestroyed, stop media player");
				MediaPlayer.mStop();
			}

			public void surfaceCreated() {

			}

			public void surfaceChanged(int format, int width, int height) {

			}
		});

	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			long currTouch = SystemClock.uptimeMillis();
			// For example, taps at 1000 and 1300 ms are 300 ms apart, which counts as a double
			// tap. prev is then reset to 0, so a third tap at 1500 starts a new pair instead of
			// zooming again.
			if (currTouch - prevTouch > 500) {
				prevTouch = currTouch;
			} else {
				// Double click
				prevTouch = 0;
				// Both branches call mZoom. Only bResize flips, which tracks how many zooms have
				// run.
				if (bResize == false) {
					MediaPlayer.mZoom();
					bResize = true;
				} else {
					MediaPlayer.mZoom();
					bResize = false;
				}
			}
		}
		// Every touch event is consumed, including moves and releases.
		return true;
	}
}

/*
 * Starts native-driven audio playback on a new AudioThread and reports the outcome as 0, or -1 if
 * building or starting the thread threw.
 */
package com.gardario.android.jni;

import com.gardario.android.tvulite.utility.Log;

public class AudioSessionCtrl {

	private static final String TAG = AudioSessionCtrl.class.getSimpleName();

	AudioSessionCtrl() {
		
	}

	public static int startAudio(int device_id, int rate, int channel, int format, int buffersize)
    {
		int ret = 0;
		try {
			AudioThread audioThread = new AudioThread(device_id, rate, channel, format, buffersize);
			audioThread.start();
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			ret = -1;
		}	
		return ret;
    }	
}

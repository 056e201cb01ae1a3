/*
 * Plays PCM audio that a native library pulls into a byte buffer, writing it to a streaming
 * AudioTrack on a maximum-priority thread. The constructor maps channel 1 to mono and anything
 * else to stereo, and format 0 to 8-bit and anything else to 16-bit. run plays until the native
 * side stops supplying data or the thread is interrupted, then releases the track.
 */
package com.gardario.android.jni;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class AudioThread extends Thread {
	private byte[] mAudioBuffer;
	private AudioTrack mAudio;
	private int mDeviceID = 0;

	public AudioThread(int device_id, int rate, int channel, int format,
			int buffersize) {

		int channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
		if (channel == 1)
			channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;

		int encoding = AudioFormat.ENCODING_PCM_16BIT;

		if (format == 0)
			encoding = AudioFormat.ENCODING_PCM_8BIT;

		// The buffer is the larger of the platform minimum and the requested size. For example, a
		// minimum of 4096 and a request of 8192 gives 8192, while a request of 1024 gives 4096.
		int bufSize = AudioTrack.getMinBufferSize(rate, channels, encoding);

		if (buffersize > bufSize)
			bufSize = buffersize;

		mAudioBuffer = new byte[bufSize];

		mDeviceID = device_id;
		
		mAudio = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channels,
				encoding, bufSize, AudioTrack.MODE_STREAM);

		setPriority(Thread.MAX_PRIORITY);
	}

	@Override
	public void run() {
		mAudio.play();

		// the native side fills the buffer until the stream ends
		while (!isInterrupted() && fillBuffer(mAudioBuffer, mDeviceID)) {
			// The whole buffer is written each time, so fillBuffer is expected to fill all of it
			// on each true return.
			mAudio.write(mAudioBuffer, 0, mAudioBuffer.length);
		}

		if (mAudio != null) {
			mAudio.stop();
			mAudio.release();
			mAudio = null;
		}
	}

	/**
	 * Returns false to end playback. device_id is passed through unchanged from startAudio.
	 */
	private static native boolean fillBuffer(byte[] buffer, int device_id);
}

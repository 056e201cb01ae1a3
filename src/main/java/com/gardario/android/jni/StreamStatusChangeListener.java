package com.gardario.android.jni;

/**
 * Takes the same StreamStatus type that NativeSprd.getStreamStatus reads its codes from.
 */
public interface StreamStatusChangeListener
{
	/**
	 * the method is callback when stream status changes
	 */
	public void onStatusChange( StreamStatus status );
}

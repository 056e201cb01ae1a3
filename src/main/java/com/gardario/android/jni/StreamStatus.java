/*
 * Pair of a stream status code, compared with NativeSprd STATUS_CHANNEL_* values, and its
 * parameter. The no-argument constructor leaves both at zero.
 */
package com.gardario.android.jni;

public class StreamStatus {
	private int status;
	private int param;
	
	public StreamStatus(){		
	}
	public StreamStatus(int status,int param){
		this.status = status;
		this.param = param;
	}
	public int getStatus() {
		return status;
	}

	public int getParam() {
		return param;
	}
}

/*
 * Holds a channel's valid time, quality code and status, keyed by its full channel id, set field
 * by field or through the four-argument constructor.
 */
package com.gardario.android.tvulite.model;

public class DChannel {
	public long bVT; // Valid Time
	public long bFCHID; // Full Channel Id
	public int bQC; // Quality Code
	public int bSTATUS;
	
	public DChannel() {
		
	}
	public DChannel(long validTime, long fullChannelId, int qualityCode,
			int status) {
		super();
		this.bVT = validTime;
		this.bFCHID = fullChannelId;
		this.bQC = qualityCode;
		this.bSTATUS = status;
	}
}

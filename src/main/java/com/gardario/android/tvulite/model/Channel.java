package com.gardario.android.tvulite.model;

/**
 * Plain data holder with public fields and no validation. Each $L field keeps the local form next
 * to its default counterpart.
 */
public class Channel {
	public int xAF; // Access Flag
	public long xFCHID; // Full Channel Id
	public String xN$L; // Local Name
	public String xN; // Name
	public String xD$L; // Local Description
	public String xD; // Description
	public String xNUM; // Channel Number
	public String xT; // Type
	public int xB; // Bandwidth
	public String xC; // Channel Code
	public String xPL; // Playlist
	public int xBP; // Bandwidth Profile
	public int xOAP; // Access Policy
	public int xVP; // Video Profile
	

	public Channel() {
		
	}
	/**
	 * Copies each argument into its field in declaration order. No null or range checks; strings
	 * are stored as passed.
	 */
	public Channel(int accessFlag, long fullChannelId, String localName,
			String name, String localDescription, String description,
			String channelNumber, String type, int bandwidth,
			String channelCode, String playlist, int bandwidthProfile,
			int accessPolicy, int videoProfile) {
		super();
		this.xAF = accessFlag;
		this.xFCHID = fullChannelId;
		this.xN$L = localName;
		this.xN = name;
		this.xD$L = localDescription;
		this.xD = description;
		this.xNUM = channelNumber;
		this.xT = type;
		this.xB = bandwidth;
		this.xC = channelCode;
		this.xPL = playlist;
		this.xBP = bandwidthProfile;
		this.xOAP = accessPolicy;
		this.xVP = videoProfile;
	}    
}

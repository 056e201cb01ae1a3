/*
 * Pairs a group id with a channel id and defines equality and hashing on both, so instances can
 * serve as keys or set members in hash-based collections.
 */
package com.gardario.android.tvulite.model;

public class GroupChannel {
	public int xG$ID;
	public long xGC;
	
	public GroupChannel() {
		
	}
	
	/**
	 * Leaves xG$ID at 0, so two instances built this way are equal whenever their channel ids
	 * match.
	 */
	public GroupChannel(long channelId) {
		this.xGC = channelId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + xG$ID;
		// Folds the upper 32 bits of the long into the lower ones before the int cast, so ids that
		// differ only above bit 31 still change the hash.
		result = prime * result + (int) (xGC ^ (xGC >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		GroupChannel other = (GroupChannel) obj;
		if (xG$ID != other.xG$ID)
			return false;
		if (xGC != other.xGC)
			return false;
		return true;
	}
}

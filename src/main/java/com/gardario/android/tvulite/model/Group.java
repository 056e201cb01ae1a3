package com.gardario.android.tvulite.model;

/**
 * Nothing here checks that group ids or sort indexes are unique.
 */
public class Group {
	public int xG$ID; // Channel group Id
	public String xG$N; // Name
	public int xG$S; // Sort index
	
	public Group() {
		
	}
	
	public Group(int groupId, String groupName, int index) {
		this.xG$ID = groupId;
		this.xG$N = groupName;
		this.xG$S = index;
	}
}

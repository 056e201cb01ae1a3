/*
 * Collects channel ids mapped to password strings and a set of unlocked feature ids; both getters
 * return the live collections, so changes made by callers show up here.
 */
package com.gardario.android.tvulite.model;

import java.util.HashMap;
import java.util.HashSet;

public class Subscribes {
	
	private HashMap<Long, String> channels = new HashMap<Long, String>(); // contains unlocked channels and passwords
	private HashSet<Long> features = new HashSet<Long>(); // contains unlocked features
	
	/**
	 * Adding an id a second time replaces its earlier password.
	 */
	public void addChannel(Long fullChId, String pw){
		channels.put(fullChId, pw);
	}
	
	public void addFeature(Long id){
		this.features.add(id);
	}
	
	public HashMap<Long, String> getChannels(){
		return this.channels;
	}
	
	public HashSet<Long> getFeatures(){
		return this.features;
	}
}

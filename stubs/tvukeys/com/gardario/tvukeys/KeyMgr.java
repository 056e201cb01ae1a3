/*
 * Stand-in for the maker's key library (tvukeys), which cannot be had. It hands out the request
 * keys of a small key table shipped here; the stand-in servers of stubs/host use the same table.
 */
package com.gardario.tvukeys;

import java.util.HashMap;
import java.util.Map;

public class KeyMgr {

	private static final Map<Character, String> KEYS = new HashMap<Character, String>();

	static {
		// 'N': the key of the encrypted account and billing requests
		KEYS.put('N', "stand-in request key N");
	}

	/**
	 * The key stored for the tag; an unknown tag throws IllegalArgumentException.
	 */
	public static String GetKeyByTag(char tag) {
		String key = KEYS.get(tag);
		if (key == null) {
			throw new IllegalArgumentException("no key for tag " + tag);
		}
		return key;
	}
}

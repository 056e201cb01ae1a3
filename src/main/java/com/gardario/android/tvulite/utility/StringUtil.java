package com.gardario.android.tvulite.utility;

public class StringUtil {

	/**
	 * True for null, "" and a string of spaces only.
	 */
	public static boolean isNullEmpTrim(String str) {
		return str == null || str.trim().length() == 0;
	}
}

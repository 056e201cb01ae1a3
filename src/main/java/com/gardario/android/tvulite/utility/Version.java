package com.gardario.android.tvulite.utility;

/**
 * Dotted numeric version such as "1.10.2". Parts are compared as numbers and a missing part
 * counts as 0, so "1.2" equals "1.2.0" and "1.10" is newer than "1.9".
 */
public class Version implements Comparable<Version> {

	private final int[] parts;

	public Version(String version) {
		String[] items = version == null ? new String[0] : version.trim().split("\\.");
		parts = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			// only the leading digits of a part count, e.g. "3beta" is 3
			String digits = items[i].replaceAll("^(\\d*).*$", "$1");
			parts[i] = digits.length() == 0 ? 0 : Integer.parseInt(digits);
		}
	}

	@Override
	public int compareTo(Version other) {
		int n = Math.max(parts.length, other.parts.length);
		for (int i = 0; i < n; i++) {
			int a = i < parts.length ? parts[i] : 0;
			int b = i < other.parts.length ? other.parts[i] : 0;
			if (a != b) {
				return a < b ? -1 : 1;
			}
		}
		return 0;
	}
}

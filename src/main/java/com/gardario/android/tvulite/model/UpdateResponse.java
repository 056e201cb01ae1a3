/*
 * Holds the parsed update answer. The scalar fields are filled through setters. The file list, and
 * each file's URL list, start empty and are filled by adding to the very lists that the getters
 * return.
 */
package com.gardario.android.tvulite.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the update service: the latest version, its feature text and its package files.
 */
public class UpdateResponse {
	private String build;
	private String latestVersion;
	private boolean forceUpgrade;
	private String feature;
	/**
	 * Final and created here, so getFiles never returns null; callers add entries to this same
	 * list rather than replacing it.
	 */
	private final List<UpdateFile> files = new ArrayList<UpdateFile>();

	public void setBuild(String build) {
		this.build = build;
	}

	public String getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	public void setForceUpgrade(boolean forceUpgrade) {
		this.forceUpgrade = forceUpgrade;
	}

	public String getFeature() {
		return feature;
	}

	public void setFeature(String feature) {
		this.feature = feature;
	}

	public List<UpdateFile> getFiles() {
		return files;
	}

	public static class UpdateFile {
		private String name;
		private long size;
		private String checksum;
		/**
		 * One file can carry several download URLs; like files, the list starts empty and is
		 * filled through getUrls.
		 */
		private final List<String> urls = new ArrayList<String>();

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public long getSize() {
			return size;
		}

		public void setSize(long size) {
			this.size = size;
		}

		public String getChecksum() {
			return checksum;
		}

		public void setChecksum(String checksum) {
			this.checksum = checksum;
		}

		public List<String> getUrls() {
			return urls;
		}
	}
}

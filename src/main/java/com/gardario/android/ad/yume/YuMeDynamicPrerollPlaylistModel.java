/*
 * Plain holder for the five strings YuMeDynamicPrerollPlaylistHandler pulls out of an ad playlist.
 * Each field stays null until the handler finds non-empty text for it, and the getters return
 * exactly what was set, already trimmed by the handler.
 */
package com.gardario.android.ad.yume;

public class YuMeDynamicPrerollPlaylistModel {

	private String quicktimeStreamingUrl;
	private String threegppStreamingUrl;
	private String impressiontracker;
	/**
	 * Text of an impressiontracker element whose begin attribute is "100%", kept apart from the
	 * tracker that has no begin attribute.
	 */
	private String impressiontrackerBegin100;
	private String clicktag;

	public String getQuicktimeStreamingUrl() {
		return quicktimeStreamingUrl;
	}

	public void setQuicktimeStreamingUrl(String quicktimeStreamingUrl) {
		this.quicktimeStreamingUrl = quicktimeStreamingUrl;
	}

	public String getThreegppStreamingUrl() {
		return threegppStreamingUrl;
	}

	public void setThreegppStreamingUrl(String threegppStreamingUrl) {
		this.threegppStreamingUrl = threegppStreamingUrl;
	}

	public String getImpressiontracker() {
		return impressiontracker;
	}

	public void setImpressiontracker(String impressiontracker) {
		this.impressiontracker = impressiontracker;
	}

	public String getImpressiontrackerBegin100() {
		return impressiontrackerBegin100;
	}

	public void setImpressiontrackerBegin100(String impressiontrackerBegin100) {
		this.impressiontrackerBegin100 = impressiontrackerBegin100;
	}

	public String getClicktag() {
		return clicktag;
	}

	public void setClicktag(String clicktag) {
		this.clicktag = clicktag;
	}
}

/*
 * Static helpers that ask system services about connectivity and the Wi-Fi adapter.
 */
package com.gardario.android.tvulite.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtility {

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and no active network both count as unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The Wi-Fi MAC address as 6 bytes, e.g. "00:1a:2b:3c:4d:5e". All zero when unknown.
	 */
	public static byte[] mac(Context ctx) {
		byte[] mac = new byte[6];
		WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(
				Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		String addr = info == null ? null : info.getMacAddress();
		if (addr != null) {
			String[] hex = addr.split(":");
			for (int i = 0; i < mac.length && i < hex.length; i++) {
				// Each colon-separated piece is parsed as hex and narrowed to a byte, for example
				// "1a" gives 26 and "ff" gives -1; pieces beyond six are ignored and missing ones
				// stay 0.
				mac[i] = (byte) Integer.parseInt(hex[i], 16);
			}
		}
		return mac;
	}
}

package com.gardario.android.tvulite.utility;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class AppUtil {

	/**
	 * The manifest's versionName, or "" when the package cannot be read.
	 */
	public static String getVersionName(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			Log.e("AppUtil", "package not found", e);
			return "";
		}
	}
}

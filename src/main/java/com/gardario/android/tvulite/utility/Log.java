/*
 * Thin static wrappers over android.util.Log that pass the tag and throwable through unchanged.
 */
package com.gardario.android.tvulite.utility;

/**
 * Logging front for the app: every call goes to android.util.Log with the same tag.
 */
public class Log {

	public static void v(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" instead of passing null on to
		// android.util.Log.
		android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, Throwable tr) {
		// Here the throwable alone is logged, with no message text.
		android.util.Log.w(tag, tr);
	}

	public static void w(String tag, String msg, Throwable tr) {
		android.util.Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}

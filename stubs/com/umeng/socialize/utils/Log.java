/*
 * Stand-in for Umeng's social SDK log, com.umeng.socialize.utils.Log (not served in a usable form by
 * any reachable registry): hands the lines on to android.util.Log.
 */
package com.umeng.socialize.utils;

public class Log {

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}

/*
 * Stand-in for Umeng's update SDK, com.umeng.update.UmengUpdateAgent (not served in a usable form by
 * any reachable registry). A plain stand-in: the check finds no update.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	public static void update(Context context) {
	}
}

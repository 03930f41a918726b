/*
 * Stand-in for TalkingData's analytics SDK, com.tendcloud.tenddata.TCAgent (not served in a usable
 * form by any reachable registry). A plain stand-in: page visits are recorded nowhere.
 */
package com.tendcloud.tenddata;

import android.app.Activity;

public class TCAgent {

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}
}

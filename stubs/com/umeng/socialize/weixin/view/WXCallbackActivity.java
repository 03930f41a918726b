/*
 * Stand-in for Umeng's social SDK WeChat callback screen,
 * com.umeng.socialize.weixin.view.WXCallbackActivity (not served in a usable form by any reachable
 * registry). Sign-in and sharing are plain stand-ins that send nothing to WeChat, so there is no
 * answer to handle: the screen closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}

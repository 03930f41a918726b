/*
 * Replaces Robolectric's built-in TabActivity, TabHost and TabSpec shadows with shadows that add
 * no behaviour of their own. It also stubs the SDK-sandbox check that the real tab launch path
 * asks. Tests list all four classes in @Config together to get tabs that work as they do on a
 * device.
 */
package com.draroto;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import android.app.TabActivity;
import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

/**
 * Robolectric's own shadows of TabActivity, TabHost and TabSpec keep the tabs in a TabHost of their own,
 * outside the layout, and start no tab Activity. These empty shadows take their place, so the real
 * classes run: the layout's TabHost starts each tab's Activity through the LocalActivityManager, as on a
 * device. Use: @Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class,
 * RealTabs.Sandbox.class }).
 */
public final class RealTabs {

	@Implements(TabActivity.class)
	public static class Activity extends ShadowActivity {
	}

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	/** The real launch path asks whether the tab's Intent is meant for an SDK sandbox; here none is. */
	@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
	public static class Sandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}

/*
 * Checks MainActivity's tab shell end to end against the stub server, with RealTabs in place so
 * each tab really starts its Activity inside the tab host. One test walks through the welcome
 * delay, each tab button and the screen it must bring up, and the empty cart's link back to home.
 * It also covers the cart badge, driven by the count in the "user" prefs plus a broadcast, and the
 * back key pressed twice. The final exit is caught by a SecurityManager whose checkExit throws, so
 * the JVM keeps running and the test can inspect the finished state.
 */
package com.draroto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.Permission;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.draroto.activity.MainActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.ClassificationActivity;
import com.draroto.activity.flashbuy.FlashBuyMapActivity;
import com.draroto.activity.home.HomeActivity2;
import com.draroto.activity.selfcenter.SelfCenterActivity;
import com.draroto.activity.shoppingcar.ShoppingCarActivity;

/** The start job: MainActivity's five tabs, the cart badge and the double back that exits. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Sandbox.class })
public class MainActivityTest extends ServerTest {

	@Test
	public void tabsBadgeAndDoubleBackExit() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Advances the paused main looper past the welcome image's 2 s delay, so the GONE check
		// below can hold.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(View.GONE, main.findViewById(R.id.iv_welcome).getVisibility());
		Activity home = main.getLocalActivityManager().getCurrentActivity();
		assertTrue(home instanceof HomeActivity2);

		// The two arrays pair by index: button i must bring screens[i] to the front. radio_button0
		// comes last, so the loop ends back on the home tab.
		int[] buttons = { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4,
				R.id.radio_button0 };
		Class<?>[] screens = { ClassificationActivity.class, ShoppingCarActivity.class, SelfCenterActivity.class,
				FlashBuyMapActivity.class, HomeActivity2.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			ShadowLooper.idleMainLooper();
			Activity tab = main.getLocalActivityManager().getCurrentActivity();
			assertEquals(screens[i], tab.getClass());
			// Also proves that the tab's own window is the view the TabHost shows. This holds only
			// with the real TabHost that RealTabs lets run.
			assertSame(tab.getWindow().getDecorView(), main.getTabHost().getCurrentView());
		}
		// the empty cart's "go shopping" leads back to the home tab
		main.findViewById(R.id.radio_button2).performClick();
		// ll_coud is looked up in the cart Activity, which the click above made current.
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.ll_coud).performClick();
		ShadowLooper.idleMainLooper();
		assertSame(home, main.getLocalActivityManager().getCurrentActivity());

		TextView badge = (TextView) main.findViewById(R.id.tv_shopping_car_num);
		assertEquals(View.GONE, badge.getVisibility());
		// The count is written and committed before the broadcast that makes MainActivity show it.
		// A count of "0" hides the badge again.
		main.getSharedPreferences("user", 0).edit().putString("count", "3").commit();
		main.sendBroadcast(new Intent("shoppingcarnum"));
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", badge.getText().toString());
		main.getSharedPreferences("user", 0).edit().putString("count", "0").commit();
		main.sendBroadcast(new Intent("shoppingcarnum"));
		ShadowLooper.idleMainLooper();
		assertEquals(View.GONE, badge.getVisibility());

		// the first back only warns; the second, within 800 ms, finishes every screen and exits
		main.getSharedPreferences("spdata", 0).edit().putString("name", "x").commit();
		assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// checkPermission is emptied so that only exit is refused. Setting the manager back to
		// null in the finally block also goes through that check.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			// This runs right after the first back press. The exception's status shows that
			// System.exit was reached with 0.
			SecurityException exit = assertThrows(SecurityException.class,
					() -> main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// Restored in finally, so a failed assertion cannot leave exit blocked for later tests
			// in the same JVM.
			System.setSecurityManager(null);
		}
		// Finishing every screen and clearing spdata must happen before exit is called, since both
		// are visible even though exit was stopped.
		assertTrue(main.isFinishing());
		assertTrue(home.isFinishing());
		assertTrue(main.getSharedPreferences("spdata", 0).getAll().isEmpty());
	}
}

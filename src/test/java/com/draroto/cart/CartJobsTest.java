/*
 * Exercises the two cart screens under Robolectric: the guest cart kept in the local
 * fresh_shoppingcar table, the signed-in cart read from the server through call(), and the move of
 * guest rows to the server after login. Tests seed rows with addLocal or call and open the cart
 * through the main tab host or directly. They then press the plus, minus and delete controls on
 * row views built from the list's adapter. Outcomes are checked on screen (totals and checkout
 * text), on the main tabs' badge, and in SQLite, preferences or on the server. The RealTabs
 * shadows apply to every test in the class.
 */
package com.draroto.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.draroto.RealTabs;
import com.draroto.activity.MainActivity;
import com.draroto.activity.R;
import com.draroto.activity.shoppingcar.ShoppingCarActivity;
import com.draroto.activity.shoppingcar.ShoppingCarNewActivity;
import com.draroto.view.db.DBManager;

/** The cart: guest (SQLite) and signed in (server), edits, gifts, the merge after login, the way back to the shop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Sandbox.class })
public class CartJobsTest extends CartTestBase {

	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// Checking the radio button switches the host to the cart tab, and only after that switch does
	// the local activity manager return the cart as its current child.
	static Activity cartTab(MainActivity main) {
		((RadioButton) main.findViewById(R.id.radio_button2)).setChecked(true);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	// The cart list has header rows, so ListView wraps its adapter in a HeaderViewListAdapter.
	// Unwrapping gives the adapter whose positions count cart items only, with position 0 the
	// first product.
	static BaseAdapter rows(Activity cart) {
		ListView list = (ListView) cart.findViewById(R.id.ptrl_shoppingCar);
		return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	// Builds a new view for item i with no view to reuse, so clicks on it reach the listeners the
	// adapter binds for that item even if the row is off screen.
	static View row(Activity cart, int i) {
		return rows(cart).getView(i, null, (ListView) cart.findViewById(R.id.ptrl_shoppingCar));
	}

	/** The R.id.line_arrow of the header row whose text contains the words. */
	static View headerRow(Activity cart, String words) {
		ListView list = (ListView) cart.findViewById(R.id.ptrl_shoppingCar);
		// Only positions below the header count are searched, and for those the wrapping adapter
		// returns the header views themselves.
		for (int i = 0; i < list.getHeaderViewsCount(); i++) {
			View v = find(list.getAdapter().getView(i, null, list), words);
			if (v != null) {
				// The arrow that gets clicked sits in the matched text's parent; a header without
				// R.id.line_arrow yields null here.
				return ((View) v.getParent()).findViewById(R.id.line_arrow);
			}
		}
		// Failing here names the missing banner, instead of a NullPointerException showing up
		// later.
		throw new AssertionError("no header row " + words);
	}

	// A depth-first search that returns the first TextView, in child order, whose text contains
	// the words, or null when the subtree has none.
	static View find(View v, String words) {
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(words)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), words);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static int localRows() {
		// Rows are counted straight in SQLite, apart from what the screen shows; the cursor holds
		// a single row with the count.
		Cursor c = DBManager.getDBconnection(app()).rawQuery("select count(*) from fresh_shoppingcar", null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	static String badge(MainActivity main) {
		TextView num = (TextView) main.findViewById(R.id.tv_shopping_car_num);
		// Returns "hidden" when the badge is not visible, so a wait on "4" cannot pass on old text
		// left in a hidden view.
		return num.getVisibility() == View.VISIBLE ? num.getText().toString() : "hidden";
	}

	static ShoppingCarActivity serverCart() {
		ShoppingCarActivity cart = Robolectric.buildActivity(ShoppingCarActivity.class).setup().get();
		// Setup returns before the server replies, so this waits until the list has its wrapped
		// adapter; rows() and row() then never meet a bare or missing adapter.
		await(() -> ((ListView) cart.findViewById(R.id.ptrl_shoppingCar)).getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) ((ListView) cart.findViewById(R.id.ptrl_shoppingCar)).getAdapter())
						.getWrappedAdapter() != null);
		return cart;
	}

	/** A finger pulling the cart list down far enough, then letting go. */
	static void pull(Activity cart) {
		ListView list = (ListView) cart.findViewById(R.id.ptrl_shoppingCar);
		// Each pair is an action and a y position: down at 10, a short move to 20, a long drag to
		// 1500, and release there. The action is cast back to int from the float array.
		for (float[] e : new float[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 20 },
				{ MotionEvent.ACTION_MOVE, 1500 }, { MotionEvent.ACTION_UP, 1500 } }) {
			// MotionEvent.obtain takes down time, event time, action, x, y and meta state, so
			// every event is at x 100.
			list.onTouchEvent(MotionEvent.obtain(0, 0, (int) e[0], 100, e[1], 0));
		}
	}

	@Test
	public void guestCartTotalsEditsAndBadge() throws Exception {
		// Two kiwis at 39.90 and one greens at 6.90 give 2 × 39.90 + 6.90 = 86.70 and a checkout
		// count of 3.
		addLocal("1002", "新西兰奇异果", "39.90", "2");
		addLocal("1501", "上海青", "6.90", "1");
		MainActivity main = main();
		Activity cart = cartTab(main);
		assertTrue(cart instanceof ShoppingCarActivity);
		assertEquals(2, rows(cart).getCount());
		assertEquals("86.70", text(cart, R.id.tv_ac_shopping_car_main_total));
		assertEquals("运费:15元", text(cart, R.id.tv_ac_shopping_car_main_shipping_price));
		assertEquals("去结算(3)", text(cart, R.id.tv_ac_shoppin_car_main_sumit));
		// + on the kiwis: stored, recounted, badge follows
		row(cart, 0).findViewById(R.id.tv_it_shoppingcar_increase).performClick();
		// The plus makes the kiwis 3, so the items go from 3 to 4 and the badge follows.
		await(() -> "4".equals(badge(main)));
		assertEquals("去结算(4)", text(cart, R.id.tv_ac_shoppin_car_main_sumit));
		// delete the greens, confirmed
		row(cart, 1).findViewById(R.id.tv_it_shoppingcar_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		await(() -> "3".equals(badge(main)));
		// − on the kiwis
		row(cart, 0).findViewById(R.id.tv_it_shoppingcar_decrease).performClick();
		await(() -> "2".equals(badge(main)));
		// After the delete and the minus, two kiwis remain, and 2 × 39.90 is shown as 79.8.
		assertEquals("79.8", text(cart, R.id.tv_ac_shopping_car_main_total));
		assertEquals(1, localRows());
		assertEquals(1, rows(cart).getCount());
		// checking out as a guest asks to sign in
		cart.findViewById(R.id.tv_ac_shoppin_car_main_sumit).performClick();
		assertEquals("com.draroto.activity.selfcenter.LoginActivity",
				started(cart, com.draroto.activity.selfcenter.LoginActivity.class).getComponent().getClassName());
		// the free-shipping banner's "go shopping" takes the user to the home tab
		headerRow(cart, "全场满150元包邮").performClick();
		// The tab switch is posted, so the main looper is idled before the checked radio button
		// and the current tab are read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(((RadioButton) main.findViewById(R.id.radio_button0)).isChecked());
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void signedInCartWithPointsCouponsAndLimits() throws Exception {
		signIn();
		// Four of product 1001 plus one of 1501 make five items, and shipping for this cart is 0.
		call("checkout.cart.cartProductAdd", "productsdata", "[{\"product_id\":\"1001\",\"qty\":\"4\"}]");
		call("checkout.cart.cartProductAdd", "productsdata", "[{\"product_id\":\"1501\",\"qty\":\"1\"}]");
		ShoppingCarActivity cart = serverCart();
		assertEquals(2, rows(cart).getCount());
		// The total on screen must match the server's base_subtotal string exactly.
		assertEquals(call("checkout.cart.getNewCartProductList").getJSONObject("data").getString("base_subtotal"),
				text(cart, R.id.tv_ac_shopping_car_main_total));
		assertEquals("运费:0元", text(cart, R.id.tv_ac_shopping_car_main_shipping_price));
		assertEquals("去结算(5)", text(cart, R.id.tv_ac_shoppin_car_main_sumit));
		// The coupon tip comes in a later reply, so the test waits for it before comparing the
		// whole text.
		await(() -> text(cart, R.id.tv_ac_shopping_car_main_tip_for_coupon).contains("1"));
		assertEquals("优惠券1张", text(cart, R.id.tv_ac_shopping_car_main_tip_for_coupon));
		// + up to the limit of 5, then refused
		row(cart, 0).findViewById(R.id.tv_it_shoppingcar_increase).performClick();
		await(() -> "去结算(6)".equals(text(cart, R.id.tv_ac_shoppin_car_main_sumit)));
		// The server now holds 5 of product 1001, the limit, so the next plus is refused on the
		// client with a toast.
		assertEquals(5, call("checkout.cart.getNewCartProductList").getJSONObject("data").getJSONArray("product_info")
				.getJSONObject(0).getIntValue("qty"));
		row(cart, 0).findViewById(R.id.tv_it_shoppingcar_increase).performClick();
		assertEquals("此商品最多可购买5件", ShadowToast.getTextOfLatestToast());
		// − at 1 keeps 1; − and delete go to the server
		row(cart, 1).findViewById(R.id.tv_it_shoppingcar_decrease).performClick();
		// Product 1501 is at 1, so the minus is refused before any request.
		assertEquals("该商品至少购买一件", ShadowToast.getTextOfLatestToast());
		row(cart, 0).findViewById(R.id.tv_it_shoppingcar_decrease).performClick();
		await(() -> "去结算(5)".equals(text(cart, R.id.tv_ac_shoppin_car_main_sumit)));
		row(cart, 1).findViewById(R.id.tv_it_shoppingcar_del).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		await(() -> "去结算(4)".equals(text(cart, R.id.tv_ac_shoppin_car_main_sumit)));
		assertEquals(1, call("checkout.cart.getNewCartProductList").getJSONObject("data").getJSONArray("product_info").size());
		// The item count is also kept in the user preferences under "count".
		assertEquals("4", prefs("user").get("count"));
		// pulled down, the list is read again: an item added elsewhere shows
		call("checkout.cart.cartProductAdd", "productsdata", "[{\"product_id\":\"1502\",\"qty\":\"1\"}]");
		pull(cart);
		await(() -> rows(cart).getCount() == 2);
		assertEquals("去结算(5)", text(cart, R.id.tv_ac_shoppin_car_main_sumit));
	}

	@Test
	public void guestCartMergedAfterLogin() throws Exception {
		addLocal("1002", "新西兰奇异果", "39.90", "2");
		// 2 + 3 = 5 items, which is what the checkout text must show after the merge.
		addLocal("1501", "上海青", "6.90", "3");
		// the guest cart is shown first, then the customer signs in and pulls the list down
		ShoppingCarActivity cart = serverCart();
		assertEquals(2, rows(cart).getCount());
		// Signing in after the cart is open; the pull-down then moves the local rows to the server
		// and leaves the local table empty.
		signIn();
		pull(cart);
		await(() -> localRows() == 0);
		JSONArray items = call("checkout.cart.getNewCartProductList").getJSONObject("data").getJSONArray("product_info");
		assertEquals(2, items.size());
		// The server keeps the guest order and quantities: 1002 first with 2, then 1501 with 3.
		assertEquals("1002", items.getJSONObject(0).getString("product_id"));
		assertEquals(2, items.getJSONObject(0).getIntValue("qty"));
		assertEquals("1501", items.getJSONObject(1).getString("product_id"));
		assertEquals(3, items.getJSONObject(1).getIntValue("qty"));
		await(() -> "去结算(5)".equals(text(cart, R.id.tv_ac_shoppin_car_main_sumit)));
	}

	@Test
	public void freeGiftPickedFromTheHeader() throws Exception {
		signIn();
		// Two of 1001 are expected to reach the gift threshold, so the gift header is present.
		call("checkout.cart.cartProductAdd", "productsdata", "[{\"product_id\":\"1001\",\"qty\":\"2\"}]");
		ShoppingCarActivity cart = serverCart();
		headerRow(cart, "满99元送好礼").performClick();
		// The gift picker is a PopupWindow, read from the application shadow as the latest one
		// shown.
		PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView gifts = (ListView) popup.getContentView().findViewById(R.id.lv_zp);
		gifts.getAdapter().getView(0, null, gifts).performClick();
		// Picking one of two gifts shows "1/2"; a second pick is refused because only one gift is
		// allowed.
		assertEquals("1/2", ((TextView) popup.getContentView().findViewById(R.id.tv_allText)).getText().toString());
		gifts.getAdapter().getView(1, null, gifts).performClick();
		assertEquals("赠品最多选1个", ShadowToast.getTextOfLatestToast());
		popup.getContentView().findViewById(R.id.tv_commitOrder).performClick();
		await(() -> rows(cart).getCount() == 2);
		assertEquals("添加赠品成功", ShadowToast.getTextOfLatestToast());
		JSONArray items = call("checkout.cart.getNewCartProductList").getJSONObject("data").getJSONArray("product_info");
		// The gift is added as the second product and flagged with freegift "1".
		assertEquals("9001", items.getJSONObject(1).getString("product_id"));
		assertEquals("1", items.getJSONObject(1).getString("freegift"));
	}

	@Test
	public void cartFromTheCategoryScreenReloadsOnResume() {
		addLocal("1002", "新西兰奇异果", "39.90", "1");
		addLocal("1501", "上海青", "6.90", "2");
		org.robolectric.android.controller.ActivityController<ShoppingCarNewActivity> c = Robolectric
				.buildActivity(ShoppingCarNewActivity.class).setup();
		ShoppingCarNewActivity cart = c.get();
		assertEquals(2, rows(cart).getCount());
		// 39.90 + 2 × 6.90 = 53.70; the plus on the kiwis then makes 2 + 2 = 4 items in the stored
		// count.
		assertEquals("53.70", text(cart, R.id.tv_ac_shopping_car_main_total));
		row(cart, 0).findViewById(R.id.tv_it_shoppingcar_increase).performClick();
		await(() -> "4".equals(prefs("user").get("count")));
		// on a device the adapter flags "spdata" while this screen is on top (Robolectric reports no top task)
		app().getSharedPreferences("spdata", 0).edit().putString("flag", "1").commit();
		// With the flag set, the resume reloads the list, and the row count must still be 2.
		c.pause().resume();
		assertEquals(2, rows(cart).getCount());
		cart.findViewById(R.id.rel_back).performClick();
		assertTrue(cart.isFinishing());
	}

	/** Guest cart with cents: the total and the amount still missing for free shipping show at most two decimals. */
	@Test
	public void guestCartTotalsWithCents() throws Exception {
		addLocal("1002", "新西兰奇异果", "39.90", "1");
		addLocal("1501", "上海青", "6.90", "1");
		Activity cart = cartTab(main());
		// One kiwi becomes two: 2 × 39.90 + 6.90 = 86.7, and 3 items.
		row(cart, 0).findViewById(R.id.tv_it_shoppingcar_increase).performClick();
		await(() -> "3".equals(prefs("user").get("count")));
		assertEquals("86.7", text(cart, R.id.tv_ac_shopping_car_main_total));
		ListView list = (ListView) cart.findViewById(R.id.ptrl_shoppingCar);
		View missing = null;
		// The search stops at the first header whose text holds the missing-amount words; 150 −
		// 86.7 = 63.3 is the expected remainder.
		for (int i = 0; missing == null && i < list.getHeaderViewsCount(); i++) {
			missing = find(list.getAdapter().getView(i, null, list), "还差");
		}
		assertEquals("全场满150元包邮，还差63.3元", ((TextView) missing).getText().toString());
	}

	/** − while the server cannot be reached: the signed-in cart stays as it was. */
	@Test
	public void signedInMinusWithoutNetworkKeepsTheCart() throws Exception {
		signIn();
		call("checkout.cart.cartProductAdd", "productsdata", "[{\"product_id\":\"1501\",\"qty\":\"2\"}]");
		ShoppingCarActivity cart = serverCart();
		// The default ProxySelector is saved so it can be put back whatever happens in the try
		// block.
		java.net.ProxySelector proxies = java.net.ProxySelector.getDefault();
		// Every URI is sent to an HTTP proxy at local port 9, so the minus request the app makes
		// is not expected to reach the server.
		java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
			@Override
			public java.util.List<java.net.Proxy> select(java.net.URI uri) {
				return java.util.Collections.singletonList(new java.net.Proxy(java.net.Proxy.Type.HTTP,
						new java.net.InetSocketAddress("127.0.0.1", 9)));
			}

			@Override
			public void connectFailed(java.net.URI uri, java.net.SocketAddress sa, java.io.IOException e) {
			}
		});
		try {
			row(cart, 0).findViewById(R.id.tv_it_shoppingcar_decrease).performClick();
			// The loading dialog closing marks the end of the failed request.
			await(() -> !ShadowDialog.getLatestDialog().isShowing());
		} finally {
			// The proxy is restored before the checks, because the call() below must reach the
			// real server.
			java.net.ProxySelector.setDefault(proxies);
		}
		// Neither the screen nor the server changed: product 1501 still has 2 items.
		assertEquals("去结算(2)", text(cart, R.id.tv_ac_shoppin_car_main_sumit));
		assertEquals(2, call("checkout.cart.getNewCartProductList").getJSONObject("data").getJSONArray("product_info")
				.getJSONObject(0).getIntValue("qty"));
	}

	/** Both cart screens: the signed-in one (the tab) and the one the category screen opens. */
	static final java.util.List<Class<? extends Activity>> CARTS = java.util.Arrays.asList(ShoppingCarActivity.class,
			ShoppingCarNewActivity.class);

	// Works like serverCart for any cart activity already set up: it returns once the list holds
	// its wrapped adapter.
	static Activity loaded(Activity cart) {
		ListView list = (ListView) cart.findViewById(R.id.ptrl_shoppingCar);
		await(() -> list.getAdapter() instanceof HeaderViewListAdapter
				&& ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() != null);
		return cart;
	}

	@Test
	public void mergedCartUnderItsGiftHeaderOpensTheTappedProduct() {
		// Loops over CARTS run the body once per screen, and the assertion messages carry the
		// class name to show which one failed.
		for (Class<? extends Activity> c : CARTS) {
			addLocal("1002", "新西兰奇异果", "39.90", "3");
			addLocal("1501", "上海青", "6.90", "1");
			signIn();
			Activity cart = loaded(Robolectric.buildActivity(c).setup().get());
			// headerRow throws when the gift header is absent, so this call is itself the check
			// that the merged cart shows it.
			headerRow(cart, "满99元送好礼");
			ListView list = (ListView) cart.findViewById(R.id.ptrl_shoppingCar);
			// The position equal to the header count is the first product row, which must be the
			// kiwi, 1002, from the guest cart.
			list.performItemClick(null, list.getHeaderViewsCount(), 0);
			assertEquals(c.getName(), "1002", started(cart, com.draroto.activity.classification.ProductDetailsActivity.class)
					.getStringExtra("productid"));
		}
	}

	@Test
	public void aGiftPickedFromTheHeaderKeepsTheFooterOnce() throws Exception {
		for (Class<? extends Activity> c : CARTS) {
			signIn();
			call("checkout.cart.cartProductAdd", "productsdata", "[{\"product_id\":\"1001\",\"qty\":\"2\"}]");
			org.robolectric.android.controller.ActivityController<? extends Activity> screen = Robolectric.buildActivity(c).setup();
			Activity cart = loaded(screen.get());
			ListView list = (ListView) cart.findViewById(R.id.ptrl_shoppingCar);
			// The footer count is taken before the gift is picked, so the reload that follows can
			// be checked not to add another footer.
			int footers = list.getFooterViewsCount();
			headerRow(cart, "满99元送好礼").performClick();
			PopupWindow popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
			ListView gifts = (ListView) popup.getContentView().findViewById(R.id.lv_zp);
			gifts.getAdapter().getView(0, null, gifts).performClick();
			popup.getContentView().findViewById(R.id.tv_commitOrder).performClick();
			await(() -> rows(cart).getCount() == 2);
			assertEquals(c.getName(), footers, list.getFooterViewsCount());
			// The screen is torn down so its receivers cannot answer during the next iteration.
			screen.pause().stop().destroy();
		}
	}

	@Test
	public void aClosedCartNoLongerListens() {
		for (Class<? extends Activity> c : CARTS) {
			// Each cart goes through its whole life cycle, and afterwards no receiver may remain
			// for any of the actions listed below.
			Robolectric.buildActivity(c).setup().pause().stop().destroy();
			for (String action : new String[] { "local_shoppingcar", "local_shoppingcarupdate", "add_server_shoppingcar",
					"updatelocal_shopping", "LOGINUPS", "logout" }) {
				assertEquals(c.getName() + " " + action, 0, shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
						.getReceiversForIntent(new android.content.Intent(action)).size());
			}
		}
	}
}

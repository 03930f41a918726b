/*
 * Covers the error paths around the cart and the order screen: an expired token while the cart
 * opens, an order with no address, too few points or an unknown coupon, and a pull-down refresh of
 * an order with no addresses. Each test signs in, seeds the server cart with call(), and follows
 * the screens the cart starts, building each one from the Intent it was started with.
 */
package com.draroto.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.draroto.activity.R;
import com.draroto.activity.shoppingcar.CarCouponeActivity;
import com.draroto.activity.shoppingcar.CreateOrderActivity;
import com.draroto.activity.shoppingcar.ShoppingCarActivity;
import com.draroto.utils.FreshConstants;

/** The rules and error paths under the cart and the order screen. */
@RunWith(RobolectricTestRunner.class)
public class CartRulesTest extends CartTestBase {

	@Test
	public void expiredTokenSignsOutAndWipesTheGuestCart() throws Exception {
		signIn();
		// Only the token is replaced and a guest row is added afterwards, so opening the cart
		// meets the rejected token while local rows exist.
		FreshConstants.getUserShared(app()).edit().putString("token", "expired").commit();
		addLocal("1002", "新西兰奇异果", "39.90", "1");
		ShoppingCarActivity cart = Robolectric.buildActivity(ShoppingCarActivity.class).setup().get();
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.token_unused),
				((android.widget.TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
		// The negative button signs out: it empties the stored userid, wipes the local cart table
		// and opens login.
		dialog.findViewById(R.id.btn_neg).performClick();
		assertEquals("", FreshConstants.getUserShared(app()).getString("userid", ""));
		assertEquals(0, CartJobsTest.localRows());
		assertEquals("com.draroto.activity.selfcenter.LoginActivity",
				started(cart, com.draroto.activity.selfcenter.LoginActivity.class).getComponent().getClassName());
	}

	@Test
	public void orderWithoutAddressPointsOrAGoodCoupon() throws Exception {
		signIn();
		call("checkout.cart.cartProductAdd", "productsdata", "[{\"product_id\":\"1002\",\"qty\":\"1\"}]");
		ShoppingCarActivity cart = CartJobsTest.serverCart();
		// The points tip appears once the cart data has loaded, and the checkout button needs that
		// data first.
		await(() -> text(cart, R.id.tv_ac_shopping_car_main_tip_for_points).startsWith("积分"));
		cart.findViewById(R.id.tv_ac_shoppin_car_main_sumit).performClick();
		// Checkout starts the order screen for a result, and its Intent is reused to build that
		// screen.
		Intent next = shadowOf(cart).getNextStartedActivityForResult().intent;
		CreateOrderActivity order = Robolectric.buildActivity(CreateOrderActivity.class, next).setup().get();
		// no address yet: the order can't be submitted, the first one is added
		await(() -> order.findViewById(R.id.tv_insertAddresss).getVisibility() == View.VISIBLE);
		order.findViewById(R.id.tv_commitOrder).performClick();
		// With no address, submitting is refused on the client at once.
		assertEquals("请添加地址后，提交订单", ShadowToast.getTextOfLatestToast());
		order.findViewById(R.id.tv_insertAddresss).performClick();
		await(() -> shadowOf(order).peekNextStartedActivityForResult() != null);
		Intent add = shadowOf(order).getNextStartedActivityForResult().intent;
		assertEquals("com.draroto.activity.selfcenter.AddAddress", add.getComponent().getClassName());
		assertEquals("新建地址", add.getStringExtra("title"));
		// under 5000 points nothing is redeemed
		order.findViewById(R.id.et_deductionAmoun2t).performClick();
		assertEquals("5000积分以上才能使用", ShadowToast.getTextOfLatestToast());
		// a coupon code the server doesn't know: result "0"
		((android.widget.ToggleButton) order.findViewById(R.id.tb_coupons)).setChecked(true);
		Activity coupons = Robolectric.buildActivity(CarCouponeActivity.class,
				shadowOf(order).getNextStartedActivityForResult().intent).setup().get();
		((EditText) coupons.findViewById(R.id.ed_conpon)).setText("NOSUCH");
		coupons.findViewById(R.id.tv_coupone_sumit).performClick();
		await(() -> "使用失败！".equals(ShadowToast.getTextOfLatestToast()));
		// An unknown code leaves the coupon screen open.
		assertTrue(!coupons.isFinishing());
	}

	@Test
	public void orderWithoutAddressPulledDownStopsLoading() throws Exception {
		signIn();
		call("checkout.cart.cartProductAdd", "productsdata", "[{\"product_id\":\"1002\",\"qty\":\"1\"}]");
		ShoppingCarActivity cart = CartJobsTest.serverCart();
		await(() -> text(cart, R.id.tv_ac_shopping_car_main_tip_for_points).startsWith("积分"));
		cart.findViewById(R.id.tv_ac_shoppin_car_main_sumit).performClick();
		CreateOrderActivity order = Robolectric.buildActivity(CreateOrderActivity.class,
				shadowOf(cart).getNextStartedActivityForResult().intent).setup().get();
		// Waits for the address prompt and for the first loading dialog to close, so the dialog
		// read after the pull belongs to the refresh.
		await(() -> order.findViewById(R.id.tv_insertAddresss).getVisibility() == View.VISIBLE
				&& !ShadowDialog.getLatestDialog().isShowing());
		// pulled down, the addresses are read again: still none, the loading sign goes
		View pull = order.findViewById(R.id.pull_refresh_scrollview);
		// Down at y 0, a drag to 2000 and a release there make a pull long enough to start the
		// refresh.
		pull.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
		pull.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 0, 2000, 0));
		pull.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 2000, 0));
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		await(() -> !loading.isShowing());
		// The refresh finds no address either, so the prompt is still shown.
		assertEquals(View.VISIBLE, order.findViewById(R.id.tv_insertAddresss).getVisibility());
	}
}

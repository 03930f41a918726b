/*
 * Drives checkout end to end. The order is created through the customer API, then the cart screen
 * starts the order screen. From there the tests press the screen's controls and build each child
 * screen (coupons, invoice, address list, payment, bank page) from the intent the parent queued.
 * They hand the child's result back with back or receiveResult, as Android would. After each step
 * they compare the screen's totals and fields with quote, lastOrder and the preferences. The
 * @After method undoes discounts, test addresses and cart rows for the customer signed in last.
 */
package com.draroto.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.draroto.activity.R;
import com.draroto.activity.shoppingcar.CreateOrderActivity;
import com.draroto.activity.shoppingcar.PaymentsActivity;
import com.draroto.activity.shoppingcar.ShoppingCarActivity;
import com.draroto.activity.shoppingcar.WebViewPayActivity;
import com.draroto.activity.wxapi.WXPayEntryActivity;

/** Confirming the order (address, slot, note, balance, points, coupon, invoice) and paying it. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutPayTest extends CartTestBase {

	/**
	 * Set by checkout and kept, so a test can later hand the order screen's result back to this
	 * same cart with the intent stored in toOrder.
	 */
	private ShoppingCarActivity cart;
	/** The cart's request for the order screen. */
	private Intent toOrder;

	/**
	 * Runs as whichever customer is signed in at the end of the test, because call reads the
	 * stored id and token.
	 */
	@After
	public void emptyCart() throws Exception {
		// the seeded customer's cart is left as it was found
		call("checkout.cart.cancelBalanceDiscount");
		call("checkout.cart.cancelPointsDiscount");
		call("checkout.cart.cancelCouponDiscount");
		// Deletes only addresses named 李四, the name addAddress uses; the customer's other
		// addresses stay.
		for (Object o : call("customer.account.getAddressList").getJSONObject("data").getJSONArray("address_list")) {
			if ("李四".equals(((JSONObject) o).getString("username"))) {
				call("customer.account.deleteAddressInfo", "addressid", ((JSONObject) o).getString("customer_address_id"));
			}
		}
		// Removes every cart item, whatever its product.
		for (Object o : call("checkout.cart.getNewCartProductList").getJSONObject("data").getJSONArray("product_info")) {
			call("checkout.cart.deleteCartProduct", "itemid", ((JSONObject) o).getString("item_id"));
		}
	}

	static void addAddress() throws Exception {
		// "1" makes the new address the default, so the order screen opens on it.
		addAddress("1");
	}

	static void addAddress(String isDefault) throws Exception {
		call("customer.account.addAddressInfo", "username", "李四", "telephone", "13911112222", "district_id", "1",
				"township_id", "101", "street", "南京东路1号", "is_default", isDefault);
	}

	/** The cart with these products, then its checkout: the order screen as the cart starts it. */
	CreateOrderActivity checkout(String productsdata) throws Exception {
		// The products go into the server cart before the cart screen is built, so that screen
		// loads them.
		call("checkout.cart.cartProductAdd", "productsdata", productsdata);
		cart = CartJobsTest.serverCart();
		// The points tip starting with "积分" is the sign that the cart has shown its loaded quote;
		// pressing submit earlier would act on an empty cart.
		await(() -> text(cart, R.id.tv_ac_shopping_car_main_tip_for_points).startsWith("积分"));
		cart.findViewById(R.id.tv_ac_shoppin_car_main_sumit).performClick();
		// Taken, not peeked, so the cart's for-result queue is left empty for later steps.
		toOrder = shadowOf(cart).getNextStartedActivityForResult().intent;
		CreateOrderActivity order = Robolectric.buildActivity(CreateOrderActivity.class, toOrder).setup().get();
		// Waits until both the total and the delivery slot are filled in before the test reads
		// them.
		await(() -> text(order, R.id.tv_allText).length() > 0 && text(order, R.id.tv_sendTime).length() > 0);
		return order;
	}

	static String quote(String field) throws Exception {
		// Re-reads the cart quote from the server each time, so it reflects every discount applied
		// so far.
		return call("checkout.cart.getNewCartProductList").getJSONObject("data").getString(field);
	}

	/** Submits the order, picks the pay row and submits the payment: the order is created. */
	static PaymentsActivity pay(CreateOrderActivity order, int payRow) {
		order.findViewById(R.id.tv_commitOrder).performClick();
		// Waits until the order screen has started the payment screen, which happens only after
		// the submit's request returns.
		Intent next = started(order, PaymentsActivity.class);
		PaymentsActivity pay = Robolectric.buildActivity(PaymentsActivity.class, next).setup().get();
		pay.findViewById(payRow).performClick();
		pay.findViewById(R.id.bt_submit_order).performClick();
		return pay;
	}

	static JSONObject lastOrder() throws Exception {
		// Takes the entry at index 0 as the order just made, and fails if the list is empty.
		return call("customer.account.getCustomerOrderList").getJSONObject("data").getJSONObject("order_info_list")
				.getJSONArray("order_info").getJSONObject(0);
	}

	@Test
	public void confirmAndPayByAlipayStaysUnpaid() throws Exception {
		signIn();
		addAddress();
		CreateOrderActivity order = checkout("[{\"product_id\":\"1002\",\"qty\":\"2\"}]");
		assertEquals("李四", text(order, R.id.tv_name));
		assertEquals(quote("base_grand_total") + "元", text(order, R.id.tv_allText));
		// Two of product 1002 give 94.80 in both the quote and the label.
		assertEquals("94.80元", text(order, R.id.tv_allText));
		// the sign-up coupon, picked from the list
		((ToggleButton) order.findViewById(R.id.tb_coupons)).setChecked(true);
		Activity coupons = Robolectric.buildActivity(com.draroto.activity.shoppingcar.CarCouponeActivity.class,
				shadowOf(order).peekNextStartedActivityForResult().intent).setup().get();
		android.widget.ListView list = (android.widget.ListView) coupons.findViewById(R.id.lv_coupones);
		// Rows past the header count mean at least one coupon has loaded.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		// The first coupon row is built fresh from the adapter and its use button pressed; the
		// screen then finishes with its result.
		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.tv_copones_user).performClick();
		await(() -> coupons.isFinishing());
		back(coupons, order);
		// The 10 yuan coupon takes the total from 94.80 to 84.80.
		assertEquals("84.80元", text(order, R.id.tv_allText));
		((EditText) order.findViewById(R.id.et_liuyan)).setText("放门口");
		PaymentsActivity pay = pay(order, R.id.rel_alipay);
		await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("重新支付", ((TextView) pay.findViewById(R.id.bt_submit_order)).getText().toString());
		JSONObject made = lastOrder();
		assertEquals("放门口", made.getString("comment"));
		assertEquals("新人10元券", made.getString("coupon"));
		assertTrue(text(order, R.id.tv_sendTime).contains(made.getString("delivery_time")));
		assertEquals("pending", made.getString("order_status"));
		// The stored cart count drops to "0" once the order is made, and the server cart is empty
		// too.
		assertEquals("0", prefs("user").get("count"));
		assertEquals(0, call("checkout.cart.getNewCartProductList").getJSONObject("data").getJSONArray("product_info").size());
		// the order screen, finished once the order is made, hands its result to the cart that started checkout
		assertTrue(order.isFinishing());
		// Delivers the order screen's result code and data through the intent the cart used to
		// start it, as checkout stored it in toOrder.
		shadowOf(cart).receiveResult(toOrder, shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());
		await(() -> cart.findViewById(R.id.line_emptys).getVisibility() == View.VISIBLE);
		assertEquals("去结算(0)", text(cart, R.id.tv_ac_shoppin_car_main_sumit));
		// the notice stands over the old rows
		android.graphics.Rect notice = new android.graphics.Rect(), rows = new android.graphics.Rect();
		cart.findViewById(R.id.line_emptys).getGlobalVisibleRect(notice);
		cart.findViewById(R.id.ptrl_shoppingCar).getGlobalVisibleRect(rows);
		// The message puts both rectangles in the failure text.
		assertTrue(notice + " " + rows, notice.contains(rows));
	}

	@Test
	public void weChatCancelledAndBankCardBackLeaveTheOrderUnpaid() throws Exception {
		// The first customer pays through the rel_wepay row.
		signIn();
		addAddress();
		PaymentsActivity pay = pay(checkout("[{\"product_id\":\"1002\",\"qty\":\"1\"}]"), R.id.rel_wepay);
		Intent wx = started(pay, WXPayEntryActivity.class);
		// Creating the entry screen is enough to bring up the cancel toast asserted next.
		Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup();
		assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
		await(() -> "重新支付".equals(((TextView) pay.findViewById(R.id.bt_submit_order)).getText().toString()));
		assertEquals("pending", lastOrder().getString("order_status"));

		// A second, new customer for the bank-card case; the @After cleanup then covers only this
		// second customer.
		signIn();
		addAddress();
		PaymentsActivity card = pay(checkout("[{\"product_id\":\"1002\",\"qty\":\"1\"}]"), R.id.rel_yhk);
		// the bank page is started once the order is created (the pay options are then disabled); until then the
		// latest started screen is this PaymentsActivity itself
		await(() -> !card.findViewById(R.id.rel_yhk).isEnabled());
		Intent web = shadowOf(card).getNextStartedActivityForResult().intent;
		assertEquals(WebViewPayActivity.class.getName(), web.getComponent().getClassName());
		WebViewPayActivity bank = Robolectric.buildActivity(WebViewPayActivity.class, web).setup().get();
		bank.findViewById(R.id.rel_back).performClick();
		// The back button ends the bank page with result code 231.
		assertEquals(231, shadowOf(bank).getResultCode());
		// Passing that code with no data makes the payment screen report a failed payment, and the
		// order stays pending.
		shadowOf(card).receiveResult(web, 231, null);
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals("pending", lastOrder().getString("order_status"));
	}

	@Test
	public void cashOnDeliveryIsPlaced() throws Exception {
		signIn();
		addAddress();
		// rel_hdfk needs no outside payment step: the order goes straight to "processing" and the
		// details screen opens.
		PaymentsActivity pay = pay(checkout("[{\"product_id\":\"1002\",\"qty\":\"1\"}]"), R.id.rel_hdfk);
		await(() -> "下单成功".equals(ShadowToast.getTextOfLatestToast()));
		Intent detail = started(pay, com.draroto.activity.selfcenter.OrderDetailActivity.class);
		// The details screen gets the new order's id in its "orderid" extra.
		assertEquals(lastOrder().getString("order_id"), detail.getStringExtra("orderid"));
		assertEquals("processing", lastOrder().getString("order_status"));
	}

	static PopupWindow popup() {
		// The most recent popup shown anywhere in the app, or null if there has been none.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The result the started screen gives back, handed to the order screen as Android does. */
	static void back(Activity from, Activity to) {
		// Takes the next for-result intent off to's queue, so each call must match one screen that
		// was started for a result, in start order; the tests peek at that intent when building
		// the child so that it is still queued here.
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent, shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
	}

	@Test
	public void balancePointsCouponInvoiceAndAnotherAddress() throws Exception {
		// The seeded customer, who has balance and points to spend.
		signIn("13800000000", "123456");
		// "0" keeps the customer's own default address selected, so the address switch at the end
		// shows a change of phone number.
		addAddress("0");
		CreateOrderActivity order = checkout("[{\"product_id\":\"1201\",\"qty\":\"2\"}]");
		// The total before any discount, the base for the final check.
		String grand = quote("base_grand_total");
		// part-pay 10 yuan from the balance
		((ToggleButton) order.findViewById(R.id.tb_balance)).setChecked(true);
		((EditText) order.findViewById(R.id.et_deductionAmount)).setText("10");
		// The label must follow the re-quoted total once 10.00 of balance is used.
		order.findViewById(R.id.tv_deductionAmountSure).performClick();
		await(() -> "使用余额抵扣成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("10.00", quote("base_customer_balance_amount_used"));
		assertEquals(quote("base_grand_total") + "元", text(order, R.id.tv_allText));
		// redeem 5000 points (5 yuan)
		order.findViewById(R.id.et_deductionAmoun2t).performClick();
		// The confirm button of the points popup applies the redemption, and the quote then
		// records 5000 points used.
		popup().getContentView().findViewById(R.id.tv_ensure).performClick();
		await(() -> "积分抵扣成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("5000", quote("points_used"));
		// a coupon by its code
		((ToggleButton) order.findViewById(R.id.tb_coupons)).setChecked(true);
		// Peeked so back can later take the same intent off the queue.
		Intent toCoupons = shadowOf(order).peekNextStartedActivityForResult().intent;
		Activity coupons = Robolectric.buildActivity(com.draroto.activity.shoppingcar.CarCouponeActivity.class, toCoupons)
				.setup().get();
		((EditText) coupons.findViewById(R.id.ed_conpon)).setText("SAVE20");
		coupons.findViewById(R.id.tv_coupone_sumit).performClick();
		await(() -> coupons.isFinishing());
		back(coupons, order);
		assertEquals("满150减20", text(order, R.id.tv_couponsName));
		// Balance 10, points 5 and coupon 20 take 35 off the starting total; a total of 200.00
		// would read "165.00元". setScale(2) does no rounding, so a total with more than two
		// decimals would throw.
		assertEquals(new java.math.BigDecimal(grand).subtract(new java.math.BigDecimal("35")).setScale(2) + "元",
				text(order, R.id.tv_allText));
		// balance off again: re-quoted
		((ToggleButton) order.findViewById(R.id.tb_balance)).setChecked(false);
		// Turning the balance off is quoted again on the server, and the label follows the new
		// total.
		await(() -> "取消抵扣成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(quote("base_grand_total") + "元", text(order, R.id.tv_allText));
		// a company invoice
		order.findViewById(R.id.rel_fp).performClick();
		Activity invoice = Robolectric.buildActivity(com.draroto.activity.shoppingcar.InvoceActivity.class,
				shadowOf(order).peekNextStartedActivityForResult().intent).setup().get();
		// Choose to need an invoice, pick the company type and name the company; tv_inv opens a
		// popup whose confirm button must be pressed before the invoice screen is confirmed.
		invoice.findViewById(R.id.rl_yes_note).performClick();
		invoice.findViewById(R.id.rb_ac_invoice_group).performClick();
		((EditText) invoice.findViewById(R.id.et_comname)).setText("两鲜公司");
		invoice.findViewById(R.id.tv_inv).performClick();
		await(() -> popup() != null && popup().isShowing());
		popup().getContentView().findViewById(R.id.tv_ensure).performClick();
		invoice.findViewById(R.id.btn_ac_invoice_confim).performClick();
		back(invoice, order);
		assertEquals("需要", text(order, R.id.tb_invoice));
		assertEquals("两鲜公司", text(order, R.id.tv_invoicecomname));
		// another address from the address list
		order.findViewById(R.id.rl_addressVal).performClick();
		Activity list = Robolectric.buildActivity(com.draroto.activity.selfcenter.ShoppingAddressListActivity.class,
				shadowOf(order).peekNextStartedActivityForResult().intent).setup().get();
		android.widget.ListView addresses = (android.widget.ListView) list.findViewById(R.id.lv_address);
		// Waits for both addresses: the customer's own and the one added above.
		await(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() >= 2);
		// Before the switch the order still shows the customer's own default address.
		assertEquals("13800000000", text(order, R.id.tv_tel));
		// Row 1 after the headers is the address added by this test.
		addresses.performItemClick(null, 1 + addresses.getHeaderViewsCount(), 0);
		back(list, order);
		assertEquals("13911112222", text(order, R.id.tv_tel));
	}

	/** Coupon rows: one without dates shows "-至-"; a row drawn again for a used coupon no longer applies the one before. */
	@Test
	@SuppressWarnings("unchecked")
	public void couponRowWithoutDatesAndRowReusedForAUsedCoupon() throws Exception {
		signIn();
		Activity coupons = Robolectric.buildActivity(com.draroto.activity.shoppingcar.CarCouponeActivity.class,
				new Intent(app(), com.draroto.activity.shoppingcar.CarCouponeActivity.class).putExtra("quoteid", ""))
				.setup().get();
		android.widget.ListView list = (android.widget.ListView) coupons.findViewById(R.id.lv_coupones);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		int first = list.getHeaderViewsCount();
		// The adapter hands out the map it draws from, so changing the map changes what the next
		// getView shows.
		java.util.Map<String, Object> coupon = (java.util.Map<String, Object>) list.getAdapter().getItem(first);
		View row = list.getAdapter().getView(first, null, list);
		coupon.put("used", true);
		// Redraws into the same row view, as a scrolling list would reuse it.
		row = list.getAdapter().getView(first, row, list);
		assertEquals("已使用", ((TextView) row.findViewById(R.id.tv_copones_user)).getText().toString());
		// A used coupon's row must drop the click listener it had for the earlier unused state.
		org.junit.Assert.assertFalse(row.findViewById(R.id.tv_copones_user).hasOnClickListeners());
		// With start_date gone, a freshly built row shows the placeholder in place of the date
		// range.
		coupon.remove("start_date");
		assertEquals("-至-", ((TextView) list.getAdapter().getView(first, null, list).findViewById(R.id.tv_coupon_time))
				.getText().toString());
	}

	@Test
	public void anotherAddressIsPricedForTheOrder() throws Exception {
		signIn();
		addAddress();
		// A second, non-default address; the default 李四 address stays the one the order screen
		// opens on.
		call("customer.account.addAddressInfo", "username", "王五", "telephone", "13922223333", "district_id", "1",
				"township_id", "101", "street", "南京西路2号", "is_default", "0");
		String other = null;
		// Finds the new address's id by its name; if several match, the last one wins.
		for (Object o : call("customer.account.getAddressList").getJSONObject("data").getJSONArray("address_list")) {
			if ("王五".equals(((JSONObject) o).getString("username"))) {
				other = ((JSONObject) o).getString("customer_address_id");
			}
		}
		CreateOrderActivity order = checkout("[{\"product_id\":\"1002\",\"qty\":\"1\"}]");
		assertEquals("13911112222", text(order, R.id.tv_tel));
		order.findViewById(R.id.rl_addressVal).performClick();
		Activity list = Robolectric.buildActivity(com.draroto.activity.selfcenter.ShoppingAddressListActivity.class,
				shadowOf(order).peekNextStartedActivityForResult().intent).setup().get();
		android.widget.ListView addresses = (android.widget.ListView) list.findViewById(R.id.lv_address);
		await(() -> addresses.getAdapter() != null && addresses.getAdapter().getCount() >= 2);
		// Row 1 after the headers is 王五's address.
		addresses.performItemClick(null, 1 + addresses.getHeaderViewsCount(), 0);
		back(list, order);
		assertEquals("13922223333", text(order, R.id.tv_tel));
		// the quote the order is made from now ships to that address
		String chosen = other;
		await(() -> {
			try {
				// quote declares Exception, so a failure is rethrown unchecked as an
				// AssertionError and fails the test.
				return chosen.equals(quote("addressid"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	@Test
	public void theBankPageFollowsItsLinks() {
		signIn();
		WebViewPayActivity bank = Robolectric.buildActivity(WebViewPayActivity.class, new Intent().putExtra("url",
				com.draroto.utils.UrlConstants.yhkPay + "?orderno=1")).setup().get();
		android.webkit.WebView web = (android.webkit.WebView) bank.findViewById(R.id.webview);
		// false means the page's WebViewClient lets the WebView load that address itself instead
		// of handling it.
		assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"https://www.store.example/payeco/payment/returnh5"));
	}
}

/*
 * Runs the wallet screens of the personal centre under Robolectric. Each test signs up a fresh
 * customer through signIn, opens an activity with setup(), and uses await until the screen's
 * server answers show in views or toasts. Checks then read the displayed text, and money is also
 * checked by asking the server directly through post. Separate customers keep the tests apart. The
 * only state they share is the static number counter and the static pay results of the Alipay and
 * WeChat classes, so a test that changes a pay result must put it back. A returned activity result
 * is not passed on by Robolectric, so the test passes it by hand.
 */
package com.draroto.wallet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draroto.ServerTest;
import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.activity.selfcenter.AddressListActivity;
import com.draroto.activity.selfcenter.MemberPointsActivity;
import com.draroto.activity.selfcenter.MyBalanceActivity;
import com.draroto.activity.selfcenter.MyCouponeListActivity;
import com.draroto.activity.selfcenter.MyFavoriteActivity;
import com.draroto.activity.selfcenter.RechargeActivity;
import com.draroto.activity.selfcenter.SelfCenterActivity;
import com.draroto.utils.FreshConstants;

/** Points, balance and gift cards, recharge packages, coupons and favourites. */
@RunWith(RobolectricTestRunner.class)
public class WalletJobsTest extends ServerTest {

	/**
	 * Static, because JUnit makes a new test instance for each method, so an instance field would
	 * restart at 0 and repeat phone numbers.
	 */
	private static int next;
	/**
	 * Token of the customer signed in by newCustomer, sent as the token form field of every direct
	 * post call.
	 */
	private String token;

	private void newCustomer() {
		// Builds the number from 1378 and the counter padded to seven digits. For example, next =
		// 42 gives 13780000042. A counter past 9999999 would give eight digits and a longer
		// number.
		token = signIn("1378" + String.format("%07d", next++), "abc123");
	}

	private static <T extends Activity> T open(Class<T> type) {
		// setup() runs create, start, postCreate, resume and visible, so the requests that
		// onCreate sends have already gone out when this returns.
		return Robolectric.buildActivity(type).setup().get();
	}

	private static String text(Activity a, int id) {
		// The id must belong to a TextView in the activity. A missing id gives a
		// NullPointerException, and another view type gives a ClassCastException.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String balance() {
		// Reads the balance from the server rather than from a screen, so the check does not
		// depend on a view having refreshed. data.balance is a string such as 50.00.
		return post("customer.account.getCustomerMoney", "token=" + token).getJSONObject("data").getString("balance");
	}

	@Test
	public void thePersonalCentreOpensEachScreen() {
		newCustomer();
		SelfCenterActivity centre = open(SelfCenterActivity.class);
		ShadowActivity s = shadowOf(centre);
		// ids and screens are parallel arrays: a click on ids[i] must start screens[i], so
		// ll_address_manager must open AddressListActivity.
		int[] ids = { R.id.ll_address_manager, R.id.lljifen, R.id.line_account, R.id.rel_recharge, R.id.line_coupon,
				R.id.ll_favourite };
		Class<?>[] screens = { AddressListActivity.class, MemberPointsActivity.class, MyBalanceActivity.class,
				RechargeActivity.class, MyCouponeListActivity.class, MyFavoriteActivity.class };
		for (int i = 0; i < ids.length; i++) {
			centre.findViewById(ids[i]).performClick();
			// getNextStartedActivity takes the intent off the shadow's queue, so each loop step
			// sees only the start caused by its own click. If a click starts nothing, the intent
			// is null and getComponent throws.
			Intent started = s.getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
		}
	}

	@Test
	public void pointsShowTheFourFiguresAndTheHistory() {
		newCustomer();
		// The shake adds points on the server before the screen opens, so the first load already
		// holds them. Its add_points is the figure the checks expect.
		int shaken = post("customer.account.shakePoints", "token=" + token).getJSONObject("data").getIntValue("add_points");
		MemberPointsActivity a = open(MemberPointsActivity.class);
		ListView history = a.findViewById(R.id.listview);
		// two requests: the history and the score (the layout's "当前积分: 0" stands until the score comes)
		await(() -> history.getAdapter() != null && !"0".equals(text(a, R.id.tv_grand_total_points)));
		// A new customer has only the shake, so the current and grand totals both equal shaken
		// while on-way and cost points stay 0. For example, shaken 5 gives 当前积分: 5.
		assertEquals("当前积分: " + shaken, text(a, R.id.tv_current_points));
		assertEquals(String.valueOf(shaken), text(a, R.id.tv_grand_total_points));
		assertEquals("0", text(a, R.id.tv_on_way_points));
		assertEquals("0", text(a, R.id.tv_total_cost_points));
		// Builds the first history row with no view to reuse; for a new customer that row is the
		// shake entry.
		View row = history.getAdapter().getView(0, null, history);
		assertEquals("摇一摇", text(row, R.id.tv_points_type));
		assertEquals("+" + shaken, text(row, R.id.tv_points_count));
	}

	@Test
	public void aGiftCardTopsUpTheBalance() {
		newCustomer();
		MyBalanceActivity a = open(MyBalanceActivity.class);
		// A new account has no balance, so the first load ends in the 没有余额 toast. The test takes
		// that toast as the sign that loading is done before it reads the label.
		await(() -> "没有余额".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("当前余额 : 0.00", text(a, R.id.tv_ac_my_balance));
		((TextView) a.findViewById(R.id.et_recharge_code)).setText("GC-50-0003");
		a.findViewById(R.id.tv_commit_recharge).performClick();
		await(() -> ShadowToast.getTextOfLatestToast().startsWith("充值成功"));
		assertEquals("50.00", balance());

		// A new instance does a full load, so its list and label show the top-up rather than the
		// state from before the card was used.
		MyBalanceActivity again = open(MyBalanceActivity.class);
		ListView lv = again.findViewById(R.id.lv_balance);
		// Both conditions are awaited because the lines below read the adapter and rely on the
		// label too.
		await(() -> lv.getAdapter() != null && text(again, R.id.tv_ac_my_balance).endsWith("50.00"));
		View row = lv.getAdapter().getView(0, null, lv);
		assertEquals("礼品卡充值", text(row, R.id.tv_balance_type));
		assertEquals("50.00", text(row, R.id.tv_amount));
	}

	@Test
	public void balanceErrorsAreShown() {
		newCustomer();
		MyBalanceActivity a = open(MyBalanceActivity.class);
		await(() -> "没有余额".equals(ShadowToast.getTextOfLatestToast()));
		// With the code field empty the click is refused on the spot, so this toast is checked
		// without await.
		a.findViewById(R.id.tv_commit_recharge).performClick();
		assertEquals("充值卡密码不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) a.findViewById(R.id.et_recharge_code)).setText("GC-NONE");
		a.findViewById(R.id.tv_commit_recharge).performClick();
		// The toast text embeds the server's error code, so this assertion pins both the wording
		// and the code.
		await(() -> "充值失败，1061请稍候再试".equals(ShadowToast.getTextOfLatestToast()));

		// commit() writes at once, so the next screen reads the token the server refuses and its
		// balance request fails.
		FreshConstants.getUserShared(a).edit().putString("token", "expired").commit();
		open(MyBalanceActivity.class);
		// showedToast searches every toast shown, not only the latest, so a later toast cannot
		// hide this one.
		await(() -> ShadowToast.showedToast("获取余额失败，1001请稍候再试"));
	}

	@Test
	public void aRechargePackageLeftUnpaidCreditsNothing() {
		newCustomer();
		RechargeActivity a = open(RechargeActivity.class);
		ListView lv = a.findViewById(R.id.lv_recharge);
		await(() -> lv.getAdapter() != null);
		// The list wraps its adapter in a HeaderViewListAdapter, so the wrapped adapter is used to
		// count only the three packages.
		ListAdapter packages = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		assertEquals(3, packages.getCount());
		View second = packages.getView(1, null, lv);
		// Position 1 is the second package. Its text joins the offer and the saving with a
		// newline.
		assertEquals("充值300得330元\n立省30元", text(second, R.id.tv_recharge));
		// Clicks the built row view itself, so only a listener set on that view reacts; the list's
		// item listener is not called.
		second.performClick();
		lv.getAdapter().getView(3, null, lv).findViewById(R.id.ll_recharge_bottom1).performClick();
		// The payment choice opens as a PopupWindow, which Robolectric records on the application
		// shadow; getLatestPopupWindow returns the most recent one.
		PopupWindow pay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		pay.getContentView().findViewById(R.id.recharge_alipay).performClick();
		// PayTask answers 6001 unless a test changed it, so the payment fails and the balance
		// stays 0.00.
		await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("0.00", balance());
	}

	@Test
	public void couponsListAndPullToRefreshReloads() throws Exception {
		newCustomer();
		MyCouponeListActivity a = open(MyCouponeListActivity.class);
		ListView lv = a.findViewById(R.id.lv_coupones);
		await(() -> text(a, R.id.tv_myconpones).length() > 0);
		assertEquals("有1张优惠券未使用", text(a, R.id.tv_myconpones));
		// Rows start after the header views, so the first coupon sits at position
		// getHeaderViewsCount().
		View row = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
		assertEquals("未使用", text(row, R.id.tv_copones_user));
		assertEquals("新人10元券", text(row, R.id.tv_coupon_recharge));

		// Adds a second coupon on the server while the screen still shows one, so only a reload
		// can change the count.
		post("customer.account.addCustomerCoupon", "token=" + token + "&couponcode=SAVE20");
		long t = SystemClock.uptimeMillis();
		// All events share one time. The drag goes down at y 5, moves in steps of 50 up to y 800
		// and lifts there: a long downward pull on the list.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 5, 0));
		for (int y = 50; y <= 800; y += 50) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 800, 0));
		// The label reaching two coupons shows the pull made the list load again from the server.
		await(() -> "有2张优惠券未使用".equals(text(a, R.id.tv_myconpones)));
	}

	@Test
	public void favouritesOpenTheProductAndReloadWhenItChanges() {
		newCustomer();
		// Favourites product 1002 on the server first, so the grid loads with exactly one item.
		post("customer.account.addWishList", "token=" + token + "&productid=1002");
		MyFavoriteActivity fav = open(MyFavoriteActivity.class);
		GridView grid = fav.findViewById(R.id.gridVieww);
		await(() -> grid.getAdapter() != null);
		assertEquals(1, grid.getAdapter().getCount());
		// performItemClick calls the grid's item listener with position 0 and id 0, as a tap on
		// the first cell would.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		// Reads the queue of activities started for result. The request code 303 checked next is
		// the one the favourites screen passed.
		ShadowActivity.IntentForResult details = shadowOf(fav).getNextStartedActivityForResult();
		assertEquals(303, details.requestCode);
		assertEquals(ProductDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
		assertEquals("1002", details.intent.getStringExtra("productid"));

		// un-favourite it on the product page, which answers 302
		ProductDetailsActivity product = Robolectric.buildActivity(ProductDetailsActivity.class, details.intent)
				.setup().get();
		// The product screen is built from the intent the favourites screen sent, so it loads
		// product 1002. The name label filling in marks the load as done.
		await(() -> text(product, R.id.tv_proName).length() > 0);
		product.findViewById(R.id.iv_wish).performClick();
		await(() -> shadowOf(product).getResultCode() == 302);
		// Robolectric does not route the product screen's result back by itself, so it is handed
		// to the favourites screen by hand with the same intent and code 302.
		shadowOf(fav).receiveResult(details.intent, 302, null);
		// Receiving 302 makes the favourites screen reload. The list is now empty, so the count
		// drops to 0 and the empty message is shown as a toast.
		await(() -> grid.getAdapter().getCount() == 0);
		assertEquals("你还没有收藏，快去收藏吧~", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void couponsOfflineCloseTheLoadingDialog() {
		newCustomer();
		offline(() -> {
			open(MyCouponeListActivity.class);
			// The only check is that the latest dialog, the loading one, is dismissed once the
			// failed request ends.
			await(() -> !ShadowDialog.getLatestDialog().isShowing());
		});
	}

	@Test
	public void favouritesOfflineCloseTheLoadingDialogAndSaySo() {
		newCustomer();
		offline(() -> {
			open(MyFavoriteActivity.class);
			// The dialog is captured before waiting, so the check stays on this dialog even if
			// another one appears later.
			Dialog loading = ShadowDialog.getLatestDialog();
			await(() -> !loading.isShowing());
			assertEquals("获取失败", ShadowToast.getTextOfLatestToast());
		});
	}

	@Test
	public void aWeChatRechargeKeepsItsRecordsOffSharedStorage() {
		newCustomer();
		RechargeActivity a = open(RechargeActivity.class);
		ListView lv = a.findViewById(R.id.lv_recharge);
		await(() -> lv.getAdapter() != null);
		lv.getAdapter().getView(3, null, lv).findViewById(R.id.ll_recharge_bottom1).performClick();
		PopupWindow pay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// paid in WeChat (the test's own call; the stand-in answers unpaid otherwise)
		com.tencent.mm.sdk.openapi.WXAPIFactory.setPayResult(0);
		// The finally block puts the pay result back to -2 even if a step fails, so later tests
		// are not paid by mistake.
		try {
			pay.getContentView().findViewById(R.id.wechat_recharge).performClick();
			// A one-element array lets the lambda keep the intent it finds, since a lambda cannot
			// assign a local variable.
			Intent[] wx = new Intent[1];
			// Polls until an activity start is recorded, then builds WXPayEntryActivity from that
			// intent.
			await(() -> (wx[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
			Activity entry = Robolectric.buildActivity(com.draroto.activity.wxapi.WXPayEntryActivity.class, wx[0]).setup().get();
			// The entry screen finishing is taken as the end of its payment handling.
			await(entry::isFinishing);
		} finally {
			com.tencent.mm.sdk.openapi.WXAPIFactory.setPayResult(-2);
		}
		// With pay result 0 the recharge is credited, and the balance is read from the server.
		assertEquals("105.00", balance());
		for (String record : new String[] { "wepay1.txt", "wepay2.txt", "wepay3.txt" }) {
			// The file name is the assertion message, so a failure names the record that was left.
			// Each record must be absent from the app's external files directory.
			assertEquals(record, false, new java.io.File(a.getExternalFilesDir(null), record).exists());
		}
	}
}

/*
 * Tests the orders screens in Robolectric against the stub server: the status list and its title
 * popup, pull to refresh, order details with cancel, pay again and reorder, the item lists, the
 * photo review and tracking. Each test makes its own customer through newCustomer, which signs in
 * so that the app's prefs hold the token. It then builds orders through call(), which posts with
 * the token and customer id read from those same prefs. The app screens are started with start()
 * and read through row() and text(). For the photo review, the gallery pick is answered by the
 * Photos provider with a PNG written by photo().
 */
package com.draroto.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draroto.ServerTest;
import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.activity.selfcenter.OrderDetailActivity;
import com.draroto.activity.selfcenter.OrderDetailList;
import com.draroto.activity.selfcenter.OrderDetailListNew;
import com.draroto.activity.selfcenter.Saidan;
import com.draroto.activity.selfcenter.TestListView;
import com.draroto.activity.selfcenter.WuliuActivity;
import com.draroto.activity.shoppingcar.ShoppingCarNewActivity;
import com.draroto.utils.FreshConstants;

/**
 * The orders area: orders by status (TestListView), an order's detail with cancel, pay again and reorder,
 * the items lists, the photo review for points (Saidan) and tracking (WuliuActivity), against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobsTest extends ServerTest {

	/**
	 * Seeds the phone numbers of new customers so repeated runs against one server rarely reuse an
	 * account. newCustomer formats seq % 10000 as four digits, so seq 37 becomes the suffix 0037.
	 */
	private static int seq = (int) (System.nanoTime() % 5000);

	// ------------------------------------------------------------------ jobs

	@Test
	public void ordersByStatusPopupRefiltersAndRowOpensTheOrder() {
		newCustomer();
		// Three orders: one unpaid by alipay, one cash on delivery, and a third cancelled right
		// after it is made, so every tab has something to leave out.
		String unpaid = placeOrder("alipay", "1002", 1);
		String onTheWay = placeOrder("cashondelivery", "1401", 1);
		api("customer.account.cancelOrder", "orderno", placeOrder("alipay", "1202", 1));

		// as the personal centre's 待付款 entry starts it
		TestListView list = start(TestListView.class, new Intent().putExtra("orderid", 1).putExtra("name", "待付款"));
		ListView rows = list.findViewById(R.id.listview_order);
		await(() -> rows.getAdapter() != null);
		assertEquals("待付款", text(list, R.id.tv_title));
		// Only the unpaid alipay order is listed; the cancelled one and the cash-on-delivery one
		// are filtered out.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(unpaid, text(row(rows, 0), R.id.tv_ddbh));
		assertEquals("待付款", text(row(rows, 0), R.id.tv_dqr));

		// Entry 0 is all orders and counts all three, the cancelled one included; entry 3 holds
		// none and entry 2 holds only the cash-on-delivery order.
		choose(list, 0);
		assertEquals("全部订单", text(list, R.id.tv_title));
		assertEquals(3, rows.getAdapter().getCount());
		choose(list, 3);
		assertEquals(0, rows.getAdapter().getCount());
		choose(list, 2);
		assertEquals("待收货", text(list, R.id.tv_title));
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(onTheWay, text(row(rows, 0), R.id.tv_ddbh));

		// A row click hands the order number to the detail screen as the orderid extra.
		rows.performItemClick(row(rows, 0), 0, 0);
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(OrderDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(onTheWay, next.getStringExtra("orderid"));
	}

	@Test
	public void pullToRefreshShowsANewOrder() {
		newCustomer();
		placeOrder("alipay", "1002", 1);
		TestListView list = start(TestListView.class, new Intent().putExtra("orderid", 0).putExtra("name", "全部订单"));
		ListView rows = list.findViewById(R.id.listview_order);
		await(() -> rows.getAdapter() != null);
		assertEquals(1, rows.getAdapter().getCount());

		// Placed after the list has loaded, so only a refresh can show it; it must appear first,
		// as the newest.
		String second = placeOrder("alipay", "1401", 1);
		pullDown(list.findViewById(R.id.main_pull_refresh_view));
		await(() -> rows.getAdapter().getCount() == 2);
		assertEquals(second, text(row(rows, 0), R.id.tv_ddbh));
	}

	@Test
	public void pullToRefreshOnTheFlashTabShowsANewFlashOrder() {
		newCustomer();
		TestListView list = start(TestListView.class, new Intent().putExtra("orderid", 4).putExtra("name", "闪电送"));
		ListView rows = list.findViewById(R.id.listview_order);
		await(() -> rows.getAdapter() != null);
		assertEquals(0, rows.getAdapter().getCount());

		// A flash-delivery order is made through that service: the first vehicle, the default_code
		// of its first product, and one line of quantity 1.
		JSONObject car = call(SDG + "vehiclelist", "lng", "0", "lat", "0").getJSONArray("data").getJSONObject(0);
		String code = call(SDG + "productlist", "localId", car.getString("localId")).getJSONArray("data")
				.getJSONObject(0).getString("default_code");
		call(SDG + "createorder", "name", "李四", "mobile", "13900000000", "address", "人民路1号", "waveId",
				car.getString("waveId"), "warehouseId", car.getString("warehouseId"), "lines",
				"[{\"product_code\":\"" + code + "\",\"quantity\":1}]");
		// The flash tab starts empty and must show exactly this order after a pull.
		pullDown(list.findViewById(R.id.main_pull_refresh_view));
		await(() -> rows.getAdapter().getCount() == 1);
		assertEquals("闪电送", text(list, R.id.tv_title));
	}

	@Test
	public void orderDetailCancelThenReorderIntoTheCart() {
		newCustomer();
		// Two of one product, so the detail shows a count of 2 and the reordered cart line a
		// quantity of 2.
		String no = placeOrder("alipay", "1002", 2);
		JSONObject order = api("customer.account.getOrderDetails", "orderno", no).getJSONObject("data");
		OrderDetailActivity detail = openOrder(no);
		assertEquals("李四", text(detail, R.id.tv_person_name));
		assertEquals("共2件", text(detail, R.id.tv_countss));
		assertEquals("支付宝支付", text(detail, R.id.tv_payType));
		assertEquals(order.getString("base_grand_total") + "元", text(detail, R.id.tv_totalmon));
		assertEquals("待付款", text(detail, R.id.tv_iscancel));

		detail.findViewById(R.id.tv_cancelorder).performClick();
		// Cancelling goes through a confirmation dialog; btn_pos confirms it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		await(() -> "已取消".equals(text(detail, R.id.tv_iscancel)));
		assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
		// The server must record the cancellation as well, not just the screen.
		assertEquals("canceled", api("customer.account.getOrderDetails", "orderno", no).getJSONObject("data")
				.getString("order_status"));

		detail.findViewById(R.id.tv_cxxd).performClick();
		await(() -> "商品已重新加入购物车".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(ShoppingCarNewActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// The cart holds one line, the reordered product with its original quantity of 2.
		JSONArray cart = api("checkout.cart.getNewCartProductList").getJSONObject("data").getJSONArray("product_info");
		assertEquals(1, cart.size());
		assertEquals(2, cart.getJSONObject(0).getIntValue("qty"));
	}

	@Test
	public void payAgainThroughTheStandInLeavesTheOrderUnpaid() {
		newCustomer();
		String no = placeOrder("alipay", "1401", 1);
		OrderDetailActivity detail = openOrder(no);
		detail.findViewById(R.id.tv_gopay).performClick();
		// The payment does not complete, so the server still offers continue_pay and the screen
		// still shows the order as unpaid.
		await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", api("customer.account.getOrderDetails", "orderno", no).getJSONObject("data")
				.getString("continue_pay"));
		assertEquals("待付款", text(detail, R.id.tv_iscancel));
	}

	@Test
	public void orderItemsListFromTheDetail() {
		newCustomer();
		String no = placeOrder("alipay", "1002", 3);
		OrderDetailActivity detail = openOrder(no);
		// Tapping the item count opens the new items list for this order.
		detail.findViewById(R.id.tv_countss).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(OrderDetailListNew.class.getName(), next.getComponent().getClassName());

		OrderDetailListNew items = start(OrderDetailListNew.class, next);
		ListView rows = items.findViewById(R.id.listview_order2);
		await(() -> rows.getAdapter() != null);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("新西兰奇异果", text(row(rows, 0), R.id.tv_titles));
		// One product ordered three times is one row with the quantity shown as x3.
		assertEquals("x3", text(row(rows, 0), R.id.tv_num));
	}

	@Test
	public void itemsOfTheOrderBeingConfirmed() {
		newCustomer();
		addToCart("1002", 1);
		addToCart("1401", 2);
		// CreateOrderActivity passes on the cart's items as "list"
		JSONArray cart = api("checkout.cart.getNewCartProductList").getJSONObject("data").getJSONArray("product_info");
		OrderDetailList items = start(OrderDetailList.class, new Intent().putExtra("list", cart));
		ListView rows = items.findViewById(R.id.listview_order2);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("x2", text(row(rows, 1), R.id.tv_num));
		// Row 1 is the second product added, with quantity 2; its click passes the product id as
		// productid.
		rows.performItemClick(row(rows, 1), 1, 1);
		Intent next = shadowOf(items).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("1401", next.getStringExtra("productid"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs
	public void photoReviewForPoints() throws Exception {
		signIn("13800000000", "123456");
		String no = null;
		// Takes the last order of the seeded customer that can be reviewed; the test fails below
		// if none can.
		for (Object o : api("customer.account.getCustomerOrderList").getJSONObject("data")
				.getJSONObject("order_info_list").getJSONArray("order_info")) {
			if ("1".equals(((JSONObject) o).getString("can_review"))) {
				no = ((JSONObject) o).getString("order_id");
			}
		}
		assertNotNull("the seeded customer has an unreviewed order", no);
		// Recorded first, so the reward can be checked as a difference.
		int points = api("customer.account.getCustomerInfo").getJSONObject("data").getIntValue("current_point");

		// 晒单 on the order's row in 待评价
		TestListView list = start(TestListView.class, new Intent().putExtra("orderid", 3).putExtra("name", "待评价"));
		ListView rows = list.findViewById(R.id.listview_order);
		await(() -> rows.getAdapter() != null);
		// Clicks the review button only on the row of the chosen order.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = row(rows, i);
			if (no.equals(text(row, R.id.tv_ddbh))) {
				row.findViewById(R.id.tv_baskorder).performClick();
			}
		}
		Intent review = shadowOf(list).getNextStartedActivity();
		assertEquals(Saidan.class.getName(), review.getComponent().getClassName());
		Saidan saidan = start(Saidan.class, review);
		// The form's click listener appears only once the screen has loaded, so its presence is
		// the sign that the form is ready.
		await(() -> saidan.findViewById(R.id.line_thesd).hasOnClickListeners());

		// Registers Photos under the media authority, so the content uri of the gallery reply is
		// answered by Photos.
		Robolectric.setupContentProvider(Photos.class, "media");
		Photos.path = photo();
		// Each pick adds one thumbnail, so the count must reach 1, 2, 3 and 4 in turn; a fifth tap
		// on the camera icon is refused with a toast.
		for (int i = 0; i < 4; i++) {
			pickPhoto(saidan);
			final int n = i + 1;
			await(() -> ((LinearLayout) saidan.findViewById(R.id.ll_scrollItem)).getChildCount() == n);
		}
		saidan.findViewById(R.id.iv_came).performClick();
		assertEquals("最多上传四张", ShadowToast.getTextOfLatestToast());

		// Submitting with no text is refused locally, before the rating and text are filled in.
		saidan.findViewById(R.id.btn_submis).performClick();
		assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
		((RatingBar) saidan.findViewById(R.id.rating)).setRating(4);
		((EditText) saidan.findViewById(R.id.et_content)).setText("新鲜，下次还买");
		saidan.findViewById(R.id.btn_submis).performClick();
		await(() -> "晒单成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, saidan.findViewById(R.id.line_sss).getVisibility());
		assertEquals(View.VISIBLE, saidan.findViewById(R.id.tv_yjpl).getVisibility());

		JSONObject order = api("customer.account.getOrderDetails", "orderno", no).getJSONObject("data");
		assertEquals("1", order.getString("is_reviewed"));
		// An accepted review earns exactly 200 points.
		assertEquals(points + 200, api("customer.account.getCustomerInfo").getJSONObject("data").getIntValue("current_point"));
		String product = order.getJSONObject("product_list").getJSONArray("product_info").getJSONObject(0).getString("product_id");
		// The newest review of the order's first product must carry the text, a star level of "4"
		// and all four pictures.
		JSONObject stored = last(api("catalog.product.getProductReview", "productid", product));
		assertEquals("新鲜，下次还买", stored.getString("review"));
		assertEquals("4", stored.getString("starlevel"));
		assertEquals(4, stored.getJSONArray("images").size());

		// opened again, the reviewed order shows no form
		Saidan again = start(Saidan.class, review);
		await(() -> again.findViewById(R.id.tv_yjpl).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, again.findViewById(R.id.line_sss).getVisibility());
		// Saidan keeps a copy of each picture in /mnt/sdcard/draroto/
		new File("/mnt/sdcard/draroto", new File(Photos.path).getName()).delete();
	}

	@Test
	public void trackingShowsTheStepsNewestFirstAndThePackage() {
		newCustomer();
		String no = placeOrder("cashondelivery", "1202", 1);
		OrderDetailActivity detail = openOrder(no);
		detail.findViewById(R.id.tv_reording2).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(WuliuActivity.class.getName(), next.getComponent().getClassName());

		WuliuActivity track = start(WuliuActivity.class, next);
		ListView packages = track.findViewById(R.id.lv1);
		await(() -> packages.getAdapter() != null);
		assertEquals(no, text(track, R.id.tv_ddbh2));
		LinearLayout steps = track.findViewById(R.id.line_wulius2);
		assertEquals(2, steps.getChildCount());
		assertEquals("货到付款订单已确认，仓库正在备货", text(steps.getChildAt(0), R.id.tv_chyd));
		assertEquals("订单已提交", text(steps.getChildAt(1), R.id.tv_chyd));
		assertEquals(1, packages.getAdapter().getCount());
		assertEquals(no, text(row(packages, 0), R.id.tv_orders));
	}

	// ------------------------------------------------------------------ rules and error answers

	@Test
	public void emptyListExpiredTokenAndAnotherCustomersOrder() {
		// A brand-new customer has no orders: a toast appears and no adapter is ever set.
		newCustomer();
		TestListView empty = start(TestListView.class, new Intent().putExtra("orderid", 0).putExtra("name", "全部订单"));
		await(() -> "暂无订单".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, ((ListView) empty.findViewById(R.id.listview_order)).getAdapter());

		String someoneElses = placeOrder("alipay", "1002", 1);
		// A second new customer tries to open the first customer's order by its number; the detail
		// load fails with a toast.
		newCustomer();
		start(OrderDetailActivity.class, new Intent().putExtra("orderid", someoneElses).putExtra("id", "0"));
		await(() -> "获取订单详情失败".equals(ShadowToast.getTextOfLatestToast()));

		// An expired token in the app's prefs must lead to the re-login dialog; its negative
		// button clears the token and starts the login screen.
		prefs().edit().putString("token", "expired").commit();
		TestListView list = start(TestListView.class, new Intent().putExtra("orderid", 0).putExtra("name", "全部订单"));
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(list.getString(R.string.token_unused), ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
		dialog.findViewById(R.id.btn_neg).performClick();
		assertEquals("", prefs().getString("token", ""));
		assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void photoReviewRefusedByTheServerCanBeSentAgainAndALostCameraPhotoIsNoCrash() {
		newCustomer();
		String no = placeOrder("alipay", "1002", 1);
		Saidan saidan = start(Saidan.class, new Intent().putExtra("orderid", no).putExtra("list", new ArrayList<String>()));
		await(() -> saidan.findViewById(R.id.line_thesd).hasOnClickListeners());
		// the camera answers a screen recreated while it was open, which no longer knows the photo's uri
		shadowOf(saidan).callOnActivityResult(0, Activity.RESULT_OK, null);
		assertEquals("选择图片文件出错", ShadowToast.getTextOfLatestToast());

		((EditText) saidan.findViewById(R.id.et_content)).setText("   ");
		saidan.findViewById(R.id.btn_submis).performClick();
		await(() -> "晒单失败".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(saidan.findViewById(R.id.btn_submis).isEnabled());
	}

	// ------------------------------------------------------------------ helpers

	/** Answers MediaStore queries (the gallery's pick) with one picture file. */
	public static class Photos extends ContentProvider {
		/**
		 * Must be set before any pick; every query returns one row holding this path in the DATA
		 * column, whatever uri or selection is asked for.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes are not supported: nothing is inserted and no row counts as changed.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * A 40x30 bitmap of one colour, written as a PNG to a new temp file; the returned path is what
	 * Photos hands out.
	 */
	private static String photo() throws Exception {
		File f = File.createTempFile("photo", ".png");
		Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xFF33AA55);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f.getPath();
	}

	/** iv_came, the popup's 相册 row, and the gallery answering with a picture. */
	private static void pickPhoto(Saidan saidan) {
		// The camera icon opens a popup whose gallery row starts the pick for a result.
		saidan.findViewById(R.id.iv_came).performClick();
		latestPopup().getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
		Intent pick = shadowOf(saidan).getNextStartedActivityForResult().intent;
		// The reply's uri is under the media authority, so Photos answers the screen's query for
		// it; the id at its end makes no difference to Photos.
		shadowOf(saidan).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Picks row i of the title popup. */
	private static void choose(TestListView list, int i) {
		// The title strip opens a popup list of statuses; clicking its row i runs the same handler
		// as a finger would.
		list.findViewById(R.id.ll_showpop).performClick();
		ListView pop = latestPopup().getContentView().findViewById(R.id.lv_pop_list);
		pop.performItemClick(row(pop, i), i, i);
	}

	/** A finger pulling the list down far enough, then letting go. */
	private static void pullDown(View v) {
		// Four events 50 ms apart at x 100: down at y 100, moves to 200 and then 1900, and release
		// at 1900, an 1800-pixel drag.
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		float[] ys = { 100, 200, 1900, 1900 };
		for (int i = 0; i < actions.length; i++) {
			MotionEvent e = MotionEvent.obtain(t, t + i * 50, actions[i], 100, ys[i], 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	private OrderDetailActivity openOrder(String no) {
		OrderDetailActivity detail = start(OrderDetailActivity.class,
				new Intent().putExtra("orderid", no).putExtra("id", "0"));
		// The status text is empty until the details arrive, so any text at all means the screen
		// has loaded.
		await(() -> text(detail, R.id.tv_iscancel).length() > 0);
		return detail;
	}

	private static <T extends Activity> T start(Class<T> c, Intent intent) {
		// The component is set here, since the test intents carry only extras.
		return Robolectric.buildActivity(c, intent.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	private static View row(ListView rows, int i) {
		ListAdapter a = rows.getAdapter();
		// A null convertView makes the adapter build a new row, so this works before the ListView
		// is laid out; listeners set by the adapter on that row still run on click.
		return a.getView(i, null, rows);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static JSONObject last(JSONObject reviews) {
		JSONArray l = reviews.getJSONObject("data").getJSONArray("review_list");
		// The newest review is taken to be the last element; an empty review_list makes this
		// throw.
		return l.getJSONObject(l.size() - 1);
	}

	private static android.content.SharedPreferences prefs() {
		// The same prefs the app reads, so the tests share the app's token and user id.
		return FreshConstants.getUserShared(RuntimeEnvironment.getApplication());
	}

	/** A new customer with an address, signed in as LoginActivity leaves the prefs. */
	private static void newCustomer() {
		// Every customer gets a new number from seq and one default address; placeOrder uses the
		// first address in the list.
		signIn(String.format("1371313%04d", seq++ % 10000), "123456");
		api("customer.account.addAddressInfo", "username", "李四", "telephone", "13900000000", "district_id", "1",
				"township_id", "101", "street", "人民路1号", "is_default", "1");
	}

	private static void addToCart(String product, int qty) {
		// productsdata is a JSON array with one product and its quantity.
		api("checkout.cart.cartProductAdd", "productsdata", "[{\"product_id\":\"" + product + "\",\"qty\":" + qty + "}]");
	}

	/** An order of the signed-in customer, made as the app's checkout makes it. */
	private static String placeOrder(String payment, String product, int qty) {
		// The product is added to the cart first, since the order is created from the cart.
		addToCart(product, qty);
		String address = api("customer.account.getAddressList").getJSONObject("data").getJSONArray("address_list")
				.getJSONObject(0).getString("customer_address_id");
		return api("checkout.onepage.orderCreate", "payment_method", payment, "addressid", address).getJSONObject("data").getString("orderno");
	}

	/**
	 * Base of the flash-delivery service; callers append the method name.
	 */
	private static final String SDG = "https://wx.shop.example/sdg/";

	private static JSONObject api(String api, String... kv) {
		return call("https://www.shop.example/mobile/v1/index/uri/" + api, kv);
	}

	/** A call of the server as the signed-in customer; fails unless the result is "1". */
	private static JSONObject call(String api, String... kv) {
		try {
			// The token and customerid come from the prefs, so every call acts as whichever
			// customer the app is signed in as at that moment.
			StringBuilder form = new StringBuilder("token=" + prefs().getString("token", "") + "&customerid="
					+ prefs().getString("userid", ""));
			// kv holds alternating keys and values; only values are URL-encoded, and an odd-length
			// kv throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < kv.length; i += 2) {
				form.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(api).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.toString().getBytes("UTF-8"));
			}
			JSONObject r = JSON.parseObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
			// Any reply whose result is not "1" fails the test, with the URL and the full reply in
			// the message.
			assertEquals(api + ": " + r, "1", r.getString("result"));
			return r;
		} catch (java.io.IOException e) {
			// Network failures also become test failures, so callers need no throws clause.
			throw new AssertionError(e);
		}
	}
}

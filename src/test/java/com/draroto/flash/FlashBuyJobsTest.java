/*
 * Robolectric tests for the flash-buy flow against the ServerTest server. They cover the delivery
 * map, the vehicle's product list, order entry with both payments, the order detail and the order
 * list. ShadowPlaceGeocoder replaces Geocoder, so typed addresses resolve to fixed coordinates and
 * reverse geocoding always gives one street. The helpers build the map in a known state: the help
 * dialog is skipped through the isFlashFrist preference and the three vehicle markers are loaded.
 * They confirm an address, then feed product screens with intents built from the server's vehicle
 * list, and order() chains a product choice into the order screen. Every signIn registers a new
 * customer, so order lists start empty.
 */
package com.draroto.flash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.draroto.ServerTest;
import com.draroto.activity.R;
import com.draroto.activity.flashbuy.FlashBuyMapActivity;
import com.draroto.activity.flashbuy.FlashBuyOrderActivity;
import com.draroto.activity.flashbuy.FlashBuyProductActivity;
import com.draroto.activity.flashbuy.LocationManager;
import com.draroto.activity.selfcenter.FlashBuyOrderDetailActivity;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.activity.selfcenter.TestListView;
import com.draroto.activity.wxapi.WXPayEntryActivity;
import com.draroto.utils.FreshConstants;

/**
 * Flash buy: the map (tab 4), the vehicle's products, the order and its payment, the order detail and
 * the flash order list, against the stub server. Places are geocoded by ShadowPlaceGeocoder below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FlashBuyJobsTest.ShadowPlaceGeocoder.class)
public class FlashBuyJobsTest extends ServerTest {

	static final String NEAR_V1 = "上海市黄浦区南京东路300号"; // 0.4 km from V1, 2.1 km from V2
	static final String SEARCH_V1 = "测试路2号"; // 2 km north of V1: in its range, beyond its search range
	static final String NO_CAR = "测试路3号"; // open area, no vehicle in range
	static final String FAR = "北京市东城区1号"; // outside the open area

	/** android.location.Geocoder for the stand-ins: a fixed table of places, the same for every instance. */
	@Implements(Geocoder.class)
	public static class ShadowPlaceGeocoder {
		/**
		 * Keys are matched as address suffixes; each value holds latitude then longitude.
		 */
		static final Map<String, double[]> PLACES = new HashMap<>();
		static {
			PLACES.put(NEAR_V1, new double[] { 31.2385, 121.483 });
			PLACES.put(SEARCH_V1, new double[] { 31.2534, 121.4805 });
			PLACES.put(NO_CAR, new double[] { 31.30, 121.60 });
			PLACES.put(FAR, new double[] { 39.91, 116.40 });
		}

		@Implementation
		protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
			for (Map.Entry<String, double[]> e : PLACES.entrySet()) {
				// The suffix test lets a query with extra text in front of a known address still
				// resolve; none of the four keys is a suffix of another, so the HashMap order
				// never decides the match.
				if (name.endsWith(e.getKey())) {
					Address a = new Address(Locale.CHINA);
					a.setLatitude(e.getValue()[0]);
					a.setLongitude(e.getValue()[1]);
					listener.onGeocode(Collections.singletonList(a));
					return;
				}
			}
			// An unknown name gets an empty list, which the map reports with the "获取位置失败" toast in
			// a test below.
			listener.onGeocode(Collections.emptyList());
		}

		@Implementation
		protected void getFromLocation(double lat, double lng, int max, Geocoder.GeocodeListener listener) {
			// The coordinates are ignored: every fix resolves to the same district, street and
			// number, which the first test expects in the address field.
			Address a = new Address(Locale.CHINA);
			a.setSubLocality("浦东新区");
			a.setThoroughfare("陆家嘴环路");
			a.setSubThoroughfare("1000号");
			listener.onGeocode(Collections.singletonList(a));
		}
	}

	@Before
	public void freshLocationManager() throws Exception {
		// LocationManager keeps its client (and the application it was made with) in a static field
		java.lang.reflect.Field f = LocationManager.class.getDeclaredField("mLocationManager");
		f.setAccessible(true);
		// Nulling the static makes the next use create a fresh client for this test's application,
		// rather than reuse one bound to an application an earlier test tore down.
		f.set(null, null);
	}

	// ---- the map ----

	@Test
	public void firstVisitShowsHelpThenTheFixFillsTheAddressAndLoadsVehicles() {
		// The permission and a last known GPS fix give the map a position without a live provider;
		// the time is set to now.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2397);
		fix.setLongitude(121.5055);
		fix.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.location.LocationManager.class))
				.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);

		// isFlashFrist is unset here, so this is a first visit: the help dialog opens at once and
		// the flag is stored as false.
		FlashBuyMapActivity map = Robolectric.buildActivity(FlashBuyMapActivity.class).setup().get();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertFalse(FreshConstants.getUserShared(map).getBoolean("isFlashFrist", true));
		// No vehicles are drawn while the help dialog is open.
		assertTrue(markers(map).isEmpty());

		((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0).performClick();
		EditText address = map.findViewById(R.id.flashbuy_et_address);
		// the fix's address first, then the server's nearest known address to the fix
		await(() -> "上海市浦东新区陆家嘴环路1000号".equals(address.getText().toString()) && markers(map).size() == 3);
		// The map's location layer sits at the fix's latitude, not at the server's address.
		assertEquals(31.2397, map(map).getLocationData().latitude, 1e-6);
	}

	@Test
	public void confirmingAnAddressShowsTheDeliveryRangeAndATapOpensTheProducts() {
		FlashBuyMapActivity map = confirmed(NEAR_V1);
		Circle range = circle(map);
		// The range circle has radius 3000 and is centred on the confirmed address, and the
		// confirm button is hidden afterwards.
		assertEquals(3000, range.getRadius());
		assertEquals(31.2385, range.getCenter().latitude, 1e-6);
		assertEquals(View.GONE, map.findViewById(R.id.flashbuy_ok).getVisibility());

		// onMarkerClick is called directly, skipping touch handling; V1 is 0.4 km away, inside
		// both ranges, so the products open at once with no "inhere" extra.
		map.onMarkerClick(marker(map, "V1"));
		Intent products = shadowOf(map).getNextStartedActivity();
		assertEquals(FlashBuyProductActivity.class.getName(), products.getComponent().getClassName());
		assertEquals("V1", products.getStringExtra("localId"));
		assertEquals("王师傅", products.getStringExtra("driver_name"));
		assertEquals(NEAR_V1, products.getStringExtra("address"));
		// The extras carry the confirmed address and its geocoded position, not the vehicle's own.
		assertEquals(121.483, products.getDoubleExtra("lng", 0), 1e-6);
		assertFalse(products.hasExtra("inhere"));
	}

	@Test
	public void confirmingAnAddressWithoutServiceTellsSo() {
		// NO_CAR lies in the open area but no vehicle is in range, so the no-car tip image is
		// shown.
		FlashBuyMapActivity map = confirmed(NO_CAR);
		await(() -> imageOf(ShadowDialog.getLatestDialog()) == R.drawable.flashbuy_nocarnearbytip);

		// Each part uses a new map, so dialogs and toasts from the previous part cannot satisfy
		// its waits.
		map = mapAfterVehicles();
		type(map, FAR);
		FlashBuyMapActivity far = map;
		// Outside the open area a circle is still drawn, but the not-open dialog appears and the
		// three markers are removed.
		await(() -> circle(far) != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_no_open_text1) != null);
		assertEquals("您所在的区域暂未开通闪电送，敬请期待",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_no_open_text1)).getText().toString());
		assertTrue(markers(far).isEmpty());

		map = mapAfterVehicles();
		// An address the geocoder does not know gives the failure toast and leaves the confirm
		// button visible for another try.
		type(map, "没有这个地方");
		await(() -> "获取位置失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, map.findViewById(R.id.flashbuy_ok).getVisibility());
	}

	@Test
	public void aTapOnAVehicleFollowsItsRules() throws Exception {
		// not confirmed yet
		FlashBuyMapActivity map = mapAfterVehicles();
		// With no confirmed address a tap only shows the no-delivery tip and starts nothing.
		map.onMarkerClick(marker(map, "V1"));
		assertEquals(R.drawable.flashbuy_nodistributetip, imageOf(ShadowDialog.getLatestDialog()));
		assertTrue(shadowOf(map).getNextStartedActivity() == null);

		// out of the vehicle's range: a tip, and a tap on it opens the products marked "2"
		map = confirmed(NEAR_V1);
		// V3 is out of range of NEAR_V1: the out-of-range tip shows, and tapping it opens the
		// products with inhere 2.
		map.onMarkerClick(marker(map, "V3"));
		Dialog tip = ShadowDialog.getLatestDialog();
		assertEquals(R.drawable.flashbuy_outdistributetip, imageOf(tip));
		((ViewGroup) tip.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertEquals(2, shadowOf(map).getNextStartedActivity().getIntExtra("inhere", 0));

		// in range but beyond the search range: the distance, then the products marked "1"
		map = confirmed(SEARCH_V1);
		map.onMarkerClick(marker(map, "V1"));
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.flash_dialog_tv);
		// SEARCH_V1 is about 2 km from V1, so the computed distance may vary slightly; the pattern
		// accepts 1900 to 2099 metres.
		assertTrue(text.getText().toString(), text.getText().toString().matches("王师傅距您(19|20)\\d\\d米，超出了1500米的服务范围.*"));
		((View) text.getParent()).performClick();
		assertEquals(1, shadowOf(map).getNextStartedActivity().getIntExtra("inhere", 0));

		// too many orders waiting on V2 (capacity 3): cancel stays, continue opens the products
		String token = signIn();
		// Three orders created and paid on wave W102 fill V2's capacity of 3; each createorder
		// returns the orderName that payorder needs.
		for (int i = 0; i < 3; i++) {
			String no = sdg("createorder", "token", token, "name", "李四", "mobile", "13700000000", "address", NEAR_V1,
					"waveId", "W102", "warehouseId", "WH1", "lines", "[{\"product_code\":\"SD-COCONUT\",\"quantity\":1}]")
					.getJSONObject("data").getString("orderName");
			sdg("payorder", "token", token, "orderName", no);
		}
		map = confirmed(NEAR_V1);
		map.onMarkerClick(marker(map, "V2"));
		Dialog more = ShadowDialog.getLatestDialog();
		// The busy dialog names the waiting customers; the check looks only for the first
		// character of the name used in the orders.
		assertTrue(((TextView) more.findViewById(R.id.flash_dialog_tv)).getText().toString().contains("李"));
		// flash_dialog_v1 closes the dialog and starts nothing; flash_dialog_v2, tapped after a
		// second marker tap, opens V2's products.
		more.findViewById(R.id.flash_dialog_v1).performClick();
		assertFalse(more.isShowing());
		assertTrue(shadowOf(map).getNextStartedActivity() == null);
		map.onMarkerClick(marker(map, "V2"));
		ShadowDialog.getLatestDialog().findViewById(R.id.flash_dialog_v2).performClick();
		assertEquals("V2", shadowOf(map).getNextStartedActivity().getStringExtra("localId"));
	}

	// ---- products ----

	@Test
	public void productsWithSteppersAndTotalLeadToTheOrder() throws Exception {
		signIn();
		FlashBuyProductActivity products = products(productIntent("V1"));
		ListView list = products.findViewById(R.id.flashbuy_product_lv);
		TextView header = list.findViewById(R.id.flashbuy_header_text);
		assertTrue(header.getText().toString(), header.getText().toString().startsWith("王师傅"));
		TextView total = products.findViewById(R.id.flashbuy_product_sun);
		// Nothing is chosen yet, so the total starts at zero.
		assertEquals("¥0.00元", total.getText().toString());

		View strawberry = row(list, "现摘草莓");
		// Three taps against a per-order limit of 2: the count stays at 2 and the limit toast is
		// the latest one.
		for (int i = 0; i < 3; i++) {
			strawberry.findViewById(R.id.tv_it_shoppingcar_increase).performClick();
		}
		assertEquals("本商品一个订单限购2件", ShadowToast.getTextOfLatestToast());
		assertEquals("2", ((TextView) strawberry.findViewById(R.id.ed_it_shoppingcar_count)).getText().toString());
		row(list, "冰鲜酸奶").findViewById(R.id.tv_it_shoppingcar_increase).performClick();
		// The total follows every step: two strawberries plus one yogurt come to 79.70.
		assertEquals("¥79.70元", total.getText().toString());

		products.findViewById(R.id.flashbuy_product_ok).performClick();
		Intent order = shadowOf(products).getNextStartedActivity();
		assertEquals(FlashBuyOrderActivity.class.getName(), order.getComponent().getClassName());
		// The order intent carries the total as a double under "total prices" and one JSON string
		// per chosen product; the first one holds the two strawberries.
		assertEquals(79.7, order.getDoubleExtra("total prices", 0), 1e-6);
		assertEquals(2, order.getStringArrayListExtra("data").size());
		assertEquals(2, JSON.parseObject(order.getStringArrayListExtra("data").get(0)).getIntValue("count"));
	}

	@Test
	public void productsAskForLoginThenForAChoice() throws Exception {
		FlashBuyProductActivity products = products(productIntent("V1"));
		// Signed out, the confirm button goes to LoginActivity instead of checking the choice.
		products.findViewById(R.id.flashbuy_product_ok).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(products).getNextStartedActivity().getComponent().getClassName());

		signIn();
		products.findViewById(R.id.flashbuy_product_ok).performClick();
		// Signed in with nothing chosen, the toast shows and no screen starts.
		assertEquals("请先选择商品", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(products).getNextStartedActivity() == null);

		// marked "1" by the map (beyond the search range, the distance in the cart): the reminder instead of the order
		Intent marked = productIntent("V1");
		// Copies the vehicle JSON with distance2 set to 2001 and adds inhere 1, as the map does
		// for a vehicle beyond the search range; confirming then shows the distance reminder
		// instead of the order.
		JSONObject cart = JSON.parseObject(marked.getStringExtra("selected_cart"));
		cart.put("distance2", "2001");
		marked.putExtra("selected_cart", cart.toJSONString()).putExtra("inhere", 1);
		products = products(marked);
		row(products.findViewById(R.id.flashbuy_product_lv), "冰鲜酸奶").findViewById(R.id.tv_it_shoppingcar_increase).performClick();
		products.findViewById(R.id.flashbuy_product_ok).performClick();
		TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.flash_dialog_tv);
		assertTrue(text.getText().toString(), text.getText().toString().startsWith("王师傅距您2001米，超出了1500米"));
		assertTrue(shadowOf(products).getNextStartedActivity() == null);
	}

	@Test
	public void productsThatFailedToLoadAskForAChoice() throws Exception {
		signIn();
		// the vehicle is no longer on the server: the list stays empty
		FlashBuyProductActivity products = Robolectric.buildActivity(FlashBuyProductActivity.class,
				productIntent("V1").putExtra("localId", "V9")).setup().get();
		// The loading dialog is captured right after setup; once it hides, the product request has
		// finished, and for the unknown V9 the list stays empty.
		Dialog loading = ShadowDialog.getLatestDialog();
		await(() -> !loading.isShowing());
		products.findViewById(R.id.flashbuy_product_ok).performClick();
		assertEquals("请先选择商品", ShadowToast.getTextOfLatestToast());
	}

	// ---- order, pay, detail, list ----

	@Test
	public void orderIsCreatedLeftUnpaidByAlipayThenShownInDetailAndList() throws Exception {
		signIn();
		// order() chooses one 车厘子, which gives the 45 total checked here.
		FlashBuyOrderActivity order = order();
		assertEquals("￥45元", ((TextView) order.findViewById(R.id.flashbuy_order_sum)).getText().toString());
		assertEquals(NEAR_V1, ((TextView) order.findViewById(R.id.flashbuy_order_address)).getText().toString());
		((EditText) order.findViewById(R.id.flashbuy_order_name)).setText("张三");
		((EditText) order.findViewById(R.id.flashbuy_order_mobile)).setText("13712345678");
		order.findViewById(R.id.flashbuy_order_pay).performClick();
		// The default payment ends with the failure toast and leaves the order unpaid, as the
		// server check below shows.
		await(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));

		// Because the customer is new, the first and only entry of the order list is the order
		// just created.
		JSONArray mine = sdg("orderlist", "token", token()).getJSONObject("data").getJSONArray("orderList");
		String no = mine.getJSONObject(0).getString("orderName");
		assertEquals("待付款", mine.getJSONObject(0).getString("order_state"));
		assertEquals("45.00", mine.getJSONObject(0).getString("amount"));

		// The detail screen loads by orderNo asynchronously, so the test waits for the name before
		// checking the other fields.
		Activity detail = Robolectric.buildActivity(FlashBuyOrderDetailActivity.class,
				new Intent().putExtra("orderNo", no)).setup().get();
		TextView name = detail.findViewById(R.id.flashbuy_detail_name);
		await(() -> "张三".equals(name.getText().toString()));
		assertEquals("13712345678", ((TextView) detail.findViewById(R.id.flashbuy_detail_mobile)).getText().toString());
		assertEquals("未支付", ((TextView) detail.findViewById(R.id.flashbuy_detail_paytype)).getText().toString());
		assertEquals("待付款", ((TextView) detail.findViewById(R.id.flashbuy_detail_state2)).getText().toString());
		assertEquals("￥45.00元", ((TextView) detail.findViewById(R.id.flashbuy_detail_total)).getText().toString());

		// orderid 4 selects the flash-order list in TestListView; with a new customer, exactly one
		// row is expected.
		TestListView list = Robolectric.buildActivity(TestListView.class,
				new Intent().putExtra("orderid", 4).putExtra("name", "闪电送")).setup().get();
		ListView rows = list.findViewById(R.id.listview_order);
		await(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals(no, ((TextView) row.findViewById(R.id.tv_ddbh)).getText().toString());
		// Tapping the row must reopen the detail screen for the same order number.
		row.performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(FlashBuyOrderDetailActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(no, next.getStringExtra("orderNo"));
	}

	@Test
	public void weChatPayGoesThroughTheEntryActivity() throws Exception {
		signIn();
		FlashBuyOrderActivity order = order();
		// flashbuy_order_wxzf picks WeChat payment before the pay button is pressed.
		order.findViewById(R.id.flashbuy_order_wxzf).performClick();
		((EditText) order.findViewById(R.id.flashbuy_order_name)).setText("张三");
		((EditText) order.findViewById(R.id.flashbuy_order_mobile)).setText("13712345678");
		order.findViewById(R.id.flashbuy_order_pay).performClick();
		// The order is created asynchronously; WXPayEntryActivity starts only after the server
		// answers.
		await(() -> shadowOf(order).peekNextStartedActivity() != null);
		Intent wx = shadowOf(order).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), wx.getComponent().getClassName());
		// The order screen stores the action and the amount in the preferences for the entry
		// activity; the amount is written as a double, hence "45.0".
		assertEquals("flash_pay", FreshConstants.getUserShared(order).getString("action", ""));
		assertEquals("45.0", FreshConstants.getUserShared(order).getString("pmoneys", ""));
		// the stand-in answers "cancelled": the entry activity sends the order screen back "not paid"
		WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class, wx).setup().get();
		assertEquals("取消支付", ShadowToast.getTextOfLatestToast());
		Intent back = shadowOf(entry).getNextStartedActivity();
		assertEquals(FlashBuyOrderActivity.class.getName(), back.getComponent().getClassName());
		assertFalse(back.getBooleanExtra("iswechatpay", true));
		// The "orderno" preference holds the created order's number, which the server still
		// reports as unpaid after the cancel.
		String no = FreshConstants.getUserShared(order).getString("orderno", "");
		assertEquals("待付款", sdg("orderdetail", "token", token(), "orderName", no).getJSONObject("data").getString("order_state"));
	}

	@Test
	public void orderChecksNameMobileAndTheServersAnswer() throws Exception {
		signIn();
		FlashBuyOrderActivity order = order();
		EditText name = order.findViewById(R.id.flashbuy_order_name);
		EditText mobile = order.findViewById(R.id.flashbuy_order_mobile);
		View pay = order.findViewById(R.id.flashbuy_order_pay);
		// The checks run in order, name, then empty mobile, then mobile format, and each stops the
		// payment before any request.
		pay.performClick();
		assertEquals("请输入收货人姓名", ShadowToast.getTextOfLatestToast());
		name.setText("张三");
		pay.performClick();
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
		mobile.setText("1371234");
		pay.performClick();
		assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());

		// an expired token: the server's message
		mobile.setText("13712345678");
		// With a bad token the form passes its checks, and the server's own error text is shown as
		// the toast.
		FreshConstants.getUserShared(order).edit().putString("token", "expired").commit();
		pay.performClick();
		await(() -> "invalid customer token.".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- helpers ----

	/** The map on a later visit, once the vehicles (all of them, no position yet) are shown. */
	private static FlashBuyMapActivity mapAfterVehicles() {
		// Setting isFlashFrist to false skips the help dialog, so the map loads the vehicles at
		// once.
		FreshConstants.getUserShared(RuntimeEnvironment.getApplication()).edit().putBoolean("isFlashFrist", false).commit();
		FlashBuyMapActivity map = Robolectric.buildActivity(FlashBuyMapActivity.class).setup().get();
		await(() -> markers(map).size() == 3);
		return map;
	}

	private static void type(FlashBuyMapActivity map, String address) {
		((EditText) map.findViewById(R.id.flashbuy_et_address)).setText(address);
		// The confirm tap starts geocoding; the result arrives asynchronously, so callers must
		// wait.
		map.findViewById(R.id.flashbuy_ok).performClick();
	}

	private static FlashBuyMapActivity confirmed(String address) {
		FlashBuyMapActivity map = mapAfterVehicles();
		type(map, address);
		// Waits for both the range circle and all three markers, so callers find both in place.
		await(() -> circle(map) != null && markers(map).size() == 3);
		return map;
	}

	private static BaiduMap map(Activity a) {
		return ((MapView) a.findViewById(R.id.bmapView)).getMap();
	}

	/**
	 * Overlays also include the range circle, so only the Marker instances are kept.
	 */
	private static List<Marker> markers(Activity a) {
		List<Marker> l = new ArrayList<>();
		for (Overlay o : map(a).getOverlays()) {
			if (o instanceof Marker) {
				l.add((Marker) o);
			}
		}
		return l;
	}

	private static Marker marker(Activity a, String localId) {
		for (Marker m : markers(a)) {
			// Each marker's extra-info bundle holds the vehicle JSON under "cart"; a missing id
			// fails the test with its name.
			if (localId.equals(JSON.parseObject(m.getExtraInfo().getString("cart")).getString("localId"))) {
				return m;
			}
		}
		throw new AssertionError("no marker " + localId);
	}

	private static Circle circle(Activity a) {
		for (Overlay o : map(a).getOverlays()) {
			if (o instanceof Circle) {
				return (Circle) o;
			}
		}
		// null means no circle yet, which the awaits treat as "not ready".
		return null;
	}

	private static int imageOf(Dialog d) {
		View v = ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		// The tip dialogs show a single ImageView; the resource id it was created from is
		// returned, or 0 for other content, so the comparison fails instead of throwing.
		return v instanceof ImageView ? shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() : 0;
	}

	/** The extras FlashBuyMapActivity puts, for a vehicle of the server's list and the address NEAR_V1. */
	private static Intent productIntent(String localId) throws Exception {
		// An empty token with zero coordinates asks for the full vehicle list; the chosen
		// vehicle's JSON becomes selected_cart, and the position is that of NEAR_V1 in PLACES.
		for (Object o : JSON.parseObject(get("vehiclelist?token=&clientType=APP_ANDROID&lng=0&lat=0")).getJSONArray("data")) {
			JSONObject cart = (JSONObject) o;
			if (localId.equals(cart.getString("localId"))) {
				return new Intent(RuntimeEnvironment.getApplication(), FlashBuyProductActivity.class)
						.putExtra("localId", localId).putExtra("driver_name", cart.getString("driver_name"))
						.putExtra("selected_cart", cart.toJSONString()).putExtra("lat", 31.2385).putExtra("lng", 121.483)
						.putExtra("address", NEAR_V1);
			}
		}
		throw new AssertionError(localId);
	}

	private static FlashBuyProductActivity products(Intent intent) {
		FlashBuyProductActivity products = Robolectric.buildActivity(FlashBuyProductActivity.class, intent).setup().get();
		ListView list = products.findViewById(R.id.flashbuy_product_lv);
		// The list is filled by an asynchronous request; more than one item means the products
		// have arrived.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		return products;
	}

	/** The list row showing a product (bound by the adapter, as the list does). */
	private static View row(ListView list, String product) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each position is bound fresh with no convertView; rows without a name view are
			// skipped.
			View v = list.getAdapter().getView(i, null, list);
			TextView name = v.findViewById(R.id.flashbuy_tv_product_name);
			if (name != null && product.equals(name.getText().toString())) {
				return v;
			}
		}
		throw new AssertionError(product);
	}

	/** The order screen as the products screen opens it: one 车厘子 from V1. */
	private static FlashBuyOrderActivity order() throws Exception {
		FlashBuyProductActivity products = products(productIntent("V1"));
		row(products.findViewById(R.id.flashbuy_product_lv), "车厘子").findViewById(R.id.tv_it_shoppingcar_increase).performClick();
		products.findViewById(R.id.flashbuy_product_ok).performClick();
		// The intent the products screen started is reused, so the order screen gets exactly what
		// that screen sends.
		return Robolectric.buildActivity(FlashBuyOrderActivity.class, shadowOf(products).getNextStartedActivity()).setup().get();
	}

	/**
	 * Seeded from the nanosecond clock so numbers differ between runs; each signIn increments it
	 * and pads it to 8 digits after "137", giving an 11-digit mobile.
	 */
	private static int next = (int) (System.nanoTime() % 10000000);

	/** Registers a new customer and writes the prefs LoginActivity writes; answers the token. */
	private static String signIn() throws Exception {
		String mobile = "137" + String.format("%08d", ++next);
		// Asks for a code first, so smsCode can read the one just sent before registration.
		post("https://www.shop.example/mobile/v1/index/uri/customer.account.getMobileVerifyCode", "mobile", mobile);
		JSONObject data = post("https://www.shop.example/mobile/v1/index/uri/customer.account.customerRegister", "mobile",
				mobile, "password", "secret1", "verifycode", smsCode(mobile)).getJSONObject("data");
		FreshConstants.getUserShared(RuntimeEnvironment.getApplication()).edit().putString("userid", data.getString("customerid"))
				.putString("token", data.getString("token")).commit();
		return data.getString("token");
	}

	private static String token() {
		return FreshConstants.getUserShared(RuntimeEnvironment.getApplication()).getString("token", "");
	}

	private static JSONObject sdg(String api, String... kv) throws Exception {
		return post("https://wx.shop.example/sdg/" + api, kv);
	}

	private static String get(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://wx.shop.example/sdg/" + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toString("UTF-8");
		}
	}

	/**
	 * kv holds alternating keys and values and must have even length, or kv[i + 1] throws; only
	 * the values are URL-encoded.
	 */
	private static JSONObject post(String url, String... kv) throws Exception {
		StringBuilder body = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			// The whole body is read as UTF-8 and parsed as one JSON object; an error status makes
			// getInputStream throw instead.
			return JSON.parseObject(out.toString("UTF-8"));
		}
	}

	/** An order row drawn again for an order without pictures shows none of the pictures of the order before. */
	@Test
	public void reusedOrderRowDropsTheOldPictures() {
		// A plain Activity is enough as the adapter's context.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		List<Map<String, Object>> orders = new ArrayList<>();
		for (String no : new String[] { "SD001", "SD002" }) {
			Map<String, Object> o = new HashMap<>();
			o.put("orderName", no);
			o.put("shipping_state", "待付款");
			o.put("tradeDate", "2026-12-15");
			o.put("product_num", "1");
			o.put("amount", "29.90");
			orders.add(o);
		}
		// The two orders are alike except that only the first has a picture list.
		orders.get(0).put("product_img_urls", Collections.singletonList("https://www.shop.example/media/flash/SD-CHERRY.png"));
		com.draroto.adapter.FlashBuyOrderAdapter adapter = new com.draroto.adapter.FlashBuyOrderAdapter(a, orders);
		View row = adapter.getView(0, null, null);
		assertEquals(1, ((ViewGroup) row.findViewById(R.id.ll_test_list)).getChildCount());
		// Position 1 reuses the row drawn for position 0, so its picture container must be
		// emptied, not keep the first order's picture.
		assertEquals(0, ((ViewGroup) adapter.getView(1, row, null).findViewById(R.id.ll_test_list)).getChildCount());
	}
}

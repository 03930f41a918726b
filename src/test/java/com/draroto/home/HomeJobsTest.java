package com.draroto.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.draroto.ServerTest;
import com.draroto.activity.R;
import com.draroto.activity.WebViewActivity;
import com.draroto.activity.classification.ExclusiveActivity;
import com.draroto.activity.classification.ProductWebViewActivity;
import com.draroto.activity.selfcenter.SetInfoActivity;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.activity.home.HomeActivity;
import com.draroto.activity.home.HomeActivity2;
import com.draroto.activity.home.PhoneShareActivity;
import com.draroto.activity.home.SearchActivity;
import com.draroto.activity.home.ShakeActivity;
import com.draroto.view.autoscroll.TagViewPager;
import com.draroto.view.zxing.MipcaActivityCapture;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/** The home page, search, the quick entries and the old home page, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends ServerTest {

	@Test
	public void homePageFillsItsSectionsAndABannerTapOpensWhatItsDataSays() {
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		LinearLayout type1 = home.findViewById(R.id.line_uitype1), type3 = home.findViewById(R.id.line_uitype3);
		await(() -> type1.getChildCount() == 2 && type1.getChildAt(0) instanceof ViewGroup);
		assertTrue(type3.getChildAt(1) instanceof ViewGroup); // the 7th home category
		assertTrue(((ViewGroup) home.findViewById(R.id.line_htmlitem)).getChildAt(0) instanceof ViewGroup);
		TagViewPager pager = find(home.findViewById(R.id.line_banner), TagViewPager.class).get(0);
		List<ImageView> banners = find(pager, ImageView.class);
		banners.removeIf(v -> !v.hasOnClickListeners());
		assertTrue(banners.size() >= 2);
		banners.get(0).performClick();
		Intent product = shadowOf(home).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("1001", product.getStringExtra("productid"));
		banners.get(1).performClick();
		Intent category = shadowOf(home).getNextStartedActivity();
		assertEquals(ExclusiveActivity.class.getName(), category.getComponent().getClassName());
		assertEquals("12", category.getStringExtra("id"));
		find(pager, ViewPager.class).get(0).setCurrentItem(2, false);
		find(pager, ImageView.class).stream().filter(v -> v.hasOnClickListeners()).reduce((a, b) -> b).get().performClick();
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://www.shop.example/activity/newcomer?name=app", page.getStringExtra("url"));

		// a second start shows the cached page at once, before any answer
		HomeActivity2 cached = Robolectric.buildActivity(HomeActivity2.class).create().get();
		assertTrue(((ViewGroup) cached.findViewById(R.id.line_uitype1)).getChildAt(0) instanceof ViewGroup);

		// pull to refresh
		PullToRefreshScrollView pull = home.findViewById(R.id.pull_refresh_scrollview);
		pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 2000, 0));
		pull.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 2000, 0));
		await(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void searchShowsHotWordsKeepsHistoryAndOpensAResult() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ViewGroup hot = search.findViewById(R.id.flowlayout);
		await(() -> hot.getChildCount() > 0);
		TextView word = (TextView) hot.getChildAt(0);
		String key = word.getText().toString();
		word.performClick();
		GridView grid = search.findViewById(R.id.gridViewwxx);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		assertEquals(key + ",", search.getSharedPreferences("search_history", 0).getString("history", ""));
		grid.performItemClick(null, 0, 0);
		Intent product = shadowOf(search).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
		assertTrue(product.getStringExtra("productid").length() > 0);

		// a word with no hits shows the "no result" view and is not kept
		TextView box = search.findViewById(R.id.et_search);
		shadowOf(search).setCurrentFocus(box); // the user tapped the box
		box.setText("没有这种东西");
		box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		await(() -> search.findViewById(R.id.ll_no_search).getVisibility() == View.VISIBLE);
		assertEquals(key + ",", search.getSharedPreferences("search_history", 0).getString("history", ""));

		box.setText("");
		box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());

		// the history comes back newest first, and is cleared
		search.getSharedPreferences("search_history", 0).edit().putString("history", "a,b,").commit();
		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ViewGroup history = again.findViewById(R.id.bga_flow);
		assertEquals("b", ((TextView) history.getChildAt(0)).getText().toString());
		again.findViewById(R.id.tv_clean).performClick();
		assertEquals(0, history.getChildCount());
		assertEquals("", again.getSharedPreferences("search_history", 0).getString("history", ""));
	}

	@Test
	public void homeSearchBoxAndScanButtonOpenTheirScreens() {
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		home.findViewById(R.id.ed_liangxian_head_view_find).performClick();
		assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.ib_liangxian_head_view_sanner).performClick();
		assertEquals(MipcaActivityCapture.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void phoneOnlyOffersShowTheirProducts() {
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		LinearLayout quick = home.findViewById(R.id.line_fourview);
		await(() -> quick.getChildCount() > 0 && quick.findViewById(R.id.ll_mobilePhone) != null);
		quick.findViewById(R.id.ll_mobilePhone).performClick();
		Intent offers = shadowOf(home).getNextStartedActivity();
		assertEquals(PhoneShareActivity.class.getName(), offers.getComponent().getClassName());
		PhoneShareActivity phone = Robolectric.buildActivity(PhoneShareActivity.class, offers).setup().get();
		TextView title = phone.findViewById(R.id.phone_share_title);
		await(() -> title.getText().length() > 0);
		phone.findViewById(R.id.line_right).performClick();
		assertEquals(ProductDetailsActivity.class.getName(),
				shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shakeSignedOutAsksToLogIn() {
		ShakeActivity shake = shakeOnce();
		assertEquals("com.draroto.activity.selfcenter.LoginActivity",
				shadowOf(shake).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shakeAddsPointsOnceADay() {
		signIn("13977700001", "abc123");
		ShakeActivity shake = shakeOnce();
		TextView added = shake.findViewById(R.id.tvdd2);
		await(() -> added.getVisibility() == View.VISIBLE);
		assertTrue(added.getText().toString(), added.getText().toString().matches("恭喜你，此次摇到了\\d+ 积分"));
		ShakeActivity again = shakeOnce();
		await(() -> again.findViewById(R.id.tvdd1).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, again.findViewById(R.id.tvdd2).getVisibility());
	}

	/** Opens the shake screen from the home quick entries and shakes the phone once. */
	private ShakeActivity shakeOnce() {
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		LinearLayout quick = home.findViewById(R.id.line_fourview);
		await(() -> quick.findViewById(R.id.ll_shake) != null);
		quick.findViewById(R.id.ll_shake).performClick();
		ActivityController<ShakeActivity> c = Robolectric.buildActivity(ShakeActivity.class,
				shadowOf(home).getNextStartedActivity());
		SensorManager sm = (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShakeActivity shake = c.setup().get();
		for (float x : new float[] { 0, 200 }) {
			sleep(100); // the listener measures the shake in wall-clock time
			shadowOf(sm).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { x, 0, 0 }).build());
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return shake;
	}

	@Test
	public void oldHomePageOpensAndLoads() {
		HomeActivity old = Robolectric.buildActivity(HomeActivity.class).setup().get();
		android.widget.ListView list = old.findViewById(R.id.lv_index);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
	}

	@Test
	public void aPromoBlockOpensItsWebPageWhoseShareGivesTheShareCoupon() {
		signIn("13977700004", "abc123");
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		ViewGroup html = home.findViewById(R.id.line_htmlitem);
		await(() -> find(html, ImageView.class).size() > 0);
		// the block adds its images twice, first at width 0: the user sees and taps the second set
		find(html, ImageView.class).stream().filter(v -> v.getLayoutParams().width > 0).findFirst().get().performClick();
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, shadowOf(home).getNextStartedActivity())
				.setup().get();
		assertEquals("领券中心", ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("https://www.shop.example/activity/coupon-center?name=app",
				shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		web.findViewById(R.id.tv_share).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.line_wechat).performClick();
		Intent shared = shadowOf(web).getNextStartedActivity();
		assertEquals("com.tencent.mm", shared.getPackage());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.shop.example/activity/coupon-center"));
		await(() -> "分享优惠券已放入您的账户".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void helpAndProductTextPagesLoadTheirAddress() {
		Intent help = new Intent(RuntimeEnvironment.getApplication(), SetInfoActivity.class)
				.putExtra("url", "https://www.shop.example/guide?name=app").putExtra("title", "帮助");
		Activity info = Robolectric.buildActivity(SetInfoActivity.class, help).setup().get();
		assertEquals("帮助", ((TextView) info.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("https://www.shop.example/guide?name=app",
				shadowOf((WebView) info.findViewById(R.id.webView)).getLastLoadedUrl());
		HashMap<String, Object> mapdata = new HashMap<>();
		mapdata.put("info_url", "https://www.shop.example/product/1001/info");
		mapdata.put("name", "智利车厘子");
		Activity text = Robolectric.buildActivity(ProductWebViewActivity.class,
				new Intent(info, ProductWebViewActivity.class).putExtra("mapdata", mapdata)).setup().get();
		assertEquals("智利车厘子", ((TextView) text.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("https://www.shop.example/product/1001/info",
				shadowOf((WebView) text.findViewById(R.id.info_url)).getLastLoadedUrl());
	}

	static <T extends View> List<T> find(View root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}
}

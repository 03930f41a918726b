/*
 * Robolectric tests that drive the home screens, search, the quick entries, the shake screen and
 * the web pages against the stub server, then check the views, the started intents and the toasts.
 * The app's network calls go through HttpService.httpQueue, a Volley request queue. Most tests let
 * it run freely and wait on the views with await. Others call hold() before building a screen, so
 * the screen's requests stay pending, and then answer() each one in the order the test needs, with
 * stub data, a bad body, or null for a failed connection. The find helper walks a view tree in
 * order, so list positions match the order on screen.
 */
package com.draroto.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Intent;
import android.os.Handler;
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

import com.android.volley.ExecutorDelivery;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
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
import com.draroto.http.http.HttpService;
import com.draroto.view.autoscroll.TagViewPager;
import com.draroto.view.zxing.MipcaActivityCapture;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

/** The home page, search, the quick entries and the old home page, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest extends ServerTest {

	@Test
	public void homePageFillsItsSectionsAndABannerTapOpensWhatItsDataSays() {
		// setup() runs the full create, start and resume cycle, but the sections only fill once
		// the stub server's answers arrive, so the checks wait for them.
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		LinearLayout type1 = home.findViewById(R.id.line_uitype1), type3 = home.findViewById(R.id.line_uitype3);
		// The first section row is ready when line_uitype1 holds exactly two children and the
		// first is a built group.
		await(() -> type1.getChildCount() == 2 && type1.getChildAt(0) instanceof ViewGroup);
		assertTrue(type3.getChildAt(1) instanceof ViewGroup); // the 7th home category
		assertTrue(((ViewGroup) home.findViewById(R.id.line_htmlitem)).getChildAt(0) instanceof ViewGroup);
		TagViewPager pager = find(home.findViewById(R.id.line_banner), TagViewPager.class).get(0);
		List<ImageView> banners = find(pager, ImageView.class);
		// Only images with click listeners count as banners, so the indexes below refer to the
		// tappable ones in tree order.
		banners.removeIf(v -> !v.hasOnClickListeners());
		assertTrue(banners.size() >= 2);
		// The first banner's data carries a product id, so tapping it opens the product details
		// with productid 1001. The second carries a category, so it opens ExclusiveActivity with
		// id 12.
		banners.get(0).performClick();
		Intent product = shadowOf(home).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
		assertEquals("1001", product.getStringExtra("productid"));
		banners.get(1).performClick();
		Intent category = shadowOf(home).getNextStartedActivity();
		assertEquals(ExclusiveActivity.class.getName(), category.getComponent().getClassName());
		assertEquals("12", category.getStringExtra("id"));
		// Moving to page 2 without smooth scrolling builds the third page at once. The last
		// clickable image in tree order is then the one that carries a page address.
		find(pager, ViewPager.class).get(0).setCurrentItem(2, false);
		// reduce((a, b) -> b) keeps the last element of the stream.
		find(pager, ImageView.class).stream().filter(v -> v.hasOnClickListeners()).reduce((a, b) -> b).get().performClick();
		Intent page = shadowOf(home).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("https://www.shop.example/activity/newcomer?name=app", page.getStringExtra("url"));

		// a second start shows the cached page at once, before any answer
		HomeActivity2 cached = Robolectric.buildActivity(HomeActivity2.class).create().get();
		// Only create() runs here, so the section seen in line_uitype1 must come from what the
		// first start stored, not from a new answer.
		assertTrue(((ViewGroup) cached.findViewById(R.id.line_uitype1)).getChildAt(0) instanceof ViewGroup);

		// pull to refresh
		PullToRefreshScrollView pull = home.findViewById(R.id.pull_refresh_scrollview);
		// A down, a move 2000 pixels lower and an up make a pull long enough to start a refresh.
		// The test passes once the refresh's success toast appears.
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
		// Tapping a hot word searches for its text, so that word becomes the first history entry.
		word.performClick();
		GridView grid = search.findViewById(R.id.gridViewwxx);
		await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
		// History is kept in the "search_history" preferences under "history" as words, each
		// followed by a comma. After one search it is key plus ",".
		assertEquals(key + ",", search.getSharedPreferences("search_history", 0).getString("history", ""));
		// performItemClick with a null view, position 0 and id 0 acts as a tap on the first
		// result.
		grid.performItemClick(null, 0, 0);
		Intent product = shadowOf(search).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), product.getComponent().getClassName());
		assertTrue(product.getStringExtra("productid").length() > 0);

		// a word with no hits shows the "no result" view and is not kept
		TextView box = search.findViewById(R.id.et_search);
		shadowOf(search).setCurrentFocus(box); // the user tapped the box
		box.setText("没有这种东西");
		// IME_ACTION_SEARCH runs the same path as the keyboard's search key.
		box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		await(() -> search.findViewById(R.id.ll_no_search).getVisibility() == View.VISIBLE);
		// The history is unchanged, so a word with no hits is not added.
		assertEquals(key + ",", search.getSharedPreferences("search_history", 0).getString("history", ""));

		// An empty box never reaches the server. Only the toast asking for a keyword appears.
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
	public void aSearchThatCannotReachTheServerClosesItsLoadingDialog() {
		// The queue is held before the screen starts, so the search request stays pending and the
		// dialog can be seen open.
		hold();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		TextView box = search.findViewById(R.id.et_search);
		shadowOf(search).setCurrentFocus(box);
		box.setText("车厘子");
		box.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
		// The dialog is read from the private field "dialog", so the test depends on that field
		// name.
		Dialog searching = ReflectionHelpers.getField(search, "dialog");
		assertTrue(searching.isShowing());
		// A null answer delivers a NoConnectionError to the search request. The dialog must close
		// on that failure path.
		answer("catalog.product.productSearch", null);
		assertFalse(searching.isShowing());
	}

	@Test
	public void homeSearchBoxAndScanButtonOpenTheirScreens() {
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		// The search box opens SearchActivity and the scan button opens MipcaActivityCapture, each
		// read from the next started intent.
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
		// The quick entry row is filled from the server, so the test waits until the phone entry
		// exists before tapping it.
		await(() -> quick.getChildCount() > 0 && quick.findViewById(R.id.ll_mobilePhone) != null);
		quick.findViewById(R.id.ll_mobilePhone).performClick();
		Intent offers = shadowOf(home).getNextStartedActivity();
		assertEquals(PhoneShareActivity.class.getName(), offers.getComponent().getClassName());
		// The new screen is built from the started intent, so it gets the same extras the home
		// page put in.
		PhoneShareActivity phone = Robolectric.buildActivity(PhoneShareActivity.class, offers).setup().get();
		TextView title = phone.findViewById(R.id.phone_share_title);
		await(() -> title.getText().length() > 0);
		phone.findViewById(R.id.line_right).performClick();
		assertEquals(ProductDetailsActivity.class.getName(),
				shadowOf(phone).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shakeSignedOutAsksToLogIn() {
		// With no one signed in, the shake sends the user to the login screen.
		ShakeActivity shake = shakeOnce();
		assertEquals("com.draroto.activity.selfcenter.LoginActivity",
				shadowOf(shake).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void shakeAddsPointsOnceADay() {
		// The shake adds points only for a signed-in account.
		signIn("13977700001", "abc123");
		ShakeActivity shake = shakeOnce();
		TextView added = shake.findViewById(R.id.tvdd2);
		await(() -> added.getVisibility() == View.VISIBLE);
		// The text must be the points message with digits, a space and the points word. The actual
		// text is the failure message.
		assertTrue(added.getText().toString(), added.getText().toString().matches("恭喜你，此次摇到了\\d+ 积分"));
		// A second shake on the same day shows tvdd1 and keeps tvdd2 hidden, so no points are
		// added twice.
		ShakeActivity again = shakeOnce();
		await(() -> again.findViewById(R.id.tvdd1).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, again.findViewById(R.id.tvdd2).getVisibility());
	}

	@Test
	public void aShakeWhileTheScreenIsHiddenDoesNothing() {
		ShakeActivity shake = shakeOnce(true);
		// A hidden screen starts nothing, not even the login screen.
		assertNull(shadowOf(shake).getNextStartedActivity());
	}

	private ShakeActivity shakeOnce() {
		return shakeOnce(false);
	}

	/** Opens the shake screen from the home quick entries (then hides it, if asked) and shakes the phone once. */
	private ShakeActivity shakeOnce(boolean hidden) {
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		LinearLayout quick = home.findViewById(R.id.line_fourview);
		await(() -> quick.findViewById(R.id.ll_shake) != null);
		quick.findViewById(R.id.ll_shake).performClick();
		// The controller is built but not yet set up, so the accelerometer can be added to the
		// shadow SensorManager before the activity's lifecycle runs.
		ActivityController<ShakeActivity> c = Robolectric.buildActivity(ShakeActivity.class,
				shadowOf(home).getNextStartedActivity());
		SensorManager sm = (SensorManager) c.get().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ShakeActivity shake = c.setup().get();
		if (hidden) {
			// Pausing and stopping put the screen in the hidden state before the readings are
			// sent.
			c.pause().stop();
		}
		// Two readings, first at x 0 and then at x 200, make one sharp change along x.
		for (float x : new float[] { 0, 200 }) {
			sleep(100); // the listener measures the shake in wall-clock time
			shadowOf(sm).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { x, 0, 0 }).build());
		}
		// Advancing the main looper by 2.1 seconds runs anything the shake posted with a delay up
		// to that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		return shake;
	}

	@Test
	public void oldHomePageOpensAndLoads() {
		HomeActivity old = Robolectric.buildActivity(HomeActivity.class).setup().get();
		android.widget.ListView list = old.findViewById(R.id.lv_index);
		// More than four rows in the list shows the old page built its content from the answers.
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
	}

	@Test
	public void aPromoBlockOpensItsWebPageWhoseShareGivesTheShareCoupon() {
		// A signed-in account is needed because the share grants a coupon to the account.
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
		// The share menu is a PopupWindow, taken as the latest one shown in the application.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.line_wechat).performClick();
		Intent shared = shadowOf(web).getNextStartedActivity();
		// The share intent targets a single messaging package and ends its text with the page
		// address without the query.
		assertEquals("com.tencent.mm", shared.getPackage());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://www.shop.example/activity/coupon-center"));
		// The coupon is granted after a server answer, so the test waits for its toast.
		await(() -> "分享优惠券已放入您的账户".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void helpAndProductTextPagesLoadTheirAddress() {
		// SetInfoActivity takes its address and title from the "url" and "title" extras.
		// ProductWebViewActivity takes both from the "mapdata" map under "info_url" and "name".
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

	@Test
	public void homePageLeftWithinTwoSecondsShowsNoLoadingDialog() {
		// While the queue is held, no answer ever comes. Finishing both screens and then passing
		// the 2 second mark checks that a delayed dialog does not show on a closed screen.
		hold();
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		home.finish();
		HomeActivity old = Robolectric.buildActivity(HomeActivity.class).setup().get();
		old.finish();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertFalse(loading(home));
		assertFalse(loading(old));
	}

	@Test
	public void homePageWhoseServerFailsKeepsTheCachedPageAndClosesTheLoadingDialog() {
		// The first full load fills the cache that the later screens fall back on.
		HomeActivity2 first = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		LinearLayout firstType1 = first.findViewById(R.id.line_uitype1);
		await(() -> firstType1.getChildCount() == 2 && firstType1.getChildAt(0) instanceof ViewGroup);
		hold();

		// the main request fails: the cached page stays, the dialog does not come
		HomeActivity2 offline = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		// Only the main request fails here. The cached sections stay and no dialog appears.
		answer("getHomeCategoryProducts", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertFalse(loading(offline));
		assertTrue(((ViewGroup) offline.findViewById(R.id.line_uitype1)).getChildAt(0) instanceof ViewGroup);

		// the new sections come, the banners and promo blocks fail: the page is built anew with the cached ones
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		View cachedSection = ((ViewGroup) home.findViewById(R.id.line_uitype1)).getChildAt(0);
		// The new sections come from the stub server while the banner and promo block requests
		// fail.
		answer("getHomeCategoryProducts", server("cache/catalog.product.getHomeCategoryProducts"));
		answer("getBannerList", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertFalse(loading(home));
		// The promo block request is answered after the dialog check, because the dialog check
		// must not depend on it.
		answer("getBannerZhang", null);
		ViewGroup type1 = home.findViewById(R.id.line_uitype1);
		// A section different from the cached one proves the page was rebuilt with the new
		// sections. The banners and promo blocks come from the cache.
		assertTrue(type1.getChildAt(0) instanceof ViewGroup && type1.getChildAt(0) != cachedSection);
		assertEquals(1, find(home.findViewById(R.id.line_banner), TagViewPager.class).size());
		assertTrue(((ViewGroup) home.findViewById(R.id.line_htmlitem)).getChildAt(0) instanceof ViewGroup);
	}

	@Test
	public void homePageWithoutCacheShowsWhatTheServerGives() {
		hold();
		// the server refuses, cannot be reached or answers with a page of its own: the dialog does not come
		for (String bad : new String[] { "{\"result\":\"0\",\"errorcode\":\"500\"}", null, "<html>502</html>" }) {
			HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
			answer("getHomeCategoryProducts", bad);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
			assertFalse(loading(home));
			assertEquals("服务器异常", ShadowToast.getTextOfLatestToast());
			// The leftover requests are cancelled so the next pass's answer() skips them and
			// reaches the new screen's request.
			HttpService.httpQueue.cancelAll(r -> true);
		}

		// no sections, then banners without their data: the rest is shown
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		// A result of "1" with no data gives an empty sections row, while the promo blocks from
		// the stub still show.
		answer("getHomeCategoryProducts", "{\"result\":\"1\"}");
		answer("getBannerList", "{\"result\":\"1\"}");
		answer("getBannerZhang", server("cache/getbanner.index.getBannerZhang"));
		assertTrue(((ViewGroup) home.findViewById(R.id.line_htmlitem)).getChildAt(0) instanceof ViewGroup);
		assertEquals(0, ((ViewGroup) home.findViewById(R.id.line_uitype1)).getChildCount());
		HttpService.httpQueue.cancelAll(r -> true);

		// the sections come, the banners and promo blocks fail: the sections are shown
		HomeActivity2 sections = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		answer("getHomeCategoryProducts", server("cache/catalog.product.getHomeCategoryProducts"));
		answer("getBannerList", null);
		answer("getBannerZhang", null);
		assertTrue(((ViewGroup) sections.findViewById(R.id.line_uitype1)).getChildAt(0) instanceof ViewGroup);
	}

	@Test
	public void aBannerWithoutShareTitleOrCategoryOpensItsPage() {
		// The queue is held so the page's own answers cannot replace the banner row built below.
		hold();
		HomeActivity2 home = Robolectric.buildActivity(HomeActivity2.class).setup().get();
		HashMap<String, Object> link = new HashMap<>(), product = new HashMap<>();
		link.put("banner_url", "https://www.shop.example/media/banner/1.png");
		link.put("app_url", "https://www.shop.example/activity/newcomer?name=app");
		product.put("banner_url", "https://www.shop.example/media/banner/2.png");
		product.put("productid", "1001");
		List<Map<String, Object>> banners = new ArrayList<>();
		banners.add(link);
		banners.add(product);
		LinearLayout line = home.findViewById(R.id.line_banner);
		line.removeAllViews();
		// getBannerView is called directly with one banner that has only an app_url and one that
		// has only a productid, neither with a share title or category.
		line.addView(home.getBannerView(banners));
		// The pager fills its images after being added, so the test waits for both clickable
		// banners.
		await(() -> find(line, ImageView.class).stream().filter(View::hasOnClickListeners).count() >= 2);
		List<ImageView> shown = find(line, ImageView.class);
		shown.removeIf(v -> !v.hasOnClickListeners());
		shown.get(0).performClick();
		assertEquals(WebViewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		shown.get(1).performClick();
		assertEquals("1001", shadowOf(home).getNextStartedActivity().getStringExtra("productid"));
	}

	@Test
	public void oldHomePageWhoseServerFailsClosesItsLoadingDialogAndPullHeader() {
		HomeActivity first = Robolectric.buildActivity(HomeActivity.class).setup().get();
		android.widget.ListView list = first.findViewById(R.id.lv_index);
		await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 4);
		// hold() comes after the first load, so the later screens find their cache already filled.
		hold();

		HomeActivity old = Robolectric.buildActivity(HomeActivity.class).setup().get();
		answer("getHomeCategoryProducts", null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertFalse(loading(old));
		// a pull whose request fails folds the header back
		View pull = old.findViewById(R.id.main_pull_refresh_view);
		// pullDown starts a refresh, whose header text changes to the refreshing string until the
		// request ends.
		pullDown(pull);
		TextView header = pull.findViewById(R.id.pull_to_refresh_text);
		assertEquals(old.getString(R.string.refreshing), header.getText().toString());
		answer("getHomeCategoryProducts", null);
		// A failed refresh request brings the header back to its pull text.
		assertEquals(old.getString(R.string.pull_to_refresh), header.getText().toString());
		// and one whose banners come without their data
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		answer("getHomeCategoryProducts", null);
		pullDown(again.findViewById(R.id.main_pull_refresh_view));
		TextView againHeader = again.findViewById(R.id.pull_to_refresh_text);
		assertEquals(again.getString(R.string.refreshing), againHeader.getText().toString());
		answer("getHomeCategoryProducts", server("cache/catalog.product.getHomeCategoryProducts"));
		// Banners that arrive with result "1" and no data must also end the refresh.
		answer("getBannerList", "{\"result\":\"1\"}");
		assertEquals(again.getString(R.string.pull_to_refresh), againHeader.getText().toString());
		HttpService.httpQueue.cancelAll(r -> true);

		// the server refuses
		HomeActivity refused = Robolectric.buildActivity(HomeActivity.class).setup().get();
		answer("getHomeCategoryProducts", "{\"result\":\"0\",\"errorcode\":\"500\"}");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertFalse(loading(refused));
		// the banners fail with none cached, then the promo blocks too
		String uri = "https://api.example/mobile/v1/index/uri/cache/";
		HttpService.httpQueue.getCache().remove(uri + "catalog.index.getBannerList");
		// In the first pass only the banners lack a cache. The pass then removes the promo blocks'
		// entry, so in the second pass both fail with nothing cached, and the list must still have
		// more than four rows.
		for (int i = 0; i < 2; i++) {
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			answer("getHomeCategoryProducts", server("cache/catalog.product.getHomeCategoryProducts"));
			answer("getBannerList", null);
			answer("getBannerZhang", null);
			assertTrue(((android.widget.ListView) home.findViewById(R.id.lv_index)).getAdapter().getCount() > 4);
			HttpService.httpQueue.getCache().remove(uri + "getbanner.index.getBannerZhang");
			HttpService.httpQueue.cancelAll(r -> true);
		}
	}

	/** Pulls the list down past the header and lets go. */
	static void pullDown(View pull) {
		// Each pair is an action and a y position: down at 0, a small move to 10, a long move to
		// 600, then up at 600.
		for (float[] e : new float[][] { { MotionEvent.ACTION_DOWN, 0 }, { MotionEvent.ACTION_MOVE, 10 },
				{ MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
			pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) e[0], 0, e[1], 0));
		}
	}

	/**
	 * Lets the requests on the way get their answers, then stops the app's request queue: what the app asks for
	 * then waits until answer() delivers it.
	 */
	static void hold() {
		// mCurrentRequests is Volley's set of requests not yet finished. Waiting until it is empty
		// lets the answers already under way arrive. stop() then halts the dispatchers, so later
		// requests stay in that set until answer() delivers them.
		await(() -> ReflectionHelpers.<Set<?>> getField(HttpService.httpQueue, "mCurrentRequests").isEmpty());
		HttpService.httpQueue.stop();
	}

	/**
	 * Delivers to the app's waiting request whose address ends with api, as Volley does: this answer, or a failed
	 * connection when it is null.
	 */
	static void answer(String api, String json) {
		// A one-element array lets the lambda write the match it finds.
		Request<?>[] waiting = new Request<?>[1];
		// cancelAll is used only to walk the queue's current requests. The predicate always
		// returns false, so nothing is cancelled.
		HttpService.httpQueue.cancelAll(r -> {
			// Cancelled requests are skipped. Of several live matches, the last one visited wins.
			if (r.getUrl().endsWith(api) && !r.isCanceled()) {
				waiting[0] = r;
			}
			return false;
		});
		assertNotNull(api + " was not asked", waiting[0]);
		// ExecutorDelivery posts through a main looper Handler, like Volley's own delivery, so the
		// app's listeners run on the main thread.
		ExecutorDelivery volley = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
		if (json == null) {
			volley.postError(waiting[0], new NoConnectionError());
		} else {
			// The answer is passed with a null cache entry, so this delivery carries nothing for
			// the cache.
			volley.postResponse(waiting[0], Response.success(json, null));
		}
		// Idling the main looper runs the posted delivery before answer() returns, so the asserts
		// that follow see its effects.
		ShadowLooper.idleMainLooper();
	}

	/** The stub server's answer to api. */
	static String server(String api) {
		// Asks the stub server for api with an empty body and returns the reply as JSON text.
		return post(api, "").toJSONString();
	}

	/** Whether the screen's loading dialog is on show. */
	static boolean loading(Activity screen) {
		// The dialog is read from the private field "progressDialog", so every screen passed in
		// must have that field.
		Dialog dialog = ReflectionHelpers.getField(screen, "progressDialog");
		return dialog.isShowing();
	}

	/**
	 * Depth-first, with the root before its children, so the list is in tree order. For example, a
	 * group holding image A and then a group holding image B gives [A, B].
	 */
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
			// An interruption is turned into an AssertionError, so the test fails instead of going
			// on with a shorter wait.
			throw new AssertionError(e);
		}
	}
}

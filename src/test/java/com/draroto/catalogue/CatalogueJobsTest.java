/*
 * Runs each catalogue screen the way the app opens it and checks what it shows and which screens
 * it starts. Categories come from the server or from the tree cached in the "fenlei_cache"
 * preferences when offline. The tests tap the category tree, the category page, the home grid and
 * product details. Each tap goes through click, which climbs to the nearest view with a click
 * listener and then runs the main looper until it is idle, so posted work finishes before the
 * asserts. find and texts search a view tree, including every adapter row, built fresh. localCount
 * and serverQty read back the guest cart table and the server cart.
 */
package com.draroto.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.draroto.ServerTest;
import com.draroto.activity.R;
import com.draroto.activity.classification.ClassActivity;
import com.draroto.activity.classification.ClassificationActivity;
import com.draroto.activity.classification.ExclusiveActivity;
import com.draroto.activity.classification.ProductCommentActivity;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.activity.classification.ProductWebViewActivity;
import com.draroto.activity.classification.SpaceImageDetailActivity;
import com.draroto.activity.home.SearchActivity;
import com.draroto.activity.shoppingcar.ShoppingCarNewActivity;
import com.draroto.utils.FreshConstants;
import com.draroto.view.db.DBManager;

/** The catalogue's jobs, each from where the app starts it, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueJobsTest extends ServerTest {

	/** Category tab: the tree on the left and right, a child label opens ClassActivity on its page. */
	@Test
	public void categoryTreeOpensItsCategoryPage() {
		Activity tree = Robolectric.buildActivity(ClassificationActivity.class).setup().get();
		ListView left = (ListView) tree.findViewById(R.id.lv_cation);
		ListView right = (ListView) tree.findViewById(R.id.lv_cation_two);
		// Eight first levels in the server's tree; the right list already shows the first level's
		// children.
		await(() -> left.getAdapter() != null && left.getAdapter().getCount() == 8);
		assertTrue(texts(right).containsAll(List.of("进口水果", "车厘子", "奇异果")));
		// Another first level on the left: its children on the right, the header opens its 所有商品 page.
		left.performItemClick(null, 1, 1);
		assertNotNull(find(right, "虾蟹"));
		// Adapter position 0 is the header view, which opens that level's category page with
		// INTENT_P1 set to 1.
		click(((android.widget.HeaderViewListAdapter) right.getAdapter()).getView(0, null, right));
		// getNextStartedActivity takes the intent off the queue, so the next assert reads the
		// screen started after it.
		assertEquals(1, shadowOf(tree).getNextStartedActivity().getIntExtra(ClassActivity.INTENT_P1, -1));
		left.performItemClick(null, 0, 0);
		click(find(right, "车厘子"));
		Intent next = shadowOf(tree).getNextStartedActivity();
		assertEquals(ClassActivity.class.getName(), next.getComponent().getClassName());

		// The page of 进口水果 (after 所有商品 and 热卖产品) lists the 车厘子 products; 奇异果 switches the grid.
		ClassActivity page = Robolectric.buildActivity(ClassActivity.class, next).setup().get();
		assertEquals("新鲜水果", ((TextView) page.findViewById(R.id.tv_title)).getText().toString());
		// The pager opens on the page of the picked child, index 2.
		assertEquals(2, ((android.support.v4.view.ViewPager) page.findViewById(R.id.ac_class_viewpager)).getCurrentItem());
		View imported = pageWith(page, "奇异果");
		// The page lists the products of its selected child only.
		await(() -> names(imported).equals(List.of("智利车厘子")));
		click(find(imported, "奇异果"));
		await(() -> names(imported).equals(List.of("新西兰奇异果")));

		// A tap on the grid's buy icon adds to the cart and the title's badge follows.
		View buy = find(imported.findViewById(R.id.ac_class_item_list), "新西兰奇异果");
		// findViewById searches only descendants, so the loop climbs from the name label until it
		// reaches the grid cell holding the buy icon.
		while (buy.findViewById(R.id.iv_buy) == null) {
			buy = (View) buy.getParent();
		}
		click(buy.findViewById(R.id.iv_buy));
		// One tap adds a single item of 1002 to the local cart table, and the title badge shows
		// "1".
		assertEquals(1, localCount("1002"));
		assertNotNull(find(page.findViewById(R.id.title), "1"));
		click(page.findViewById(R.id.iv_shopingcart));
		assertEquals(ShoppingCarNewActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		click(page.findViewById(R.id.iv_search));
		assertEquals(SearchActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

		// The title's popup switches the first level; its 所有商品 page lists that level's products.
		click(page.findViewById(R.id.tv_title));
		ListView pop = (ListView) popup(page).getContentView().findViewById(R.id.lv_pop_list);
		// Lays out the popup's rows, so getChildAt(1) returns a view for the click.
		shadowOf(pop).populateItems();
		pop.performItemClick(pop.getChildAt(1), 1, 1);
		assertEquals("精选海鲜", text(page, R.id.tv_title));
		ViewGroup pager = (ViewGroup) page.findViewById(R.id.ac_class_viewpager);
		await(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				// The new level's all-products page lists four products; any page of the pager may
				// hold it.
				if (names(pager.getChildAt(i)).size() == 4) {
					return true;
				}
			}
			return false;
		});
	}

	static android.widget.PopupWindow popup(Activity a) {
		try {
			// getDeclaredField looks only at the activity's own runtime class, so the field must
			// be declared there, not in a superclass.
			java.lang.reflect.Field f = a.getClass().getDeclaredField("mPopupWindowFirst");
			f.setAccessible(true);
			return (android.widget.PopupWindow) f.get(a);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Offline the tab says so and shows the tree cached from the last answer. */
	@Test
	public void categoryTreeOfflineFromCache() {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		// A one-level cached tree: 新鲜水果 with child 进口水果, whose child is 车厘子.
		app.getSharedPreferences("fenlei_cache", 0).edit().putString("fenlei_cache", "{\"result\":\"1\",\"data\":"
				+ "{\"category_list\":[{\"id\":\"3\",\"text\":\"新鲜水果\",\"children\":[{\"id\":\"302\",\"text\":"
				+ "\"进口水果\",\"children\":[{\"id\":\"3021\",\"text\":\"车厘子\"}]}]}]}}").commit();
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(
				android.content.Context.CONNECTIVITY_SERVICE);
		// No active network, so the screen cannot fetch and falls back to the cache.
		shadowOf(cm).setActiveNetworkInfo(null);
		Activity tree = Robolectric.buildActivity(ClassificationActivity.class).setup().get();
		assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
		// The left list holds exactly the cached tree's single first level.
		assertEquals(1, ((ListView) tree.findViewById(R.id.lv_cation)).getAdapter().getCount());
		assertNotNull(find(tree.findViewById(R.id.lv_cation_two), "车厘子"));
	}

	/** A first level picked from the cached tree while the server's tree loads: the new tree starts at its first level. */
	@Test
	public void categoryPickedWhileTheTreeLoads() {
		org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("fenlei_cache", 0).edit().putString("fenlei_cache",
				"{\"result\":\"1\",\"data\":{\"category_list\":[{\"id\":\"3\",\"text\":\"新鲜水果\",\"children\":[]},"
				+ "{\"id\":\"12\",\"text\":\"精选海鲜\",\"children\":[]}]}}").commit();
		// Only created, not resumed, so the cached tree is on screen when the pick below is made.
		Activity tree = Robolectric.buildActivity(ClassificationActivity.class).create().get();
		ListView left = (ListView) tree.findViewById(R.id.lv_cation);
		android.widget.ListAdapter cached = left.getAdapter();
		left.performItemClick(null, 1, 1);
		// Waits for the server's tree to replace the cached adapter.
		await(() -> left.getAdapter() != cached);
		click(find(tree.findViewById(R.id.lv_cation_two), "车厘子"));
		// The pick made on the cached tree is dropped: the new tree opens its first level, with
		// INTENT_P1 0.
		assertEquals(0, shadowOf(tree).getNextStartedActivity().getIntExtra(ClassActivity.INTENT_P1, -1));
	}

	/** A first level without children: the right list empties, and its 所有商品 page opens. */
	@Test
	public void categoryWithoutChildren() {
		android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
		app.getSharedPreferences("fenlei_cache", 0).edit().putString("fenlei_cache", "{\"result\":\"1\",\"data\":"
				+ "{\"category_list\":[{\"id\":\"3\",\"text\":\"新鲜水果\",\"children\":[{\"id\":\"302\",\"text\":"
				+ "\"进口水果\",\"children\":[{\"id\":\"3021\",\"text\":\"车厘子\"}]}]},{\"id\":\"334\",\"text\":"
				+ "\"手机专享\"}]}}").commit();
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		Activity tree = Robolectric.buildActivity(ClassificationActivity.class).setup().get();
		ListView right = (ListView) tree.findViewById(R.id.lv_cation_two);
		((ListView) tree.findViewById(R.id.lv_cation)).performItemClick(null, 1, 1);
		assertEquals(null, find(right, "车厘子"));
		// Even with no children, the header still opens that level's page.
		click(((android.widget.HeaderViewListAdapter) right.getAdapter()).getView(0, null, right));
		ClassActivity page = Robolectric.buildActivity(ClassActivity.class, shadowOf(tree).getNextStartedActivity()).setup().get();
		assertEquals("手机专享", text(page, R.id.tv_title));
		assertNotNull(find(page.findViewById(R.id.ac_class_class_top), "所有商品"));
	}

	/** Left before the tree arrived: back on the screen, the tree is fetched again. */
	@Test
	public void categoryPageFetchesAgainAfterALeave() {
		Intent in = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ClassActivity.class).putExtra("cid", "12");
		org.robolectric.android.controller.ActivityController<ClassActivity> c = Robolectric.buildActivity(ClassActivity.class, in)
				.create().start().resume().pause().stop();
		// Restarting must send the request again; only then does the title fill in from the cid.
		c.restart().resume();
		TextView title = (TextView) c.get().findViewById(R.id.tv_title);
		await(() -> "精选海鲜".equals(title.getText().toString()));
	}

	/** Home sections open ClassActivity with only a cid: the tree is fetched and the cid found in it. */
	@Test
	public void categoryPagesFromACid() {
		Intent in = new Intent().putExtra("cid", "12").putExtra("name", "精选海鲜");
		ClassActivity page = Robolectric.buildActivity(ClassActivity.class, in.setClass(
				org.robolectric.RuntimeEnvironment.getApplication(), ClassActivity.class)).setup().get();
		TextView title = (TextView) page.findViewById(R.id.tv_title);
		await(() -> "精选海鲜".equals(title.getText().toString()));
		ViewGroup pager = (ViewGroup) page.findViewById(R.id.ac_class_viewpager);
		// The first page is the level's all-products page, with four products.
		await(() -> pager.getChildCount() > 0 && names(pager.getChildAt(0)).size() == 4);
	}

	/** Home banner: the fixed grid of a category, a product opens its details, a footer tile its category. */
	@Test
	public void exclusiveGrid() {
		Intent in = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ExclusiveActivity.class)
				.putExtra("id", "12").putExtra("name", "两鲜");
		ExclusiveActivity grid = Robolectric.buildActivity(ExclusiveActivity.class, in).setup().get();
		ListView lv = (ListView) grid.findViewById(R.id.gv_activity2);
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 3); // 2 rows of 2 + footer
		click(find(lv, "银鳕鱼块"));
		Intent details = shadowOf(grid).getNextStartedActivity();
		assertEquals(ProductDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The tapped product's details get its product id and sku from the grid row.
		assertEquals("1202", details.getStringExtra("productid"));
		assertEquals("SF-COD", details.getStringExtra("sku"));

		click(grid.findViewById(R.id.ll_showpop));
		ListView pop = (ListView) popup(grid).getContentView().findViewById(R.id.lv_pop_list);
		shadowOf(pop).populateItems();
		// Row 5 of the popup opens the category with id 559.
		pop.performItemClick(pop.getChildAt(5), 5, 5);
		Intent other = shadowOf(grid).getNextStartedActivity();
		assertEquals("559", other.getStringExtra("id"));
		assertEquals("速食零食", other.getStringExtra("name"));

		// Adapter position 2 is the footer; its tile grid is built fresh, and populateItems lays
		// out the tiles so getChildAt can return each one.
		GridView tiles = (GridView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.gv_type);
		shadowOf(tiles).populateItems();
		for (int i = 0; i < tiles.getCount(); i++) {
			String label = tiles.getAdapter().getItem(i).toString();
			// Every tile starts a screen whose "name" extra equals the tile's item text.
			tiles.performItemClick(tiles.getChildAt(i), i, i);
			assertEquals(label, shadowOf(grid).getNextStartedActivity().getStringExtra("name"));
		}
	}

	/** Details: pictures, price, quantity and add to the guest cart; a second add raises the row. */
	@Test
	public void productDetailsAddsToTheGuestCart() {
		ProductDetailsActivity d = details("1002", "3022", "FR-KIWI");
		// The price label is the yen sign followed by the price as given, 39.9.
		assertEquals("￥39.9", text(d, R.id.tv_consultPrice));
		click(d.findViewById(R.id.iv_shopping_add));
		click(d.findViewById(R.id.iv_shopping_add));
		click(d.findViewById(R.id.rel_jrgwc));
		click(d.findViewById(R.id.rel_jrgwc));
		// Both adds land in the one row for 1002, and the row count, the stored "count" preference
		// and the badge all read 4.
		assertEquals(4, localCount("1002"));
		assertEquals("4", FreshConstants.getUserShared(d).getString("count", ""));
		assertEquals("4", text(d, R.id.tv_shopping_car_product_num));

		click(d.findViewById(R.id.tv_tuwen));
		Intent web = shadowOf(d).getNextStartedActivity();
		Activity info = Robolectric.buildActivity(ProductWebViewActivity.class, web).setup().get();
		assertEquals("新西兰奇异果", text(info, R.id.tv_title));
		// The picture-and-text page shows the product name as its title and loads the product's
		// page address.
		assertEquals("https://www.shop.example/product/1002.html",
				shadowOf((android.webkit.WebView) info.findViewById(R.id.info_url)).getLastLoadedUrl());
	}

	/** The quantity stays within the purchase limit and at least one; a sold-out product offers no add. */
	@Test
	public void productDetailsLimits() {
		ProductDetailsActivity d = details("1206", "12022", "SF-CRAB");
		click(d.findViewById(R.id.iv_shopping_add));
		click(d.findViewById(R.id.iv_shopping_add));
		// 1206 can be bought at most twice: the first tap raises 1 to 2 and the second is refused.
		assertEquals("此商品最多可购买2件", ShadowToast.getTextOfLatestToast());
		assertEquals("2", text(d, R.id.tv_buyNums));
		for (int i = 0; i < 2; i++) {
			// Two taps down from 2: the first reaches 1, the second is refused at the floor of
			// one.
			click(d.findViewById(R.id.iv_shopping_reduction));
		}
		assertEquals("该商品至少购买一件", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(d, R.id.tv_buyNums));

		ProductDetailsActivity mango = details("1006", "3033", "FR-MANGO");
		// A sold-out product shows the sold-out label, with no add button.
		assertEquals("缺货", text(mango, R.id.tv_info_shopping));
	}

	/** A scanned code opens the details with only the sku; a picture opens the viewer with all pictures. */
	@Test
	public void productDetailsBySkuOnly() {
		// A null productid leaves out both the productid and categoryid extras, as when only a sku
		// is known.
		ProductDetailsActivity d = details(null, null, "SF-SALMON");
		assertEquals("挪威三文鱼刺身", text(d, R.id.tv_proName));
		// Child 0 of the picture pager is its current page; its children are the pictures.
		ViewGroup pictures = (ViewGroup) ((ViewGroup) d.findViewById(R.id.myviewpager)).getChildAt(0);
		await(() -> pictures.getChildCount() > 0);
		click(pictures.getChildAt(0));
		Intent viewer = shadowOf(d).getNextStartedActivity();
		assertEquals(SpaceImageDetailActivity.class.getName(), viewer.getComponent().getClassName());
		Activity space = Robolectric.buildActivity(SpaceImageDetailActivity.class, viewer).setup().get();
		// The viewer gets all three product pictures, not only the one tapped.
		assertEquals(3, ((android.support.v4.view.ViewPager) space.findViewById(R.id.myviewpager)).getAdapter().getCount());
	}

	/** An unknown product (result "0") says so; a product without reviews says it has none. */
	@Test
	public void unknownProductAndNoReviews() {
		Robolectric.buildActivity(ProductDetailsActivity.class, new Intent(org.robolectric.RuntimeEnvironment.getApplication(),
				ProductDetailsActivity.class).putExtra("productid", "99999")).setup();
		await(() -> "获取商品信息失败".equals(ShadowToast.getTextOfLatestToast()));
		Intent in = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProductCommentActivity.class)
				.putExtra("productid", "1501");
		Robolectric.buildActivity(ProductCommentActivity.class, in).setup();
		await(() -> "暂无评论".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Signed in: add through cartProductAdd, favourite on and off, reviews with their pictures. */
	@Test
	public void productDetailsSignedIn() {
		// signIn returns the token; the customer id comes from the user preferences it leaves
		// behind.
		String token = signIn("13800000000", "123456");
		String uid = FreshConstants.getUserShared(org.robolectric.RuntimeEnvironment.getApplication()).getString("userid", "");
		for (Object o : post("customer.account.getCustomerOrderList", "token=" + token).getJSONObject("data")
				.getJSONObject("order_info_list").getJSONArray("order_info")) {
			// Posts a five-star review of 1202 for each of the customer's orders, using that
			// order's orderno.
			post("catalog.product.addReview", "customerid=" + uid + "&productid=1202&review=%E9%B1%BC%E5%BE%88%E6%96%B0%E9%B2%9C&starlevel=5&orderno="
					+ ((com.alibaba.fastjson.JSONObject) o).getString("orderno"));
		}
		ProductDetailsActivity d = details("1202", "12012", "SF-COD");
		click(d.findViewById(R.id.iv_shopping_add));
		click(d.findViewById(R.id.rel_jrgwc));
		await(() -> "添加购物车成功".equals(ShadowToast.getTextOfLatestToast()));
		// Signed in, the add goes to the server cart: quantity 2 after one raise, not a local row.
		assertEquals("2", serverQty(token, "1202"));

		click(d.findViewById(R.id.iv_wish));
		// The wish button's label follows the server state after each tap, and a second tap clears
		// the wish, as checkCustomerWish confirms.
		await(() -> "已收藏".equals(text(d, R.id.iv_wish)));
		click(d.findViewById(R.id.iv_wish));
		await(() -> "收藏".equals(text(d, R.id.iv_wish)));
		assertEquals("0", post("customer.account.checkCustomerWish", "token=" + token + "&productid=1202")
				.getJSONObject("data").getString("is_wish"));

		click(d.findViewById(R.id.tv_pinl));
		Activity reviews = Robolectric.buildActivity(ProductCommentActivity.class, shadowOf(d).getNextStartedActivity())
				.setup().get();
		ListView list = (ListView) reviews.findViewById(R.id.pull_refresh_list);
		await(() -> texts(list).contains("鱼很新鲜"));
	}

	// ------------------------------------------------------------------ helpers

	static ProductDetailsActivity details(String productid, String categoryid, String sku) {
		Intent in = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ProductDetailsActivity.class);
		// Without a product id the screen gets only the sku extra.
		if (productid != null) {
			in.putExtra("productid", productid).putExtra("categoryid", categoryid);
		}
		in.putExtra("sku", sku);
		ProductDetailsActivity d = Robolectric.buildActivity(ProductDetailsActivity.class, in).setup().get();
		// Details are loaded once either the add button or the sold-out label exists.
		await(() -> d.findViewById(R.id.rel_jrgwc) != null || d.findViewById(R.id.tv_info_shopping) != null);
		return d;
	}

	static String serverQty(String token, String productId) {
		for (Object o : post("checkout.cart.getNewCartProductList", "token=" + token).getJSONObject("data")
				.getJSONArray("product_info")) {
			com.alibaba.fastjson.JSONObject p = (com.alibaba.fastjson.JSONObject) o;
			if (productId.equals(p.getString("product_id"))) {
				// qty as the server sends it; null when the product is not in the cart.
				return p.getString("qty");
			}
		}
		return null;
	}

	static int localCount(String productId) {
		Cursor c = DBManager.getDBconnection(org.robolectric.RuntimeEnvironment.getApplication())
				.rawQuery("select count from fresh_shoppingcar where product_id=?", new String[] { productId });
		// The count column is stored as text; 0 when there is no row, and only the first row is
		// read if there are several.
		int n = c.moveToFirst() ? Integer.parseInt(c.getString(0)) : 0;
		c.close();
		return n;
	}

	/** The page of the class pager whose views show the text. */
	static View pageWith(ClassActivity a, String text) {
		ViewGroup pager = (ViewGroup) a.findViewById(R.id.ac_class_viewpager);
		await(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (find(pager.getChildAt(i), text) != null) {
					return true;
				}
			}
			return false;
		});
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (find(pager.getChildAt(i), text) != null) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	/** Names of the products in a class page's grid. */
	static List<String> names(View page) {
		GridView grid = (GridView) page.findViewById(R.id.ac_class_item_list);
		List<String> l = new ArrayList<>();
		for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
			l.add(((java.util.Map<?, ?>) grid.getAdapter().getItem(i)).get("name").toString());
		}
		return l;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(View v) {
		assertNotNull(v);
		// A tap on a label inside a row goes to the nearest ancestor with a click listener; with
		// none, the topmost view in the row's parent chain is clicked.
		while (!v.hasOnClickListeners() && v.getParent() instanceof View) {
			v = (View) v.getParent();
		}
		v.performClick();
		// Runs posted main-thread work, so the click's effects are visible to the next assert.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static View find(View view, String text) {
		// Depth-first, returning the first TextView whose whole text matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> av = (AdapterView<?>) view;
			for (int i = 0; i < av.getAdapter().getCount(); i++) {
				// Rows are built fresh with no view to reuse, so rows off screen are searched too;
				// a hit found there belongs to a new row view, not to the one on screen.
				View row = av.getAdapter().getView(i, null, av);
				View hit = find(row, text);
				if (hit != null) {
					return hit;
				}
			}
		}
		// An AdapterView is also a ViewGroup, so its attached children are searched after its
		// adapter rows.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View hit = find(((ViewGroup) view).getChildAt(i), text);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		// Unlike find, an AdapterView contributes only its adapter rows; its attached children are
		// skipped.
		if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
			AdapterView<?> av = (AdapterView<?>) view;
			for (int i = 0; i < av.getAdapter().getCount(); i++) {
				texts.addAll(texts(av.getAdapter().getView(i, null, av)));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** A review row drawn again for a review without pictures shows none of the pictures before. */
	@Test
	public void reusedReviewRowDropsTheOldPictures() {
		Activity reviews = Robolectric.buildActivity(ProductCommentActivity.class, new Intent(
				org.robolectric.RuntimeEnvironment.getApplication(), ProductCommentActivity.class).putExtra("productid", "1501"))
				.setup().get();
		// Two items drawn by the same adapter: the first with one picture, the second with only
		// review text.
		java.util.Map<String, Object> withPictures = new java.util.HashMap<>();
		withPictures.put("images", java.util.Arrays.asList("https://www.shop.example/media/upload/5.png"));
		java.util.Map<String, Object> without = new java.util.HashMap<>();
		without.put("review", "很新鲜");
		com.draroto.adapter.CommentAdapter adapter = new com.draroto.adapter.CommentAdapter(reviews,
				java.util.Arrays.asList(withPictures, without));
		// No parent list is passed; the first row shows its picture strip.
		View row = adapter.getView(0, null, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.hs_like).getVisibility());
		// Reusing the first row for the second item must hide the strip rather than keep the
		// earlier picture.
		assertEquals(View.GONE, adapter.getView(1, row, null).findViewById(R.id.hs_like).getVisibility());
	}
}

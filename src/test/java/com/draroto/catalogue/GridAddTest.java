/*
 * Robolectric tests that tap buy icons on the product grid of ExclusiveActivity, running against
 * the server that ServerTest provides. A guest's taps write rows to the local SQLite cart. A
 * signed-in tap adds to the server cart and updates the cart-tab badge. Bundle rows open an option
 * dialog that enforces a purchase limit. Each test builds the screen with the static helpers and
 * waits for its adapter to fill. It then climbs from a product's name to the tile that holds its
 * buy icon, and checks the result through the cart table, the shared preferences or the server.
 */
package com.draroto.catalogue;

import static com.draroto.catalogue.CatalogueJobsTest.click;
import static com.draroto.catalogue.CatalogueJobsTest.find;
import static com.draroto.catalogue.CatalogueJobsTest.localCount;
import static com.draroto.catalogue.CatalogueJobsTest.serverQty;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.draroto.ServerTest;
import com.draroto.activity.MainActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.ExclusiveActivity;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.activity.shoppingcar.ShoppingCarActivity;
import com.draroto.utils.FreshConstants;
import com.draroto.view.db.DBManager;

/** Adding to the cart from a product grid (GridAdapter, its bundle dialog with GuigeAdapter). */
@RunWith(RobolectricTestRunner.class)
public class GridAddTest extends ServerTest {

	/** Signed out: each row adds its own product to the SQLite cart, a second tap raises its count. */
	@Test
	public void guestAddsEachRowsOwnProduct() {
		// Built before any tap, so its list is already drawn when rows are written; the check at
		// the end therefore proves a refresh, not a first load.
		ShoppingCarActivity cart = Robolectric.buildActivity(ShoppingCarActivity.class).setup().get();
		// "12" is passed as the "id" extra of ExclusiveActivity and picks the product group shown.
		ListView lv = grid("12");
		click(buy(lv, "银鳕鱼块"));
		// Two taps on one product must merge into a single row of count 2, not two rows.
		click(buy(lv, "银鳕鱼块"));
		assertEquals(2, localCount("1202"));
		assertEquals("银鳕鱼块|168.00", localRow("1202"));
		click(buy(lv, "挪威三文鱼刺身"));
		assertEquals("挪威三文鱼刺身|98.00", localRow("1201"));
		// The "count" preference keeps the total number of items in the guest cart: 2 silver cod
		// plus 1 salmon gives 3.
		assertEquals("3", FreshConstants.getUserShared(RuntimeEnvironment.getApplication()).getString("count", ""));
		// The cart tab follows the adds.
		assertTrue(CatalogueJobsTest.texts(cart.findViewById(R.id.ptrl_shoppingCar)).contains("挪威三文鱼刺身"));
	}

	/** Signed in: cartProductAdd, the badge of the cart tab follows. */
	@Test
	public void signedInAddsToTheServerCart() {
		// signIn returns the token so the server cart can be queried directly with serverQty.
		String token = signIn("13900000101", "123456");
		// MainActivity holds the badge read below; it must exist before the add so the badge is
		// updated live.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv = grid("12");
		click(buy(lv, "阳澄湖大闸蟹"));
		// The server add is asynchronous, so the test waits for the success toast before reading
		// the server cart.
		await(() -> "添加购物车成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", serverQty(token, "1206"));
		TextView badge = (TextView) main.findViewById(R.id.tv_shopping_car_num);
		assertEquals("1", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
	}

	/** Bundle dialog: an option is picked, + stops at its purchase limit with the message, 确定 adds it. */
	@Test
	public void bundleDialogKeepsTheLimit() {
		ListView lv = grid("3");
		click(buy(lv, "烟台红富士苹果"));
		// A bundle row does not add directly; its buy tap opens the option dialog taken here.
		Dialog dialog = ShadowDialog.getLatestDialog();
		GridView options = (GridView) dialog.findViewById(R.id.gvs_type);
		// populateItems makes the GridView create its child views, so getChildAt(1) is not null;
		// the click then selects the option at position 1.
		shadowOf(options).populateItems();
		options.performItemClick(options.getChildAt(1), 1, 1);
		assertEquals("10斤装", ((TextView) dialog.findViewById(R.id.tv_dialog_standard)).getText().toString());
		// Three taps on + against a limit of 3: the field must end at 3 and the latest toast must
		// be the limit message.
		for (int i = 0; i < 3; i++) {
			click(dialog.findViewById(R.id.iv_shoppingcar_add));
		}
		assertEquals("此商品最多可购买3件", ShadowToast.getTextOfLatestToast());
		assertEquals("3", ((TextView) dialog.findViewById(R.id.ed_shoppingcar_show)).getText().toString());
		// Confirming writes the chosen quantity, 3, under the option's product id 1032 and must
		// close the dialog.
		click(dialog.findViewById(R.id.btn_shoppingcar_info));
		assertEquals(3, localCount("1032"));
		assertFalse(dialog.isShowing());
	}

	/** Presale, disabled and sold-out rows show why and offer no buy button. */
	@Test
	public void rowsThatCannotBeBought() {
		ListView lv = grid("3");
		// A presale row hides its icon; label below also checks that the reason text is visible.
		assertEquals(View.GONE, buy(lv, "泰国金枕榴莲").getVisibility());
		assertEquals("预售", label(lv, "泰国金枕榴莲"));
		assertEquals("禁用", label(lv, "阳光玫瑰葡萄"));
		assertEquals("缺货", label(lv, "海南贵妃芒"));
		// A normal row keeps its icon, so the GONE results above come from the row state and not
		// from the layout.
		assertEquals(View.VISIBLE, buy(lv, "新西兰奇异果").getVisibility());
	}

	/** An expired token: the add is refused, the re-login dialog clears the user and opens the login. */
	@Test
	public void expiredTokenAsksToSignInAgain() {
		signIn("13900000102", "123456");
		// A bad token makes the server refuse the next call while the app still counts as signed
		// in.
		FreshConstants.getUserShared(RuntimeEnvironment.getApplication()).edit().putString("token", "expired").commit();
		ExclusiveActivity a = activity("12");
		ListView lv = (ListView) a.findViewById(R.id.gv_activity2);
		click(buy(lv, "银鳕鱼块"));
		// getLatestDialog can be null, or another dialog, until the re-login dialog with its
		// message view is built.
		await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("登录已失效，请重新登录", ((TextView) dialog.findViewById(R.id.txt_msg)).getText().toString());
		// btn_neg is the button that, as the assertions show, clears the login and starts
		// LoginActivity.
		click(dialog.findViewById(R.id.btn_neg));
		assertFalse(FreshConstants.hasLogined(a));
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	/**
	 * Passes the group id and a display name as extras, then waits until the adapter has more than
	 * one item, because the list is filled by an asynchronous request; callers can look up rows at
	 * once.
	 */
	static ExclusiveActivity activity(String id) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), ExclusiveActivity.class).putExtra("id", id)
				.putExtra("name", "两鲜");
		ExclusiveActivity a = Robolectric.buildActivity(ExclusiveActivity.class, in).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.gv_activity2);
		await(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
		return a;
	}

	static ListView grid(String id) {
		return (ListView) activity(id).findViewById(R.id.gv_activity2);
	}

	/** The tile of the product: the nearest view around its name that holds a buy icon. */
	static View tile(ListView lv, String name) {
		View v = find(lv, name);
		// Climbs from the name's view until a parent contains iv_buy; the first such ancestor is
		// the smallest view that holds both, so it is this product's tile even when a row shows
		// several.
		while (v.findViewById(R.id.iv_buy) == null) {
			v = (View) v.getParent();
		}
		return v;
	}

	static View buy(ListView lv, String name) {
		return tile(lv, name).findViewById(R.id.iv_buy);
	}

	static String label(ListView lv, String name) {
		// Asserts that the reason is visible and the icon gone, so a call both checks that the row
		// cannot be bought and returns its reason.
		View stock = tile(lv, name).findViewById(R.id.tv_it_activitydetail_stock);
		assertTrue(stock.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, buy(lv, name).getVisibility());
		return ((TextView) stock).getText().toString();
	}

	/**
	 * Gives "name|price" from the first matching row of fresh_shoppingcar, or null when the
	 * product has no row; the cursor is closed either way.
	 */
	static String localRow(String productId) {
		Cursor c = DBManager.getDBconnection(RuntimeEnvironment.getApplication())
				.rawQuery("select name, price from fresh_shoppingcar where product_id=?", new String[] { productId });
		String row = c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) : null;
		c.close();
		return row;
	}

	/**
	 * A product without a special price goes to the guest cart at its price; a bundle row without
	 * options, drawn in a tile that showed another product, adds nothing.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void emptySpecialPriceAndABundleWithoutOptions() {
		ListView lv = grid("12");
		java.util.Map<String, Object> first = (java.util.Map<String, Object>) lv.getAdapter().getItem(0);
		// The adapter's item map is the live data the tap reads, so emptying special_price here
		// must make the row fall back to the regular price.
		first.put("special_price", "");
		click(buy(lv, first.get("name").toString()));
		assertEquals(first.get("name") + "|" + first.get("price"), localRow(first.get("product_id").toString()));

		java.util.Map<String, Object> second = (java.util.Map<String, Object>) lv.getAdapter().getItem(1);
		// A tile drawn for position 0 and passed back as convertView for position 1 makes the
		// adapter rebind a tile that showed another product.
		View shown = lv.getAdapter().getView(0, null, lv);
		// The second item becomes a bundle without its option list.
		second.put("type", "bundle");
		second.remove("bundle_list");
		click(lv.getAdapter().getView(1, shown, lv).findViewById(R.id.iv_buy));
		// The tap on the rebound tile must add nothing: the first product still has only the one
		// row from its own tap.
		assertEquals(1, localCount(first.get("product_id").toString()));
	}
}

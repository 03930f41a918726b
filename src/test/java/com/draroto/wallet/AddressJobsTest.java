/*
 * Tests the address screens in Robolectric against the stub server: the list, adding with the
 * district and township wheels and the phone check, editing, deleting, setting the default, the
 * order's address picker, and re-login on an expired token. Each test first calls customerWith,
 * which signs in a new customer and posts its addresses directly, keeping the token in the field
 * token. serverAddresses reads them back from the server. follow clicks a view and starts the
 * AddAddress that was asked for with request code 271, so tests can run the editor and then hand
 * its result back to the list.
 */
package com.draroto.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draroto.ServerTest;
import com.draroto.activity.R;
import com.draroto.activity.selfcenter.AddAddress;
import com.draroto.activity.selfcenter.AddressListActivity;
import com.draroto.activity.selfcenter.ShoppingAddAddress;
import com.draroto.activity.selfcenter.ShoppingAddressListActivity;
import com.draroto.utils.FreshConstants;
import com.draroto.view.wheel2.WheelViewNew;

/** Addresses: the list, add (wheels, phone check), edit, delete, set default, the order's picker. */
@RunWith(RobolectricTestRunner.class)
public class AddressJobsTest extends ServerTest {

	/**
	 * Counts new customers within one run; formatted as seven digits after a fixed prefix, so each
	 * test in a run signs in as someone new.
	 */
	private static int next;
	/**
	 * The token of the customer made by customerWith; every direct post of this test sends it.
	 */
	private String token;

	/** A new customer, signed in, with the given addresses (district 1 黄浦区 / township 101). */
	private void customerWith(String... streets) {
		token = signIn("1377" + String.format("%07d", next++), "abc123");
		for (String street : streets) {
			// Every address gets district 1 and township 101, so the rows are predictable.
			post("customer.account.addAddressInfo", "token=" + token + "&username=" + enc("李四")
					+ "&telephone=13912345678&district_id=1&township_id=101&street=" + enc(street));
		}
	}

	static String enc(String s) {
		// Form-encodes a value as UTF-8 for the hand-built post bodies.
		return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8);
	}

	private JSONArray serverAddresses() {
		return post("customer.account.getAddressList", "token=" + token).getJSONObject("data").getJSONArray("address_list");
	}

	private AddressListActivity openList() {
		AddressListActivity a = Robolectric
				.buildActivity(AddressListActivity.class, new Intent().putExtra("param", "0")).setup().get();
		ListView lv = a.findViewById(R.id.lv_address);
		// The adapter is set only after the addresses arrive from the server.
		await(() -> lv.getAdapter() != null);
		return a;
	}

	private static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Clicks the view and starts the AddAddress the activity then asks for (after the district list). */
	private static <T extends Activity> T follow(Activity from, View click, Class<T> type) {
		ShadowActivity s = shadowOf(from);
		click.performClick();
		// The editor is started only after the district list has loaded, so the test waits for the
		// request to appear.
		await(() -> s.peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult next = s.getNextStartedActivityForResult();
		// Both the list and the order's picker ask for the editor with request code 271.
		assertEquals(271, next.requestCode);
		return Robolectric.buildActivity(type, next.intent).setup().get();
	}

	@Test
	public void listShowsTheCustomersAddresses() {
		customerWith("人民路1号", "中山路2号");
		ListView lv = openList().findViewById(R.id.lv_address);
		assertEquals(2, lv.getAdapter().getCount());
		View r = row(lv, 1);
		assertEquals("李四", text(r, R.id.address_ll_item_tv_name));
		assertEquals("13912345678", text(r, R.id.address_ll_item_tv_phone));
		// The address line joins region, district, township and street without separators.
		assertEquals("上海黄浦区南京东路街道中山路2号", text(r, R.id.address_ll_item_tv_address));
	}

	@Test
	public void addAnAddressWithTheWheelsAndThePhoneCheck() {
		customerWith("人民路1号");
		AddressListActivity list = openList();
		AddAddress add = follow(list, list.findViewById(R.id.iv_address), AddAddress.class);
		assertEquals("新建地址", ((TextView) add.findViewById(R.id.tv_title)).getText().toString());
		((TextView) add.findViewById(R.id.ac_add_address_et_username)).setText("王五");
		((TextView) add.findViewById(R.id.ac_add_address_et_phone)).setText("1234");
		((TextView) add.findViewById(R.id.ac_add_address_et_xxadd)).setText("虹桥路3号");
		add.findViewById(R.id.ac_add_address_bt_add).performClick();
		// A four-digit phone number fails the phone check before any other field is looked at.
		assertEquals("请填写正确的手机号", ShadowToast.getTextOfLatestToast());

		((TextView) add.findViewById(R.id.ac_add_address_et_phone)).setText("13711112222");
		add.findViewById(R.id.ac_add_address_bt_add).performClick();
		// With a valid phone, the missing district and township are refused next.
		assertEquals("请完善地址信息", ShadowToast.getTextOfLatestToast());

		// 徐汇区 / 漕河泾街道, then 浦东新区 with the township wheel back at its first place
		add.findViewById(R.id.lineadd).performClick();
		assertEquals(View.VISIBLE, add.findViewById(R.id.line_dialog).getVisibility());
		WheelViewNew city = add.findViewById(R.id.id_city), area = add.findViewById(R.id.id_area);
		// City index 1 with area index 2 picks the first district and township pair checked below.
		city.setCurrentItem(1);
		area.setCurrentItem(2);
		add.findViewById(R.id.tv_ensure).performClick();
		assertEquals("徐汇区", text(add.getWindow().getDecorView(), R.id.ac_add_address_tv2));
		assertEquals("漕河泾街道", text(add.getWindow().getDecorView(), R.id.ac_add_address_tv3));
		// The area wheel is moved and put back on its first entry before the city changes; the
		// township shown must then be the first entry of the new district.
		area.setCurrentItem(1);
		area.setCurrentItem(0);
		city.setCurrentItem(2);
		add.findViewById(R.id.tv_ensure).performClick();
		assertEquals("浦东新区", text(add.getWindow().getDecorView(), R.id.ac_add_address_tv2));
		assertEquals("陆家嘴街道", text(add.getWindow().getDecorView(), R.id.ac_add_address_tv3));

		add.findViewById(R.id.ac_add_address_bt_add).performClick();
		await(add::isFinishing);
		assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
		// 236 is the result code the list expects from the editor.
		assertEquals(236, shadowOf(add).getResultCode());
		JSONObject saved = serverAddresses().getJSONObject(1);
		assertEquals("王五", saved.getString("username"));
		assertEquals("浦东新区", saved.getString("district"));
		assertEquals("陆家嘴街道", saved.getString("township"));

		ListView lv = list.findViewById(R.id.lv_address);
		// Handing the editor's result back to the list makes it reload; the wait needs two rows.
		shadowOf(list).receiveResult(new Intent(list, AddAddress.class), 236, shadowOf(add).getResultIntent());
		await(() -> lv.getAdapter().getCount() == 2);
	}

	@Test
	public void editAnAddress() {
		customerWith("人民路1号");
		AddressListActivity list = openList();
		ListView lv = list.findViewById(R.id.lv_address);
		// The row's ll_biaoji opens the editor filled with that address.
		AddAddress edit = follow(list, row(lv, 0).findViewById(R.id.ll_biaoji), AddAddress.class);
		assertEquals("编辑地址", ((TextView) edit.findViewById(R.id.tv_title)).getText().toString());
		assertEquals("人民路1号", text(edit.getWindow().getDecorView(), R.id.ac_add_address_et_xxadd));
		((TextView) edit.findViewById(R.id.ac_add_address_et_xxadd)).setText("人民路9号");
		edit.findViewById(R.id.ac_add_address_bt_add).performClick();
		await(edit::isFinishing);
		assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
		assertEquals(236, shadowOf(edit).getResultCode());
		assertEquals("人民路9号", serverAddresses().getJSONObject(0).getString("street"));
		// Only the street changes on the server; the township stays as it was.
		assertEquals("南京东路街道", serverAddresses().getJSONObject(0).getString("township"));
	}

	@Test
	public void deleteAnAddressAfterConfirming() {
		customerWith("人民路1号", "中山路2号");
		ListView lv = openList().findViewById(R.id.lv_address);
		row(lv, 0).findViewById(R.id.ll_delet).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("确认删除该地址？", ((TextView) confirm.findViewById(R.id.txt_msg)).getText().toString());
		// Deletion happens only after the dialog's btn_pos, and the list must drop the row in
		// place.
		confirm.findViewById(R.id.btn_pos).performClick();
		await(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(1, serverAddresses().size());
		assertEquals("中山路2号", serverAddresses().getJSONObject(0).getString("street"));
	}

	@Test
	public void setTheDefaultAddress() {
		customerWith("人民路1号", "中山路2号");
		ListView lv = openList().findViewById(R.id.lv_address);
		ListAdapter before = lv.getAdapter();
		View first = before.getView(0, null, lv);
		// The first address added is the default and shows the invioice_yes mark.
		assertEquals(R.drawable.invioice_yes, shadowOf(first.findViewById(R.id.address_list_item_img).getBackground())
				.getCreatedFromResId());
		row(lv, 1).findViewById(R.id.address_list_item_ck).performClick();
		await(() -> "设置默认地址成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", serverAddresses().getJSONObject(1).getString("is_default_billing"));
		// the old default's row, redrawn in place, loses its mark
		View redrawn = before.getView(0, first, lv);
		assertEquals(R.drawable.invioice_no, shadowOf(redrawn.findViewById(R.id.address_list_item_img).getBackground())
				.getCreatedFromResId());
	}

	@Test
	public void theOrdersPickerReturnsTheTappedAddress() {
		customerWith("人民路1号", "中山路2号");
		// CreateOrderActivity starts the picker with param "2"
		ShoppingAddressListActivity pick = Robolectric
				.buildActivity(ShoppingAddressListActivity.class, new Intent().putExtra("param", "2")).setup().get();
		ListView lv = pick.findViewById(R.id.lv_address);
		await(() -> lv.getAdapter() != null);
		// substring(11) drops the region, district and township prefix, which is 2 + 3 + 6 = 11
		// characters for the first district and township.
		assertEquals("中山路2号", text(row(lv, 1), R.id.address_ll_item_tv_address).substring(11));
		lv.performItemClick(row(lv, 1), 1, 1);
		assertTrue(pick.isFinishing());
		// The picker returns 233 with the tapped address as the map extra.
		assertEquals(233, shadowOf(pick).getResultCode());
		assertEquals("中山路2号", ((java.util.Map<?, ?>) shadowOf(pick).getResultIntent().getSerializableExtra("map"))
				.get("street"));
		// From the picker, iv_address still opens the editor with request code 271.
		follow(pick, pick.findViewById(R.id.iv_address), AddAddress.class);
	}

	@Test
	public void shoppingAddAddressSavesWhenStarted() {
		customerWith();
		// ShoppingAddAddress takes its district list from the intent rather than loading it, so
		// the test fetches the list itself.
		JSONArray districts = post("cache/catalog.index.getDistrictForIos", "region=" + enc("上海")).getJSONObject("data")
				.getJSONArray("district_list");
		Intent i = new Intent().putExtra("list", districts)
				.putExtra("name", "-1").putExtra("title", "添加地址").putExtra("btn", "确认添加地址")
				.putExtra("phone", "").putExtra("address", "").putExtra("addressid", "");
		ShoppingAddAddress add = Robolectric.buildActivity(ShoppingAddAddress.class, i).setup().get();
		((TextView) add.findViewById(R.id.ac_add_address_et_username)).setText("赵六");
		((TextView) add.findViewById(R.id.ac_add_address_et_phone)).setText("13722223333");
		((TextView) add.findViewById(R.id.ac_add_address_et_xxadd)).setText("淮海路4号");
		add.findViewById(R.id.lineadd).performClick();
		((WheelViewNew) add.findViewById(R.id.id_city)).setCurrentItem(3);
		add.findViewById(R.id.tv_ensure).performClick();
		add.findViewById(R.id.ac_add_address_bt_add).performClick();
		await(add::isFinishing);
		assertEquals(236, shadowOf(add).getResultCode());
		JSONObject saved = serverAddresses().getJSONObject(0);
		assertEquals("静安区", saved.getString("district"));
		assertEquals("静安寺街道", saved.getString("township"));
		// The only address of a customer is saved as the default.
		assertEquals("1", saved.getString("is_default_billing"));
	}

	@Test
	public void anExpiredTokenAsksToSignInAgain() {
		customerWith("人民路1号");
		FreshConstants.getUserShared(org.robolectric.RuntimeEnvironment.getApplication()).edit()
				.putString("token", "expired").commit();
		AddressListActivity a = Robolectric
				.buildActivity(AddressListActivity.class, new Intent().putExtra("param", "0")).setup().get();
		await(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg) != null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.token_unused), text(d.getWindow().getDecorView(), R.id.txt_msg));
		d.findViewById(R.id.btn_neg).performClick();
		// The negative button clears the saved user id and starts the login screen.
		assertEquals("", FreshConstants.getUserShared(a).getString("userid", ""));
		assertEquals("com.draroto.activity.selfcenter.LoginActivity",
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** An address without district and township still opens for editing. */
	@Test
	public void editAnAddressWithoutDistrict() {
		customerWith("人民路1号");
		AddressListActivity list = openList();
		ListView lv = list.findViewById(R.id.lv_address);
		// The adapter's item is the map that the row passes on, so removing the keys in place
		// makes the editor receive an address without district and township.
		java.util.Map<?, ?> address = (java.util.Map<?, ?>) lv.getAdapter().getItem(0);
		address.remove("district");
		address.remove("township");
		AddAddress edit = follow(list, row(lv, 0).findViewById(R.id.ll_biaoji), AddAddress.class);
		assertEquals("人民路1号", text(edit.getWindow().getDecorView(), R.id.ac_add_address_et_xxadd));
	}

	@Test
	public void areaWheelBackOnItsFirstEntryFollowsTheNextDistrict() {
		JSONArray districts = post("cache/catalog.index.getDistrictForIos", "region=" + enc("上海")).getJSONObject("data")
				.getJSONArray("district_list");
		Intent i = new Intent().putExtra("list", districts).putExtra("name", "-1").putExtra("title", "添加地址")
				.putExtra("btn", "确认添加地址");
		ShoppingAddAddress add = Robolectric.buildActivity(ShoppingAddAddress.class, i).setup().get();
		add.findViewById(R.id.lineadd).performClick();
		WheelViewNew area = add.findViewById(R.id.id_area);
		// Moving the area wheel away and back to entry 0 must not stop the township from following
		// the district chosen next, here index 3.
		area.setCurrentItem(1);
		area.setCurrentItem(0);
		((WheelViewNew) add.findViewById(R.id.id_city)).setCurrentItem(3);
		add.findViewById(R.id.tv_ensure).performClick();
		assertEquals("静安区", text(add.getWindow().getDecorView(), R.id.ac_add_address_tv2));
		assertEquals("静安寺街道", text(add.getWindow().getDecorView(), R.id.ac_add_address_tv3));
	}
}

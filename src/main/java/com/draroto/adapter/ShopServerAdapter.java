/*
 * Adapts a list of cart rows (maps parsed from server JSON) into list-view items. Each row can
 * raise or lower its quantity or be deleted, and each of these calls a cart endpoint. On success
 * the server's reply replaces the adapter data, refreshes the shared total, shipping and checkout
 * labels passed in by the host, stores the item count in preferences and broadcasts the change.
 * `initTopActive` then rebuilds a list header from the same reply, showing the shipping banner and
 * the promotion and gift rows. The progress dialog, the credentials and the popup reference are
 * fields shared by all of these paths.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.MainActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.HttpRequest;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.AlertDialog;
import com.draroto.view.SelectShoppingPopupWindow;
import com.dalmevo.util.AndroidUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * A BaseAdapter over `apk_list`, whose position is also its item id. The host's label views are
 * held as fields so that responses arriving later can update the screen outside the list.
 */
public class ShopServerAdapter extends BaseAdapter {

	/**
	 * Used as the inflater source, the dialog and toast host, the broadcast sender and the
	 * activity that starts `MainActivity`. It is also searched for the popup anchor.
	 */
	Activity context;
	/**
	 * One map per cart row, read through keys such as "item_id", "name", "qty", "price", "limit",
	 * "image", "is_in_stock", "delay_delivery_day", "standard2" and "freegift". It is replaced
	 * wholesale by `onDateChange` after each server reply.
	 */
	List<Map<String, Object>> apk_list;
	/**
	 * Empty-cart placeholder. Only the delete response toggles it: it is shown when "product_info"
	 * comes back empty.
	 */
	LinearLayout line_emptys;
	/**
	 * Summary labels owned by the host screen. They are rewritten from "product_total",
	 * "shipping_price" and "base_subtotal" after every successful update or delete.
	 */
	TextView tv_goods_total, tv_total, tv_totals, tv_ship, tv_ac_shoppin_car_main_sumit;
	LayoutInflater inflater;
	/**
	 * Shared loading dialog. Every network path shows it before the request and dismisses it in
	 * the success and error callbacks.
	 */
	Dialog progressDialog;
	/**
	 * Credentials loaded in the constructor. Both AsyncTasks reload them from preferences in the
	 * background, so the latest saved token is used for decrease and delete.
	 */
	String userid = "";
	String token = "";
	/**
	 * Read once at construction and sent only by the delete request; the quantity updates send an
	 * empty quoteid.
	 */
	String str_quoteid = "";
	ListView listview;
	/**
	 * Container reused as the single list header. `initTopActive` clears it and refills it on
	 * every call.
	 */
	LinearLayout localLinearLayouts;

	/**
	 * Promotion lists filled by `initTopActive` from "freegift_info". If a later reply has no
	 * "freegift_info", they keep the previous reply's contents.
	 */
	List<Map<String, Object>> listmap_head = null;
	List<Map<String, Object>> listmap_other = null;
	List<Map<String, Object>> listmap_notice = null;
	/**
	 * Set when a gift-promotion row is tapped. `itemsOnClick` dismisses whatever window this last
	 * held.
	 */
	SelectShoppingPopupWindow menuWindowss;

	/**
	 * The caller supplies all the views the adapter updates, plus the initial rows. The loading
	 * dialog and the stored userid, token and quoteid are prepared once here.
	 */
	public ShopServerAdapter(Activity context, LinearLayout line_emptys, List<Map<String, Object>> apk_list,
			TextView tv_ship, TextView tv_goods_total,
			TextView tv_total, TextView tv_totals,
			LinearLayout localLinearLayouts,
			ListView listviews,
			TextView tv_ac_shoppin_car_main_sumit) {
		this.context = context;
		this.line_emptys = line_emptys;
		this.tv_total = tv_total;
		this.tv_goods_total = tv_goods_total;
		this.tv_totals = tv_totals;
		this.tv_ship = tv_ship;

		this.apk_list = apk_list;
		this.listview = listviews;
		this.tv_ac_shoppin_car_main_sumit = tv_ac_shoppin_car_main_sumit;
		this.localLinearLayouts = localLinearLayouts;
		inflater = LayoutInflater.from(context);
		// The field is always null at this point in a new instance, so a dialog is created for
		// every adapter.
		if (progressDialog == null)
		{
			progressDialog = Utils.createLoadingDialog(context, "正在处理中……");
		}
		SharedPreferences share = FreshConstants.getUserShared(context);
		userid = share.getString("userid", "");
		token = share.getString("token", "");
		str_quoteid = share.getString("quoteid", "");
	}

	/**
	 * Swaps in a new row list and redraws. Callers pass the server's "product_info" list directly,
	 * so the adapter holds the same list object.
	 */
	public void onDateChange(List<Map<String, Object>> lists) {
		this.apk_list = lists;
		this.notifyDataSetChanged();
	}

	public List<Map<String, Object>> getListMap()
	{
		return apk_list;
	}

	@Override
	public int getCount() {
		return apk_list.size();
	}

	@Override
	public Object getItem(int position) {
		return apk_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Binds one cart row. It reuses the holder stored as the view's tag and fills either the gift
	 * layout or the normal layout. It also attaches click handlers that capture `position`,
	 * `entity` and `holder` for this binding.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> entity = apk_list.get(position);
		final ViewHolder holder;

		// Inflates and looks up all child views once per recycled view; later bindings reach them
		// through the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.it_shoppingcar, null);
			holder.iv_it_shoppingcar = (ImageView) convertView.findViewById(R.id.iv_it_shoppingcar);

			holder.line_sp1 = (LinearLayout) convertView.findViewById(R.id.line_sp1);
			holder.line_sp2 = (LinearLayout) convertView.findViewById(R.id.line_sp2);
			holder.tv_it_shoppingcar_del = (ImageView) convertView.findViewById(R.id.tv_it_shoppingcar_del);
			holder.tv_it_shoppingcar_title = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_title);
			holder.tv_it_shoppingcar_increase = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_increase);
			holder.tv_it_shoppingcar_decrease = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_decrease);
			holder.tv_it_shoppingcar_stock = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_stock);
			holder.tv_it_shoppingcar_price = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_price);
			holder.ed_it_shoppingcar_count = (TextView) convertView.findViewById(R.id.ed_it_shoppingcar_count);
			holder.tv_it_shoppingcar_stand = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_stand);
			holder.tv_it_shoppingcar_delay = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_delay);
			holder.tv_it_shoppingcar_delay2 = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_delay2);

			holder.iv_it_shoppingcar2 = (ImageView) convertView.findViewById(R.id.iv_it_shoppingcar2);
			holder.tv_it_shoppingcar_title2 = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_title2);
			holder.tv_it_shoppingcar_stand2 = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_stand2);
			holder.tv_it_shoppingcar_xh2 = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_xh2);
			holder.tv_it_shoppingcar_del2 = (ImageView) convertView.findViewById(R.id.tv_it_shoppingcar_del2);
			holder.tv_it_shoppingcar_price2 = (TextView) convertView.findViewById(R.id.tv_it_shoppingcar_price2);
			holder.tv_shul = (TextView) convertView.findViewById(R.id.tv_shul);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// A row is treated as a free gift only when "freegift" is present, non-null and its string
		// form is "1". Any other value shows the normal layout, and a row without the key leaves
		// the visibility as the recycled view had it.
		if (entity.containsKey("freegift"))
		{
			if (entity.get("freegift") != null)
			{
				if (entity.get("freegift").toString().equals("1"))
				{
					holder.line_sp1.setVisibility(View.GONE);
					holder.line_sp2.setVisibility(View.VISIBLE);
					if (entity.get("image") != null)
					{
						ImageLoader.getInstance().displayImage(entity.get("image").toString(), holder.iv_it_shoppingcar2,
								ImageLoadOptions.getOptions(0));
					}

					// "name", "standard2", "price", "qty" and "is_in_stock" are read with
					// `toString()`, so each row is expected to carry them.
					holder.tv_it_shoppingcar_title2.setText(entity.get("name").toString());

					holder.tv_it_shoppingcar_stand2.setText(entity.get("standard2").toString());
					// A non-empty "delay_delivery_day" shows the pre-sale line, "earliest
					// shipping" plus that value. Otherwise the stock label shows out of stock for
					// "0", in stock for "1", and keeps its old text for any other value.
					if (entity.get("delay_delivery_day") != null)
					{
						if (!entity.get("delay_delivery_day").toString().equals(""))
						{
							holder.tv_it_shoppingcar_xh2.setVisibility(View.GONE);
							holder.tv_it_shoppingcar_delay2.setVisibility(View.VISIBLE);
							holder.tv_it_shoppingcar_delay2.setText("预售  最早" + entity.get("delay_delivery_day").toString() + "发货");
						} else {
							holder.tv_it_shoppingcar_xh2.setVisibility(View.VISIBLE);
							holder.tv_it_shoppingcar_delay2.setVisibility(View.GONE);
							if (entity.get("is_in_stock").toString().equals("0"))
							{
								holder.tv_it_shoppingcar_xh2.setText("缺货");
							} else if (entity.get("is_in_stock").toString().equals("1"))
							{
								holder.tv_it_shoppingcar_xh2.setText("现货");
							}
						}
					} else {
						holder.tv_it_shoppingcar_xh2.setVisibility(View.VISIBLE);
						holder.tv_it_shoppingcar_delay2.setVisibility(View.GONE);
						if (entity.get("is_in_stock").toString().equals("0"))
						{
							holder.tv_it_shoppingcar_xh2.setText("缺货");
						} else if (entity.get("is_in_stock").toString().equals("1"))
						{
							holder.tv_it_shoppingcar_xh2.setText("现货");
						}
					}

					// The price is formatted by `Utils.initNumber2` and prefixed with the yuan
					// sign. The quantity label below shows "x" followed by the count.
					holder.tv_it_shoppingcar_price2.setText("￥" + Utils.initNumber2(entity.get("price").toString()));
					// 数量
					holder.tv_shul.setText("x" + entity.get("qty").toString());

					// Gift rows can also be deleted. This handler goes through the same
					// confirmation dialog as the normal delete button.
					holder.tv_it_shoppingcar_del2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// The item id is looked up at click time through `position` in the
							// current `apk_list`.
							String str_itemid = apk_list.get(position).get("item_id").toString();
							operateDialog(context, str_itemid, "温馨提示", "确认删除这件商品吗？");
						}
					});
				} else {
					holder.line_sp1.setVisibility(View.VISIBLE);
					holder.line_sp2.setVisibility(View.GONE);
				}
			}
		}

		// The normal-row fields are filled for gift rows too, although their container is hidden.
		if (entity.get("image") != null)
		{
			ImageLoader.getInstance().displayImage(entity.get("image").toString(), holder.iv_it_shoppingcar,
					ImageLoadOptions.getOptions(0));

		}
		// This repeats the gift-row logic for the normal row's title, pre-sale line and stock
		// label.
		holder.tv_it_shoppingcar_title.setText(entity.get("name").toString());
		if (entity.get("delay_delivery_day") != null)
		{
			if (!entity.get("delay_delivery_day").toString().equals(""))
			{
				holder.tv_it_shoppingcar_stock.setVisibility(View.GONE);
				holder.tv_it_shoppingcar_delay.setVisibility(View.VISIBLE);
				holder.tv_it_shoppingcar_delay.setText("预售  最早" + entity.get("delay_delivery_day").toString() + "发货");
			} else {
				holder.tv_it_shoppingcar_stock.setVisibility(View.VISIBLE);
				holder.tv_it_shoppingcar_delay.setVisibility(View.GONE);
				if (entity.get("is_in_stock").toString().equals("0"))
				{
					holder.tv_it_shoppingcar_stock.setText("缺货");
				} else if (entity.get("is_in_stock").toString().equals("1"))
				{
					holder.tv_it_shoppingcar_stock.setText("现货");
				}
			}
		} else {
			holder.tv_it_shoppingcar_stock.setVisibility(View.VISIBLE);
			holder.tv_it_shoppingcar_delay.setVisibility(View.GONE);
			if (entity.get("is_in_stock").toString().equals("0"))
			{
				holder.tv_it_shoppingcar_stock.setText("缺货");
			} else if (entity.get("is_in_stock").toString().equals("1"))
			{
				holder.tv_it_shoppingcar_stock.setText("现货");
			}
		}

		holder.tv_it_shoppingcar_stand.setText(entity.get("standard2").toString());
		holder.tv_it_shoppingcar_price.setText("￥" + Utils.initNumber2(entity.get("price").toString()));
		//  选择数量
		holder.ed_it_shoppingcar_count.setText(entity.get("qty").toString());
		// Delete button: it first marks "flag" as "1" in the "spdata" preferences, then asks for
		// confirmation before any request is sent.
		holder.tv_it_shoppingcar_del.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
			// The flag is written only when the current activity name is the shopping-car
			// activity. Any exception while checking is swallowed, so the click always continues
			// to the dialog.
			try {
				final String title = AndroidUtil.getCurrentActivityName(context);
				if ("com.draroto.activity.shoppingcar.ShoppingCarNewActivity".equals(title)) {
					SharedPreferences shares = context.getSharedPreferences(
							"spdata", Context.MODE_PRIVATE);
					shares.edit().putString("flag", "1").commit();
				}
				} catch (Exception e) {
				}
				String str_itemid = apk_list.get(position).get("item_id").toString();
				operateDialog(context, str_itemid, "温馨提示", "确认删除这件商品吗？");
			}
		});
		// Increase button: it raises the quantity by one through a Volley request. The limit check
		// runs first and no request is sent once the limit is reached.
		holder.tv_it_shoppingcar_increase.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					final String title = AndroidUtil.getCurrentActivityName(context);
					if ("com.draroto.activity.shoppingcar.ShoppingCarNewActivity".equals(title)) {
						SharedPreferences shares = context.getSharedPreferences(
								"spdata", Context.MODE_PRIVATE);
						shares.edit().putString("flag", "1").commit();
					}
				} catch (Exception e) {
				}
				// "limit" is cast directly to Integer, so the row must carry it as an Integer. The
				// current count is parsed from the label text rather than from the map.
				int limitCount = (Integer) entity.get("limit");
				int mycount = Integer.parseInt(holder.ed_it_shoppingcar_count.getText().toString());
				Log.e("limitCount是多少****", limitCount + "");
				// Example: with a limit of 5 and 5 shown, a toast reports the maximum. With 3
				// shown, the request asks for qty 4.
				if (mycount >= limitCount)
				{
					Toast.makeText(context, "此商品最多可购买" + limitCount + "件", Toast.LENGTH_SHORT).show();
				} else {
					// The dialog is shown before the request is queued and dismissed in both
					// callbacks.
					progressDialog.show();
					mycount = mycount + 1;
					Map<String, String> map = new HashMap<String, String>();
					// The payload is a one-element JSON array of {bundle_id, item_id, qty}. The
					// server sets the absolute quantity, so the new total is sent, not a delta.
					map.put("bundle_id", "");
					map.put("item_id", apk_list.get(position).get("item_id").toString());
					map.put("qty", mycount + "");
					// The cart endpoint expects the product list as a JSON array string.
					String str_listmap = "[" + Utils.map2json(map) + "]";
					Map<String, String> params = new HashMap<String, String>();
					params.put("store", "1");
					params.put("quoteid", "");
					params.put("token", token);
					params.put("customerid", userid);
					params.put("productsdata", str_listmap);
					String ad_url = "https://www.shop.example/mobile/v1/index/uri/checkout.cart.updateCartProductQty";
					// The request goes through `executeRequest`, which hands it to
					// `RequestManager` together with this adapter.
					executeRequest(new StringRequest(ad_url, params, new Listener<String>() {
						@Override
						public void onResponse(String arg0) {
							progressDialog.dismiss();
							Log.e("listmap的……", arg0);
							// A "result" of "1" means success, and "data" then carries the
							// refreshed cart and totals. The reply is parsed again for each field
							// it reads.
							if (Utils.parseJsonStr(arg0).get("result").toString().equals("1"))
							{
								// "product_info" becomes the new row list, and the whole "data"
								// map also drives the header rebuild.
								Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
								List<Map<String, Object>> listmap_serve = (List<Map<String, Object>>) map.get("product_info");

								tv_ac_shoppin_car_main_sumit.setText("去结算(" + map.get("product_total").toString() + ")");
								tv_ship.setText("运费:" + map.get("shipping_price") + "元");
								tv_totals.setText(map.get("base_subtotal").toString());
								tv_total.setText(map.get("base_subtotal").toString());
								tv_goods_total.setText("共" + map.get("product_total") + "件商品");

								SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
								shared.edit().putString("count", "" + map.get("product_total")).commit();

								// 发送广播
								Intent intentnum = new Intent("shoppingcarnum");
								context.sendBroadcast(intentnum);
								// The rows are replaced before the header rebuild, so the list
								// redraws with the server's quantities even if `initTopActive`
								// falls back to its catch branch.
								onDateChange(listmap_serve);
								initTopActive(map);
							} else if (Utils.parseJsonStr(arg0).get("result").toString().equals("0"))
							{
								// On a "result" of "0", only an expired-token error gets a dialog.
								// Other failures are dropped silently.
								Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
								if (pointmap.containsKey("errmsg"))
								{
									if (pointmap.get("errmsg").equals("invalid customer token."))
									{
										FreshConstants.operateDialog(context,
												context.getResources().getString(R.string.token_unused));
									}
								}
							}
						}

					}, new Response.ErrorListener() {
						// Network or HTTP failure: the dialog is closed, a failure toast is shown,
						// and the displayed count is unchanged.
						@Override
						public void onErrorResponse(VolleyError arg0) {
							progressDialog.dismiss();
							Toast.makeText(context, "添加失败", Toast.LENGTH_LONG).show();
						}
					}));
				}
			}
		});
		// Decrease button: same payload as increase but sent through `MyAsyncJian`. The quantity
		// is not allowed to drop below one; removing a row entirely uses the delete path.
		holder.tv_it_shoppingcar_decrease.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				try {
					final String title = AndroidUtil.getCurrentActivityName(context);
					if ("com.draroto.activity.shoppingcar.ShoppingCarNewActivity".equals(title)) {
						SharedPreferences shares = context.getSharedPreferences(
								"spdata", Context.MODE_PRIVATE);
						shares.edit().putString("flag", "1").commit();
					}
				} catch (Exception e) {
				}
				int mycount = Integer.parseInt(holder.ed_it_shoppingcar_count.getText().toString());
				mycount = mycount - 1;
				// Example: with 1 shown, `mycount` becomes 0 and a toast reports the minimum of
				// one. With 3 shown, qty 2 is sent.
				if (mycount < 1)
				{
					Toast.makeText(context, "该商品至少购买一件", Toast.LENGTH_SHORT).show();
				} else {
					// `MyAsyncJian.onPreExecute` also calls `show()` on the same dialog.
					progressDialog.show();
					Map<String, String> map = new HashMap<String, String>();
					map.put("bundle_id", "");
					map.put("item_id", apk_list.get(position).get("item_id").toString());
					map.put("qty", mycount + "");
					String str_listmap = "[" + Utils.map2json(map) + "]";
					new MyAsyncJian(str_listmap).execute("");
				}
			}
		});

		return convertView;
	}

	/**
	 * Every Volley request this adapter makes passes through here.
	 */
	protected <T> void executeRequest(Request<T> request)
	{
		RequestManager.addRequest(request, this);
	}

	/**
	 * 操作提示
	 */
	public void operateDialog(Activity context, final String itemid, String title, String message) {
		// Confirmation dialog for deleting a cart row. Cancelling does nothing; confirming starts
		// `MyAsync` for the given item id.
		new AlertDialog(context).builder().setTitle(title).setMsg(message)
				.setNegativeButton("", null)
				.setPositiveButton("", new OnClickListener() {
					// The request is built inside the confirm callback, so nothing is sent unless
					// the user confirms.
					@Override
					public void onClick(View v) {
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						params.put("store", "1");
						params.put("quoteid", str_quoteid);
						params.put("token", token);
						params.put("customerid", userid);
						params.put("itemid", itemid);
						String ad_url = "https://www.shop.example/mobile/v1/index/uri/checkout.cart.deleteCartProduct";
						Log.e("删除返回url是多少****", ad_url + "?customerid=" + userid + "&itemid=" + itemid + "&quoteid=" + str_quoteid + "&store=1");
						// The stored quoteid and the item id travel to the background task. The
						// `params` map above is built but not passed on.
						new MyAsync(ad_url, str_quoteid, itemid).execute("");
					}
				}).show();
	}

	/**
	 * Rebuilds the list header from a cart reply. The header has a shipping banner, then notice
	 * rows, then gift-rule rows, then other-rule rows. On any exception it falls back to the
	 * shipping banner alone.
	 */
	@SuppressWarnings("unchecked")
	public void initTopActive(Map<String, Object> map)
	{
		try {
			Map<String, Object> maps = null;
			// Before building, the reply is serialized with fastjson, written to a file through
			// `Utils.writeSDFile` and logged.
			Utils.writeSDFile(JSON.toJSONString(map), "减去的shoppingcar.txt");
			Log.e("减去的shoppingcar.txt", JSON.toJSONString(map) + "");
			// Each promotion list defaults to an empty list when its key is missing but
			// "freegift_info" exists.
			if (map.get("freegift_info") != null)
			{
				maps = (Map<String, Object>) map.get("freegift_info");
				if (maps.containsKey("freegift_subtotal"))
				{
					listmap_head = (List<Map<String, Object>>) maps.get("freegift_subtotal");
				} else {
					listmap_head = new ArrayList<Map<String, Object>>();
				}
				if (maps.containsKey("freegift_other"))
				{
					listmap_other = (List<Map<String, Object>>) maps.get("freegift_other");
				} else {
					listmap_other = new ArrayList<Map<String, Object>>();
				}
				if (maps.containsKey("freeGiftNotice"))
				{
					listmap_notice = (List<Map<String, Object>>) maps.get("freeGiftNotice");
				} else {
					listmap_notice = new ArrayList<Map<String, Object>>();
				}
			}

			// Each section gets its own vertical white container, which is added to the header
			// only if it was built.
			View vv = null;
			LinearLayout localLinearLayout = null;
			LinearLayout localLinearLayout_notice = null;
			LinearLayout localLinearLayout_mz = null;
			LinearLayout localLinearLayout_other = null;

			// 第一个是运费

			if (!"0".equals(map.get("shipping_price").toString()))
			{
				// A non-zero "shipping_price" shows the "free shipping at 150, still short"
				// banner. Its arrow row broadcasts "shoppingcartohome" and opens `MainActivity` so
				// the user can add more items.
				localLinearLayout = new LinearLayout(context);
				localLinearLayout.setBackgroundColor(Color.WHITE);
				localLinearLayout.setOrientation(LinearLayout.VERTICAL);

				vv = context.getLayoutInflater().inflate(R.layout.shoppingcar_head, null);
				LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);
				line_arrow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// 发送广播
						Intent intentbr = new Intent("shoppingcartohome");
						context.sendBroadcast(intentbr);

						Intent intent = new Intent(context,MainActivity.class);
						context.startActivity(intent);

					}
				});
				// `getNum` subtracts the subtotal from the 150 threshold. For example, a subtotal
				// of "120" gives "30.0".
				String strxj = getNum(map.get("base_subtotal").toString(), "150");
				TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);

				TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);


				ImageView iv_it_mz = (ImageView) vv.findViewById(R.id.iv_it_mz);
				iv_it_mz.setImageResource(R.drawable.baoyou);
				tv_jxgw.setText("去凑单");
				tv_active_content.setText("全场满150元包邮，还差" + strxj + "元");


				localLinearLayout.addView(vv);
			} else {
				// Shipping is "0", so the banner reads "this order already ships free". The action
				// label is hidden and the arrow row gets no click handler.
				localLinearLayout = new LinearLayout(context);
				localLinearLayout.setBackgroundColor(Color.WHITE);
				localLinearLayout.setOrientation(LinearLayout.VERTICAL);

				vv = context.getLayoutInflater().inflate(R.layout.shoppingcar_head, null);
				LinearLayout layout = (LinearLayout) vv.findViewById(R.id.line_arrow);


				TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
				TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);

				ImageView iv_it_mz = (ImageView) vv.findViewById(R.id.iv_it_mz);
				iv_it_mz.setImageResource(R.drawable.baoyou);
				tv_jxgw.setText("去购物");
				tv_jxgw.setVisibility(View.GONE);
				tv_active_content.setText("此单已免邮");
				localLinearLayout.addView(vv);
			}


			// One notice row per entry: "name" followed by "still short", then that entry's
			// "price" in yuan. Tapping it also goes back to the home screen.
			if (listmap_notice != null && listmap_notice.size() > 0)
			{

				localLinearLayout_notice = new LinearLayout(context);
				localLinearLayout_notice.setBackgroundColor(Color.WHITE);
				localLinearLayout_notice.setOrientation(LinearLayout.VERTICAL);
				for (int i = 0; i < listmap_notice.size(); i++)
				{
					vv = context.getLayoutInflater().inflate(R.layout.shoppingcar_head, null);
					LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);

					// Captured as final strings so each row's listener keeps its own values.
					final String moneytotals = listmap_notice.get(i).get("price").toString();

					final String mzname = listmap_notice.get(i).get("name").toString();
					line_arrow.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							// 发送广播
							Intent intentbr = new Intent("shoppingcartohome");
							context.sendBroadcast(intentbr);

							Intent intent = new Intent(context,MainActivity.class);
							context.startActivity(intent);
						}
					});

					TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
					TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);

					tv_jxgw.setText("继续选购");
					tv_active_content.setText(mzname + ",还差" + moneytotals + "元");
					localLinearLayout_notice.addView(vv);
				}
				//  listmap_notice end
			}


			// Gift-rule rows show "rule_name". Tapping one opens a gift picker with that rule's
			// "productInfo" list and its "total_gift_number" and "gift_number".
			if (listmap_head != null && listmap_head.size() > 0)
			{
				localLinearLayout_mz = new LinearLayout(context);
				localLinearLayout_mz.setBackgroundColor(Color.WHITE);
				localLinearLayout_mz.setOrientation(LinearLayout.VERTICAL);

				for (int i = 0; i < listmap_head.size(); i++)
				{
					vv = context.getLayoutInflater().inflate(R.layout.shoppingcar_head, null);
					LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);
					final List<Map<String, Object>> listmap_zp = (List<Map<String, Object>>) listmap_head.get(i).get("productInfo");
					final String totals = listmap_head.get(i).get("total_gift_number").toString();
					final String subs = listmap_head.get(i).get("gift_number").toString();

					line_arrow.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {

							// The popup is anchored at the bottom centre of the activity's
							// `ptrl_shoppingCar` view. It is kept in `menuWindowss` so
							// `itemsOnClick` can close it.
							menuWindowss = new SelectShoppingPopupWindow(context, listmap_zp, itemsOnClick, totals, subs);
							//显示窗口
							menuWindowss.showAtLocation((View) context.findViewById(R.id.ptrl_shoppingCar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							menuWindowss.update();
						}
					});

					TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
					tv_active_content.setText(listmap_head.get(i).get("rule_name").toString());
					localLinearLayout_mz.addView(vv);

				}
				//   listmap_head end
			}


			// "freegift_other" rows are built the same way as the gift-rule rows and open the same
			// picker.
			if (listmap_other != null && listmap_other.size() > 0)
			{
				localLinearLayout_other = new LinearLayout(context);
				localLinearLayout_other.setBackgroundColor(Color.WHITE);
				localLinearLayout_other.setOrientation(LinearLayout.VERTICAL);

				for (int i = 0; i < listmap_other.size(); i++) {
					vv = context.getLayoutInflater().inflate(R.layout.shoppingcar_head, null);
					LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);

					final List<Map<String, Object>> listmap_zp = (List<Map<String, Object>>) listmap_other.get(i).get("productInfo");
					final String totals = listmap_other.get(i).get("total_gift_number").toString();
					final String subs = listmap_other.get(i).get("gift_number").toString();

					line_arrow.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {


							menuWindowss = new SelectShoppingPopupWindow(context, listmap_zp, itemsOnClick, totals, subs);
							//显示窗口
							menuWindowss.showAtLocation((View) context.findViewById(R.id.ptrl_shoppingCar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							menuWindowss.update();
						}
					});
					TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
					tv_active_content.setText(listmap_other.get(i).get("rule_name").toString());
					localLinearLayout_other.addView(vv);
				}
				//   listmap_other end
			}

			// The shared container is cleared before refilling, so repeated calls replace the
			// header content instead of stacking it.
			localLinearLayouts.removeAllViews();
			if (localLinearLayout != null)
			{
				localLinearLayouts.addView(localLinearLayout);
			}
			if (localLinearLayout_notice != null)
			{
				localLinearLayouts.addView(localLinearLayout_notice);
			}
			if (localLinearLayout_mz != null) {
				localLinearLayouts.addView(localLinearLayout_mz);
			}

			if (localLinearLayout_other != null) {
				localLinearLayouts.addView(localLinearLayout_other);
			}

			// The container is added as a non-selectable header only while the list has at most
			// one header. Later calls reuse the header already attached and change only its
			// children.
			if (listview.getHeaderViewsCount() <= 1) {
				listview.addHeaderView(localLinearLayouts, null, false);
			}
		} catch (Exception e) {
			// Fallback used when anything above throws, such as a promotion entry missing a key.
			// It rebuilds only the shipping banner with the same rules as the normal path.
			LinearLayout localLinearLayout = null;

			if (!"0".equals(map.get("shipping_price").toString()))
			{
				localLinearLayout = new LinearLayout(context);
				localLinearLayout.setBackgroundColor(Color.WHITE);
				localLinearLayout.setOrientation(LinearLayout.VERTICAL);

				View vv = context.getLayoutInflater().inflate(R.layout.shoppingcar_head, null);
				LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);
				line_arrow.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// 发送广播
						Intent intentbr = new Intent("shoppingcartohome");
						context.sendBroadcast(intentbr);

						Intent intent = new Intent(context,MainActivity.class);
						context.startActivity(intent);

					}
				});
				String strxj = getNum(map.get("base_subtotal").toString(), "150");

				TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
				TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);

				ImageView iv_it_mz = (ImageView) vv.findViewById(R.id.iv_it_mz);
				iv_it_mz.setImageResource(R.drawable.baoyou);
				tv_jxgw.setText("去凑单");
				tv_active_content.setText("全场满150元包邮，还差" + strxj + "元");

				localLinearLayout.addView(vv);
			} else {
				localLinearLayout = new LinearLayout(context);
				localLinearLayout.setBackgroundColor(Color.WHITE);
				localLinearLayout.setOrientation(LinearLayout.VERTICAL);

				View vv = context.getLayoutInflater().inflate(R.layout.shoppingcar_head, null);
				LinearLayout layout = (LinearLayout) vv.findViewById(R.id.line_arrow);

				TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
				TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);

				ImageView iv_it_mz = (ImageView) vv.findViewById(R.id.iv_it_mz);
				iv_it_mz.setImageResource(R.drawable.baoyou);
				tv_jxgw.setText("去购物");
				tv_jxgw.setVisibility(View.GONE);
				tv_active_content.setText("此单已免邮");

				localLinearLayout.addView(vv);
			}

			localLinearLayouts.removeAllViews();

			if (localLinearLayout != null) {
				localLinearLayouts.addView(localLinearLayout);
			}
			if (listview.getHeaderViewsCount() <= 1) {
				listview.addHeaderView(localLinearLayouts, null, false);
			}
		}
	}

	/**
	 * Returns `money2 - money1`, computed as floats and converted with string concatenation. For
	 * example, ("120", "150") gives "30.0", and a subtotal over the threshold gives a negative
	 * value. If either string fails to parse, it returns "0".
	 */
	public String getNum(String money1, String money2) {
		String str = "0";
		try {
			float value1 = Float.parseFloat(money1);
			float value2 = Float.parseFloat(money2);
			str = (value2 - value1) + "";
		} catch (Exception e) {

		}
		return str;
	}

	/**
	 * Click handler passed to every gift picker. It only closes the current popup, which must have
	 * been set by a row tap first.
	 */
	private OnClickListener itemsOnClick = new OnClickListener() {

		public void onClick(View v) {
			menuWindowss.dismiss();
			v.getId();
		}
	};

	/**
	 * Background task for the decrease path. It posts the quantity update with `HttpRequest` and
	 * applies the reply on the UI thread in the same way the increase path does.
	 */
	class MyAsyncJian extends AsyncTask<String, String, String>
	{
		/**
		 * The JSON array string built in `getView`, sent unchanged as "productsdata".
		 */
		public String productsdata = "";

		public MyAsyncJian(String productsdata) {
			this.productsdata = productsdata;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		/**
		 * Runs off the UI thread. On any exception the trace is printed and an empty string is
		 * returned, which `onPostExecute` still parses.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				// The stored credentials are reread here and written back into the adapter's
				// shared fields.
				SharedPreferences share = FreshConstants.getUserShared(context);
				userid = share.getString("userid", "");
				token = share.getString("token", "");

				List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
				postParameters.add(new BasicNameValuePair("store", "1"));
				postParameters.add(new BasicNameValuePair("quoteid", ""));
				postParameters.add(new BasicNameValuePair("token", token));
				postParameters.add(new BasicNameValuePair("customerid", userid));
				postParameters.add(new BasicNameValuePair("productsdata", productsdata));
				HttpRequest request = new HttpRequest("https://www.shop.example/mobile/v1/index/uri/checkout.cart.updateCartProductQty");
				request.setPostBody(postParameters);
				request.execute();
				result = request.getString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// `String.valueOf` turns a missing "result" into "null", so such replies match neither
			// branch and are ignored.
			if (String.valueOf(Utils.parseJsonStr(result).get("result")).equals("1"))
			{
				Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(result).get("data");
				List<Map<String, Object>> listmap_serve = (List<Map<String, Object>>) map.get("product_info");

				tv_ac_shoppin_car_main_sumit.setText("去结算(" + map.get("product_total").toString() + ")");

				tv_ship.setText("运费:" + map.get("shipping_price") + "元");
				tv_totals.setText(map.get("base_subtotal").toString());
				tv_total.setText(map.get("base_subtotal").toString());
				tv_goods_total.setText("共" + map.get("product_total") + "件商品");

				SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
				shared.edit().putString("count", "" + map.get("product_total")).commit();

				// 发送广播
				Intent intentnum = new Intent("shoppingcarnum");
				context.sendBroadcast(intentnum);
				// The order matches the increase path: rows are replaced, then the header is
				// rebuilt from the same "data" map.
				onDateChange(listmap_serve);
				initTopActive(map);
			} else if (String.valueOf(Utils.parseJsonStr(result).get("result")).equals("0"))
			{
				Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(result).get("data");
				if (pointmap.containsKey("errmsg"))
				{
					if (pointmap.get("errmsg").equals("invalid customer token."))
					{
						FreshConstants.operateDialog(context,
								context.getResources().getString(R.string.token_unused));
					}
				}
			}
		}
	}

	/**
	 * Background task for the confirmed delete. It posts item id, quoteid and credentials, then
	 * refreshes the screen from the reply.
	 */
	class MyAsync extends AsyncTask<String, String, String>
	{
		public String url = "";
		public String quoteid = "";
		public String itemid = "";

		public MyAsync(String url, String quoteid, String itemid) {
			this.url = url;
			this.quoteid = quoteid;
			this.itemid = itemid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		/**
		 * As in `MyAsyncJian`, a failed request yields an empty result string and the trace is
		 * printed.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try {
				SharedPreferences share = FreshConstants.getUserShared(context);
				userid = share.getString("userid", "");
				token = share.getString("token", "");

				List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
				postParameters.add(new BasicNameValuePair("store", "1"));
				postParameters.add(new BasicNameValuePair("quoteid", quoteid));
				postParameters.add(new BasicNameValuePair("token", token));
				postParameters.add(new BasicNameValuePair("customerid", userid));
				postParameters.add(new BasicNameValuePair("itemid", itemid));
				HttpRequest request = new HttpRequest("https://www.shop.example/mobile/v1/index/uri/checkout.cart.deleteCartProduct");
				request.setPostBody(postParameters);
				request.execute();
				result = request.getString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			Log.e("result是多少*****", result);
			// Nothing is updated unless the reply contains a "result" key.
			if (Utils.parseJsonStr(result).containsKey("result"))
			{
				if (Utils.parseJsonStr(result).get("result").toString().equals("1"))
				{
					Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(result).get("data");
					List<Map<String, Object>> listmap_serve = (List<Map<String, Object>>) map.get("product_info");

					// The empty-cart placeholder is driven only here: it is shown when the server
					// returns no rows.
					if (listmap_serve.size() == 0) {
						line_emptys.setVisibility(View.VISIBLE);
					} else {
						line_emptys.setVisibility(View.GONE);
					}
					tv_ship.setText("运费:" + map.get("shipping_price") + "元");
					tv_totals.setText(map.get("base_subtotal").toString());
					tv_total.setText(map.get("base_subtotal").toString());
					tv_goods_total.setText("共" + map.get("product_total") + "件商品");

					tv_ac_shoppin_car_main_sumit.setText("去结算(" + map.get("product_total").toString() + ")");

					// The item count is stored through `FreshConstants.getUserShared`, while the
					// quantity paths write to the "user" preferences directly.
					FreshConstants.getUserShared(context).edit().putString("count", map.get("product_total") + "").commit();

					// 发送广播
					Intent intentnum = new Intent("shoppingcarnum");
					context.sendBroadcast(intentnum);
					// Besides the count broadcast, a delete also sends "tohome".
					Intent intentbr = new Intent("tohome");
					context.sendBroadcast(intentbr);

					// The rows are replaced and a success toast is shown before the header is
					// rebuilt.
					onDateChange(listmap_serve);
					Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();

					//初始化促销活动内容
					initTopActive(map);
				} else if (Utils.parseJsonStr(result).get("result").toString().equals("0"))
				{
					Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(result).get("data");
					if (pointmap.containsKey("errmsg"))
					{
						if (pointmap.get("errmsg").equals("invalid customer token."))
						{
							FreshConstants.operateDialog(context,
									context.getResources().getString(R.string.token_unused));
						}
					}
				}
			}
		}
	}

	/**
	 * Cached child views for one row. `line_sp1` holds the normal item and `line_sp2` the
	 * free-gift variant; `getView` shows only one of them.
	 */
	class ViewHolder
	{
		ImageView iv_it_shoppingcar;
		ImageView tv_it_shoppingcar_del;
		TextView tv_it_shoppingcar_title;
		TextView tv_it_shoppingcar_increase;
		TextView tv_it_shoppingcar_decrease;
		TextView tv_it_shoppingcar_stock;
		TextView tv_it_shoppingcar_price;
		TextView ed_it_shoppingcar_count;
		TextView tv_it_shoppingcar_stand;
		TextView tv_it_shoppingcar_delay;
		TextView tv_it_shoppingcar_delay2;

		LinearLayout line_sp1;
		LinearLayout line_sp2;

		// 以下是和赠品相关的一些控件
		ImageView iv_it_shoppingcar2;
		/**
		 * The views below belong to the gift layout and are filled only when "freegift" is "1".
		 */
		TextView tv_it_shoppingcar_title2;
		TextView tv_it_shoppingcar_stand2;
		TextView tv_it_shoppingcar_xh2;
		TextView tv_it_shoppingcar_price2;
		ImageView tv_it_shoppingcar_del2;
		TextView tv_shul;
	}

}

/*
 * Displays a shopping cart in two modes: for a logged-in user it loads the cart from the server,
 * first uploading any rows held in the local fresh_shoppingcar table and deleting them once the
 * upload succeeds; for a guest it reads those local rows and prices them on the device. initView
 * must run before initData, because every request callback, broadcast receiver and header builder
 * writes into the views and fields that initView binds. Six receivers registered in onCreate and
 * released in onDestroy rebuild the list when cart, login or logout broadcasts arrive. Each reload
 * recomputes the totals, the item count kept in the "user" preferences, the stored quoteid, and
 * the free-shipping and gift header rows. The checkout button checks every server item before
 * starting CreateOrderActivity.
 */
package com.draroto.activity.shoppingcar;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.BaseApplication;
import com.draroto.activity.MainActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.activity.home.SearchActivity;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.adapter.ShopLocalAdapter;
import com.draroto.adapter.ShopServerAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.SelectShoppingPopupWindow;
import com.draroto.view.db.DBManager;
import com.tendcloud.tenddata.TCAgent;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshListView;

/**
 * All cart state lives in instance fields shared by the request callbacks and receivers. Every
 * reload path therefore overwrites the same adapters, lists and header container instead of
 * keeping its own copies.
 */
public class ShoppingCarNewActivity extends BaseActivity implements Serializable {

	private Animation anim_in;
	private Animation anim_out;
	private Handler mHandler;
	private TextView tv_it_shoppingcar_xiyou;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseApplication.getInstance().addActivity(this);
		setContentView(R.layout.ac_shopping_car_main);
		// The receivers are registered before the views are bound, but a broadcast delivered on
		// the main thread can only run after onCreate returns. All six are paired with
		// unregisterReceiver calls in onDestroy, so adding a receiver here needs a matching
		// removal there.
		registerAppReceiver(br, new IntentFilter("local_shoppingcar"));
		registerAppReceiver(brupdate, new IntentFilter("local_shoppingcarupdate"));
		registerAppReceiver(serveradd_br, new IntentFilter(
				"add_server_shoppingcar"));
		registerAppReceiver(updatesp, new IntentFilter("updatelocal_shopping"));
		registerAppReceiver(upsrc, new IntentFilter("LOGINUPS"));
		registerAppReceiver(brlogout, new IntentFilter("logout"));
		// The order matters: initData and the callbacks it starts dereference the views and lists
		// that initView assigns, so swapping these two calls would fail on null fields.
		initView();
		initData();
		// Restores the value that onSaveInstanceState writes; it is only logged, and nothing else
		// in the class reads it.
		if (savedInstanceState != null) {
			index = savedInstanceState.getInt("currIndex");
			Log.d("tag", "The savedInstanceState.getInt value is" + index);
		}

	}

	/**
	 * Android 13 (TIRAMISU) added an overload that takes an export flag; RECEIVER_NOT_EXPORTED
	 * keeps broadcasts sent by other apps from reaching these receivers. Older versions have no
	 * such overload, so the plain call is used.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	/**
	 * The raw point balance as text, set by getUserInfo or by the login receiver, and forwarded to
	 * CreateOrderActivity as "jifenstr". It stays empty until one of those runs.
	 */
	String jifenstr = "";

	/**
	 * Picks one of three load paths: logged in with local rows (upload them through
	 * cartProductAdd), logged in without local rows (fetch through getNewCartProductList), or
	 * guest (read the local table only). Pull-to-refresh and onResume call it again, so each
	 * branch updates or rebuilds the adapter rather than assuming an empty list. It ends by
	 * replacing the checkout listener with one that has the same logic as the listener initView
	 * set.
	 */
	public void initData() {

		// 清除主页面的缓存
		// 将请求标签清除掉
		SharedPreferences shares = ShoppingCarNewActivity.this
				.getSharedPreferences("spdata", Context.MODE_PRIVATE);
		// Clearing "spdata" removes the "flag" key that onResume tests, so once this has run, a
		// later resume reloads only if that flag is written as "1" again.
		shares.edit().clear().commit();
		if (FreshConstants.hasLogined(ShoppingCarNewActivity.this)) {
			lay_shoppingCar.setVisibility(View.VISIBLE);

			// The progress layout is hidden again only inside the response callbacks of the cart
			// request below.
			progress_layout.setVisibility(View.VISIBLE);
			// /获取个人信息
			getUserInfo();
			getCouponeNum();
			// 获得数据库存储的信息
			Cursor cursor = getAllPersonInfo();
			if (cursor.moveToNext()) {
				// 获取数据
				listmap_local = new ArrayList<Map<String, Object>>();
				listmap_local = queryAllLocal();
				List<Map<String, Object>> listmap = new ArrayList<Map<String, Object>>();
				// Converts each local row into the upload shape. For example, a row with
				// product_id "12" and count "2" becomes
				// {"product_id":"12","bundle_id":"","qty":"2"}.
				for (int j = 0; j < listmap_local.size(); j++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("product_id", listmap_local.get(j).get("product_id").toString());
					map.put("bundle_id", "");
					map.put("qty", listmap_local.get(j).get("count").toString());
					listmap.add(map);
				}
				Log.e("listmap的长度是多少12380",
						listmap.size() + "");
				String strjson = JSON.toJSONString(listmap);
				Log.e("strjson是多少（（（（（（））））））", strjson);
				SharedPreferences share = FreshConstants
						.getUserShared(ShoppingCarNewActivity.this);
				String userid = share.getString("userid", "");
				String token = share.getString("token", "");
				Map<String, String> params = new HashMap<String, String>();
				// The store is fixed at "1", and quoteid is sent empty, so the server is not
				// pointed at the quoteid saved earlier.
				params.put("store", "1");
				params.put("quoteid", "");
				params.put("token", token);
				params.put("customerid", userid);
				params.put("productsdata", strjson);
				// The same customer, token and product payload is also sent a second time,
				// serialized through Utils.map2json under the "cartProductAdd" parameter; the keys
				// of map_obj are used exactly as written.
				Map<String, Object> map_obj = new HashMap<String, Object>();
				map_obj.put("customerid", userid);
				map_obj.put("store ", "1");
				map_obj.put("token ", token);
				map_obj.put("productsdata ", strjson);
				String str_mapobj = Utils.map2json(map_obj);
				params.put("cartProductAdd", str_mapobj);
				Log.e("log1", "log1");
				String ad_url = "https://www.store.example/mobile/v1/index/uri/checkout.cart.cartProductAdd";

				StringRequest request = new StringRequest(ad_url, params,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								progress_layout.setVisibility(View.GONE);
								Log.e("listmap的……", response);
								// Only a result of "1" updates the screen. Any other result leaves
								// the progress layout hidden and the list as it was.
								if (Utils.parseJsonStr(response)
										.get("result").toString()
										.equals("1")) {
									Map<String, Object> map = (Map<String, Object>) Utils
											.parseJsonStr(response).get("data");
									// The checkout label shows the server's product_total; for
									// example, a total of 3 gives "去结算(3)".
									tv_ac_shoppin_car_main_sumit.setText("去结算("
											+ map.get("product_total")
													.toString() + ")");
									// The quoteid returned by the server is stored in the user
									// preferences, replacing any earlier value.
									String quoteidstr = map.get("quoteid")
											.toString();
									tv_ac_shopping_car_main_shipping_price
											.setText("运费:"
													+ map.get("shipping_price")
													+ "元");
									// 更新quoteid
									SharedPreferences share = FreshConstants
											.getUserShared(ShoppingCarNewActivity.this);
									share.edit()
											.putString("quoteid", quoteidstr)
											.commit();
									List<Map<String, Object>> listmap_serves = (List<Map<String, Object>>) map
											.get("product_info");
									// An empty product_info shows the empty view and skips the
									// delete at the end, so the local rows survive and the next
									// initData uploads them again.
									if (listmap_serves.size() == 0) {
										line_emptys.setVisibility(View.VISIBLE);
									} else {
										line_emptys.setVisibility(View.GONE);
										tv_ac_shopping_car_main_totals.setText(map
												.get("base_subtotal")
												.toString());
										tv_ac_shopping_car_main_total
												.setText(map.get(
														"base_subtotal")
														.toString());
										tv_ac_shopping_car_main_goods_total
												.setText("共"
														+ map.get(
																"product_total")
																.toString()
														+ "件商品");
										// 存到本地
										SharedPreferences shared = ShoppingCarNewActivity.this
												.getSharedPreferences("user",
														Context.MODE_PRIVATE);
										// The count is committed before the broadcast is sent. The
										// "shoppingcarnum" intent carries no extras, so the new
										// value exists only in the "user" preferences written
										// here.
										shared.edit()
												.putString("count",
														map.get("product_total")
																+ "").commit();
										Intent intentnum = new Intent(
												"shoppingcarnum");
										sendBroadcast(intentnum);
										// An existing adapter is refreshed with onDateChange. The
										// gift header, adapter binding and item-click listener are
										// set up only when the adapter is first created, so a
										// refresh never adds a second copy of this header.
										if (adapter_server != null) {
											adapter_server
													.onDateChange(listmap_serves);
										} else {
											adapter_server = new ShopServerAdapter(
													ShoppingCarNewActivity.this,
													line_emptys,
													listmap_serves,
													tv_ac_shopping_car_main_shipping_price,
													tv_ac_shopping_car_main_goods_total,
													tv_ac_shopping_car_main_total,
													tv_ac_shopping_car_main_totals,
													localLinearLayouts,
													ptrl_shoppingCar,
													tv_ac_shoppin_car_main_sumit);

											// Reads the gift rules from
											// freegift_info.freegift_subtotal into listmap_head.
											// Any cast or lookup error is swallowed so that the
											// list still gets its adapter. When freegift_info is
											// absent, listmap_head keeps its earlier value, which
											// is the empty list from initView on a first load.
											try {
												if (map.get("freegift_info") != null) {
													Map<String, Object> maps = (Map<String, Object>) map
															.get("freegift_info");
													listmap_head = (List<Map<String, Object>>) maps
															.get("freegift_subtotal");
												}
												if (listmap_head != null
														&& listmap_head.size() > 0) {
													LinearLayout localLinearLayout = new LinearLayout(
															ShoppingCarNewActivity.this);
													localLinearLayout
															.setBackgroundColor(Color.WHITE);
													localLinearLayout
															.setOrientation(LinearLayout.VERTICAL);
													for (int i = 0; i < listmap_head
															.size(); i++) {
														View vv = ShoppingCarNewActivity.this
																.getLayoutInflater()
																.inflate(
																		R.layout.shoppingcar_head,
																		null);
														TextView tv_active_content = (TextView) vv
																.findViewById(R.id.tv_active_content);
														tv_active_content
																.setText(listmap_head
																		.get(i)
																		.get("rule_name")
																		.toString());
														localLinearLayout
																.addView(vv);
													}
													// Passing false for isSelectable keeps the rule rows
													// from being treated as list items for taps.
													ptrl_shoppingCar
															.addHeaderView(localLinearLayout, null, false);
												}
											} catch (Exception err) {
											}
											ptrl_shoppingCar
													.setAdapter(adapter_server);
											ptrl_shoppingCar
													.setOnItemClickListener(new AdapterView.OnItemClickListener() {
														@Override
														public void onItemClick(
																AdapterView<?> parent,
																View view,
																int position,
																long id) {
															// Subtracts every header row from the tapped
															// position; for example, with two headers, position
															// 2 maps to product 0 of listmap_serves.
															int itemIndex = position - ptrl_shoppingCar.getHeaderViewsCount();
															String str_product_id = "";
															String sku = "";
															String str_categories = "";
															// Each missing field falls back to an empty string,
															// so the detail screen always receives all three
															// extras.
															if (listmap_serves
																	.get(itemIndex)
																	.get("product_id") != null) {
																str_product_id = listmap_serves
																		.get(itemIndex)
																		.get("product_id")
																		.toString();
															}
															if (listmap_serves
																	.get(itemIndex)
																	.get("sku") != null) {
																sku = listmap_serves
																		.get(itemIndex)
																		.get("sku")
																		.toString();
															}
															if (listmap_serves
																	.get(itemIndex)
																	.get("categories") != null) {
																str_categories = listmap_serves
																		.get(itemIndex)
																		.get("categories")
																		.toString();
															}
															Intent intent = new Intent(
																	ShoppingCarNewActivity.this,
																	ProductDetailsActivity.class);
															intent.putExtra(
																	"productid",
																	str_product_id);
															intent.putExtra(
																	"categoryid",
																	str_categories);
															intent.putExtra(
																	"sku", sku);
															startActivity(intent);
														}
													});
										}

										// 删除数据库中的本地购物车
										String sql = "DELETE FROM fresh_shoppingcar;";
										DBManager
												.getDBconnection(
														ShoppingCarNewActivity.this)
												.execSQL(sql);
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// The local rows are kept on a network error, so the next initData
								// starts with another upload.
								progress_layout.setVisibility(View.GONE);
								Toast.makeText(ShoppingCarNewActivity.this, "更新失败",
										Toast.LENGTH_LONG).show();
							}
						});
				executeRequest(request);
			} else {
				SharedPreferences share = FreshConstants
						.getUserShared(ShoppingCarNewActivity.this);
				String userid = share.getString("userid", "");
				String token = share.getString("token", "");
				Map<String, String> params = new HashMap<String, String>();
				params.put("store", "1");
				params.put("quoteid", "");
				params.put("token", token);
				params.put("customerid", userid);
				String ad_url = "https://www.store.example/mobile/v1/index/uri/checkout.cart.getNewCartProductList";
				Log.e("url是多少…………", ad_url);
				Log.e("userid是多少…………", userid);
				StringRequest request = new StringRequest(ad_url, params,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								progress_layout.setVisibility(View.GONE);
								Log.e("listmap的……", response);
								if (Utils.parseJsonStr(response)
										.get("result").toString()
										.equals("1")) {
									Map<String, Object> map = (Map<String, Object>) Utils
											.parseJsonStr(response).get("data");
									tv_ac_shoppin_car_main_sumit.setText("去结算(" + map.get("product_total").toString() + ")");
									String str_quoteid = "";
									// If quoteid is missing or null, the empty string is kept and
									// still stored, which erases any quoteid saved earlier.
									try {
										str_quoteid = map.get("quoteid")
												.toString();
									} catch (Exception err) {

									}
									tv_ac_shopping_car_main_shipping_price
											.setText("运费:"
													+ map.get("shipping_price")
													+ "元");
									// 更新quoteid
									SharedPreferences share = FreshConstants
											.getUserShared(ShoppingCarNewActivity.this);
									share.edit()
											.putString("quoteid", str_quoteid)
											.commit();
									// Stored in the listmap_serve field rather than a local
									// variable, so later code in the class can read the list.
									listmap_serve = (List<Map<String, Object>>) map
											.get("product_info");
									if (listmap_serve.size() == 0) {
										line_emptys.setVisibility(View.VISIBLE);
									} else {
										line_emptys.setVisibility(View.GONE);
										tv_ac_shopping_car_main_totals
												.setText(map.get("base_subtotal").toString());
										tv_ac_shopping_car_main_total.setText(map.get("base_subtotal").toString());
										tv_ac_shopping_car_main_goods_total.setText("共"+ map.get("product_total")+ "件商品");
										// 存到本地
										SharedPreferences shared = ShoppingCarNewActivity.this.getSharedPreferences("user",Context.MODE_PRIVATE);
										shared.edit() .putString("count", map.get("product_total") + "").commit();
										Intent intentnum = new Intent("shoppingcarnum");
										sendBroadcast(intentnum);
										// Unlike the upload path, this path always builds a new
										// adapter. Its item-click listener comes from
										// initTopActive, which also builds the header rows from
										// the same data map.
										adapter_server = new ShopServerAdapter(
												ShoppingCarNewActivity.this,
												line_emptys, listmap_serve,
												tv_ac_shopping_car_main_shipping_price,
												tv_ac_shopping_car_main_goods_total,
												tv_ac_shopping_car_main_total,
												tv_ac_shopping_car_main_totals,
												localLinearLayouts,
												ptrl_shoppingCar,
												tv_ac_shoppin_car_main_sumit);
										ptrl_shoppingCar
												.setAdapter(adapter_server);
										// /加载头部活动
										initTopActive(map);
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// On failure the progress layout stays visible and becomes an
								// error panel: the spinner is hidden and the message is replaced.
								// It remains until a later successful load hides it.
								progress_layout.setVisibility(View.VISIBLE);
								TextView tv_description = (TextView) progress_layout
										.findViewById(R.id.tv_description);
								ProgressBar pg1 = (ProgressBar) progress_layout
										.findViewById(R.id.pg1);
								pg1.setVisibility(View.GONE);
								tv_description.setText("很抱歉，服务器异常……");
							}
						});
				executeRequest(request);
			}
		} else {
			// Guests see neither the server cart area nor a loading indicator; everything comes
			// from the local table synchronously.
			lay_shoppingCar.setVisibility(View.GONE);
			progress_layout.setVisibility(View.GONE);
			// 本地信息
			listmap_local = new ArrayList<Map<String, Object>>();
			listmap_local = queryAllLocal();
			// An empty local cart returns early, which skips replacing the checkout listener at
			// the end, so the listener from initView stays in effect.
			if (listmap_local.size() == 0) {
				line_emptys.setVisibility(View.VISIBLE);
				return;
			} else {
				line_emptys.setVisibility(View.GONE);
				// 获得数据库存储的信息
				Cursor cursor = getAllPersonInfo();
				cursor.moveToNext();
				// 获取数据
				if (listmap_local != null) {
					// The local adapter is rebuilt on every guest load, and initTopUnLoginActive
					// then adds the free-shipping header and the item-click listener for these
					// rows.
					localadapter = new ShopLocalAdapter(
							ShoppingCarNewActivity.this, listmap_local,
							line_emptys,
							tv_ac_shopping_car_main_shipping_price,
							tv_ac_shopping_car_main_goods_total,
							tv_ac_shopping_car_main_total, localLinearLayouts,
							ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
					ptrl_shoppingCar.setAdapter(localadapter);
					initTopUnLoginActive(listmap_local);
				}
			}
		}

		// Same logic as the listener in initView. For a logged-in user it does nothing while
		// adapter_server is null or empty, so checkout is possible only after a server cart has
		// loaded.
		tv_ac_shoppin_car_main_sumit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (FreshConstants.hasLogined(ShoppingCarNewActivity.this)) {
					if (adapter_server != null) {
						if (adapter_server.getListMap() != null
								&& adapter_server.getListMap().size() != 0) {
							for (int i = 0; i < adapter_server.getListMap()
									.size(); i++) {
								// Checking stops at the first item whose status is "2": a toast
								// names it, and checkout is abandoned.
								if ("2".equals(adapter_server.getListMap()
										.get(i).get("status").toString())) {
									Toast.makeText(
											ShoppingCarNewActivity.this,
											adapter_server.getListMap().get(i)
													.get("name").toString()
													+ "为禁用商品，请删除后购买",
											Toast.LENGTH_LONG).show();
									return;
								}
								// Normalizes is_in_stock: "true" and "1" count as in stock,
								// "false" and "0" as out of stock, and any other text (for example
								// "yes") as in stock. An item with no is_in_stock key skips this
								// check.
								if (adapter_server.getListMap().get(i)
										.get("is_in_stock") != null) {
									String thestr = adapter_server
											.getListMap().get(i)
											.get("is_in_stock").toString();
									String str_is_in_stock = "";
									if (thestr.equals("true")) {
										str_is_in_stock = "1";
									} else if (thestr.equals("false")) {
										str_is_in_stock = "0";
									} else if (thestr.equals("0")) {
										str_is_in_stock = "0";
									} else if (thestr.equals("1")) {
										str_is_in_stock = "1";
									} else {
										str_is_in_stock = "1";
									}
									if (!str_is_in_stock.equals("1")) {
										Toast.makeText(
												ShoppingCarNewActivity.this,
												adapter_server.getListMap()
														.get(i).get("name")
														.toString()
														+ "暂无库存，请删除后购买",
												Toast.LENGTH_LONG).show();
										return;
									}
								}
							}
							// Amounts are passed as the TextViews' displayed text, including label
							// prefixes such as "运费:", not as numbers.
							Intent intent = new Intent(
									ShoppingCarNewActivity.this,
									CreateOrderActivity.class);
							intent.putExtra("list",
									(Serializable) adapter_server.getListMap());
							intent.putExtra(
									"shipprice",
									tv_ac_shopping_car_main_shipping_price
											.getText().toString());
							intent.putExtra("price",
									tv_ac_shopping_car_main_total.getText()
											.toString());
							intent.putExtra("prices",
									tv_ac_shopping_car_main_totals.getText()
											.toString());
							intent.putExtra("jifen",
									tv_ac_shopping_car_main_tip_for_points
											.getText().toString());
							intent.putExtra("yhq",
									tv_ac_shopping_car_main_tip_for_coupon
											.getText().toString());
							intent.putExtra("jifenstr", jifenstr);
							// Request code 266 is sent, but onActivityResult reacts to result code
							// 256, whatever the request code.
							startActivityForResult(intent, 266);
						}
					}
				} else {
					// A guest is sent to the login screen instead of checkout.
					Intent intent = new Intent(ShoppingCarNewActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 获取个人信息
	 */
	private void getUserInfo() {
		// Turns the progress layout on, but this request never turns it off; the cart request in
		// initData hides it.
		progress_layout.setVisibility(View.VISIBLE);
		SharedPreferences userShared = FreshConstants
				.getUserShared(ShoppingCarNewActivity.this);
		final String customerid = userShared.getString("userid", "");
		final String token = userShared.getString("token", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", customerid);
		params.put("token", token);

		StringRequest request = new StringRequest(
				"https://www.store.example/mobile/v1/index/uri/customer.account.getCustomerInfo", params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.e("customerid个人信息是多少……………………", customerid);
						Log.e("arg0个人信息是多少……………………", response);

						// On result "1", the point balance becomes the footer's points text and
						// jifenstr.
						if (Utils.parseJsonStr(response).get("result")
								.toString().equals("1")) {
							Map<String, Object> pointmap = (Map<String, Object>) Utils
									.parseJsonStr(response).get("data");
							String str_balance = "";
							String strpoint = "0";
							String str_coupon_count = "";
							if (pointmap.get("balance") != null) {
								str_balance = pointmap.get("balance")
										.toString();
								str_balance = Utils.initNumber2(str_balance);
							}

							if (pointmap.get("current_point") != null) {
								strpoint = pointmap.get("current_point")
										.toString();
							}
							if (pointmap.get("coupon_count") != null) {
								str_coupon_count = pointmap.get("coupon_count")
										.toString();
							}
							// Every 1000 points count as 1 yuan, rounded down. For example, 2500
							// points give 2.5, which floors to 2, so the text reads
							// "积分2500,可抵用现金2元". A non-numeric current_point makes parseFloat
							// throw.
							float pointsCash = Float.parseFloat(strpoint) / 1000;
							int wholeCash = Integer.parseInt(new DecimalFormat(
									"0").format(Math.floor(pointsCash)));

							tv_ac_shopping_car_main_tip_for_points
									.setText("积分"
											+ strpoint
											+ ",可抵用现金"
											+ wholeCash
											+ "元");
							jifenstr = strpoint;
						} else if(Utils.parseJsonStr(response).get("result").toString().equals("0")){
							Map<String, Object> pointmap = (Map<String, Object>) Utils
									.parseJsonStr(response).get("data");
							if(pointmap.containsKey("errmsg") && pointmap.get("errmsg").equals("invalid customer token.")){
								operateDialog(ShoppingCarNewActivity.this,getResources().getString(R.string.token_unused));
							}
						}
					}
				}, new Response.ErrorListener() {
					// Network errors are ignored, so the footer keeps its previous points text.
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		executeRequest(request);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e("执行了onRestart************", "执行了onRestart************");
	}
	
	/**
	 * Shows a dialog with the given message. Its btn_neg button is the only exit wired here: it
	 * deletes every local cart row, clears the user preferences (including the stored userid and
	 * token), and opens LoginActivity on the given context.
	 */
	public void operateDialog(final Activity context, String message) {
		
		final Dialog dialog = new Dialog(context, R.style.flashbuyDialog);
		View view = context.getLayoutInflater().inflate(
				R.layout.test_listview_flashbuy_dialog, null);
		TextView Msg = (TextView) view.findViewById(R.id.txt_msg);
		Msg.setText(message);
		view.findViewById(R.id.btn_neg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialog is dismissed before the data is wiped and the next screen is
						// started, so it is not left attached to the activity being covered.
						dialog.dismiss();
						String sql = "DELETE FROM fresh_shoppingcar;";
						DBManager.getDBconnection(context).execSQL(sql);
						FreshConstants.getUserShared(context).edit().clear().commit();
						Intent intent = new Intent(context,LoginActivity.class);
						context.startActivity(intent);
						
					}
				});
		dialog.setContentView(view);
		dialog.show();

	}

	private String TAG = "ShoppingCarActivity";

	/**
	 * Binds every view and list used elsewhere, installs the footer and the pull-to-refresh
	 * handlers, and sets the initial click listeners. It must finish before initData or any
	 * receiver runs.
	 */
	public void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		// The banner view is hidden below KITKAT and left visible from KITKAT onward.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		// Starting with an empty list means the gift check in initData sees a non-null
		// listmap_head on the first load, even when the server sends no freegift_info.
		listmap_head = new ArrayList<Map<String, Object>>();

		ll_coud = (LinearLayout) findViewById(R.id.ll_coud);
		listmap_local = new ArrayList<Map<String, Object>>();
		lay_shoppingCar = (LinearLayout) findViewById(R.id.lay_shoppingCar);
		line_emptys = (LinearLayout) findViewById(R.id.line_emptys);
		// A single container is created here and reused as the list header by initTopActive and
		// initTopUnLoginActive; each of them empties it and refills it.
		localLinearLayouts = new LinearLayout(this);
		localLinearLayouts.setBackgroundColor(Color.WHITE);
		localLinearLayouts.setOrientation(LinearLayout.VERTICAL);
		tv_ac_shopping_car_main_totals = (TextView) findViewById(R.id.tv_ac_shopping_car_main_totals);
		tv_ac_shopping_car_main_shipping_price = (TextView) findViewById(R.id.tv_ac_shopping_car_main_shipping_price);
		progress_layout = (RelativeLayout) findViewById(R.id.progress_layout);
		tv_ac_shoppin_car_main_sumit = (TextView) findViewById(R.id.tv_ac_shoppin_car_main_sumit);
		tv_ac_shopping_car_main_goods_total = (TextView) findViewById(R.id.tv_ac_shopping_car_main_goods_total);
		// 返回
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		rel_back.setVisibility(View.VISIBLE);
		rel_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});

		// 购物车字样
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("购物车");

		// 商品总价
		tv_ac_shopping_car_main_total = (TextView) findViewById(R.id.tv_ac_shopping_car_main_total);
		// 购物车商品
		ptrl_shoppingCar = (ListView) findViewById(R.id.ptrl_shoppingCar);
		footerView = getLayoutInflater().inflate(
				R.layout.ac_shopping_car_main_footer, null);
		// The footer is added before any adapter is set (initData runs after initView), which
		// older platform versions require for ListView. Guests get an empty placeholder footer
		// instead of the points-and-coupon footer.
		if (FreshConstants.hasLogined(this)) {
			ptrl_shoppingCar.addFooterView(footerView, null, false);
		} else {
			ptrl_shoppingCar.addFooterView(new View(this));
		}

		// 初始化Lisview
		setPullListListener();
		// 积分
		tv_ac_shopping_car_main_tip_for_points = (TextView) footerView
				.findViewById(R.id.tv_ac_shopping_car_main_tip_for_points);
		// 优惠券
		tv_ac_shopping_car_main_tip_for_coupon = (TextView) footerView
				.findViewById(R.id.tv_ac_shopping_car_main_tip_for_coupon);

		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_search.setVisibility(View.VISIBLE);
		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent findIntent = new Intent(ShoppingCarNewActivity.this, SearchActivity.class);
				startActivity(findIntent);
			}
		});
		
		// 结算提交按钮
		tv_ac_shoppin_car_main_sumit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (FreshConstants.hasLogined(ShoppingCarNewActivity.this)) {
					if (adapter_server != null) {
						if (adapter_server.getListMap() != null
								&& adapter_server.getListMap().size() != 0) {
							for (int i = 0; i < adapter_server.getListMap()
									.size(); i++) {
								if ("2".equals(adapter_server.getListMap()
										.get(i).get("status").toString())) {
									Toast.makeText(
											ShoppingCarNewActivity.this,
											adapter_server.getListMap().get(i)
													.get("name").toString()
													+ "为禁用商品，请删除后购买",
											Toast.LENGTH_LONG).show();
									return;
								}
								if (adapter_server.getListMap().get(i)
										.get("is_in_stock") != null) {
									String thestr = adapter_server
											.getListMap().get(i)
											.get("is_in_stock").toString();
									String str_is_in_stock = "";
									if (thestr.equals("true")) {
										str_is_in_stock = "1";
									} else if (thestr.equals("false")) {
										str_is_in_stock = "0";
									} else if (thestr.equals("0")) {
										str_is_in_stock = "0";
									} else if (thestr.equals("1")) {
										str_is_in_stock = "1";
									} else {
										str_is_in_stock = "1";
									}
									if (!str_is_in_stock.equals("1")) {
										Toast.makeText(
												ShoppingCarNewActivity.this,
												adapter_server.getListMap()
														.get(i).get("name")
														.toString()
														+ "暂无库存，请删除后购买",
												Toast.LENGTH_LONG).show();
										return;
									}
								}
							}

							Intent intent = new Intent(
									ShoppingCarNewActivity.this,
									CreateOrderActivity.class);
							intent.putExtra("list",
									(Serializable) adapter_server.getListMap());
							intent.putExtra(
									"shipprice",
									tv_ac_shopping_car_main_shipping_price
											.getText().toString());
							intent.putExtra("price",
									tv_ac_shopping_car_main_total.getText()
											.toString());
							intent.putExtra("prices",
									tv_ac_shopping_car_main_totals.getText()
											.toString());
							intent.putExtra("jifen",
									tv_ac_shopping_car_main_tip_for_points
											.getText().toString());
							intent.putExtra("yhq",
									tv_ac_shopping_car_main_tip_for_coupon
											.getText().toString());
							intent.putExtra("jifenstr", jifenstr);
							startActivityForResult(intent, 266);
						}
					}
				} else {
					Intent intent = new Intent(ShoppingCarNewActivity.this,
							LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		// Broadcasts "shoppingcartohome" and opens MainActivity without finishing this screen,
		// unlike the header arrows, which call finish.
		ll_coud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ShoppingCarNewActivity.this,"把优果带回家",Toast.LENGTH_LONG).show();
				Intent intentbr = new Intent("shoppingcartohome");
				sendBroadcast(intentbr);
				Intent intentth = new Intent(
						ShoppingCarNewActivity.this,
						MainActivity.class);
				startActivity(intentth);

			}
		});
	}

	// 查询数据数据库
	public Cursor getAllPersonInfo() {
		// Returns an open cursor over every row of fresh_shoppingcar with eight columns, including
		// the column spelled "categotyid". The caller owns the cursor.
		Cursor cursor = DBManager.getDBconnection(this).query("fresh_shoppingcar",
				new String[] { "product_id", "categotyid", "sku", "picurl",
						"name", "stock", "price", "count" }, null, null, null,
				null, null);
		return cursor;

	}

	// 查询所有的数据
	public List<Map<String, Object>> queryAllLocal() {
		// 获得数据库存储的信息
		Cursor cursor = getAllPersonInfo();
		int totalcount = 0;
		float totalprice = 0;
		if (cursor.moveToFirst()) {
			// Walks exactly getCount rows, starting at moveToFirst and calling moveToNext at the
			// end of each pass.
			for (int index = 0; index < cursor.getCount(); index++) {

				Map<String, Object> map = new HashMap<String, Object>();
				// Column indices are looked up by name, so the cursor's column order does not
				// matter. All values are read as strings.
				int product_id_index = cursor.getColumnIndex("product_id");
				int categotyid_index = cursor.getColumnIndex("categotyid");
				int sku_index = cursor.getColumnIndex("sku");
				int picurl_index = cursor.getColumnIndex("picurl");
				int name_index = cursor.getColumnIndex("name");
				int stock_index = cursor.getColumnIndex("stock");
				int price_index = cursor.getColumnIndex("price");
				int count_index = cursor.getColumnIndex("count");
				String product_idstr = cursor.getString(product_id_index);
				String categotyidstr = cursor.getString(categotyid_index);
				String skustr = cursor.getString(sku_index);
				String picurlstr = cursor.getString(picurl_index);
				String namestr = cursor.getString(name_index);
				String stockstr = cursor.getString(stock_index);
				String pricestr = cursor.getString(price_index);
				String countstr = cursor.getString(count_index);
				map.put("product_id", product_idstr);
				map.put("categotyid", categotyidstr);
				map.put("sku", skustr);
				map.put("picurl", picurlstr);
				map.put("name", namestr);
				map.put("stock", stockstr);
				map.put("price", pricestr);
				map.put("count", countstr);
				listmap_local.add(map);

				// 计数
				float mycount = Float.parseFloat(countstr);
				float myprice = Float.parseFloat(pricestr);
				totalprice += mycount * myprice;
				// The compound assignment narrows the float sum back to int on every row. For
				// example, rows (count 2, price 12.5) and (count 1, price 30) give totalprice 55.0
				// and totalcount 3.
				totalcount += mycount;
				cursor.moveToNext();
			}

			cursor.close();
			// At 150 or more, shipping shows 0. For example, 160 gives "运费:0元", while 149.9 gives
			// "运费:15元". The total and item count are displayed the same way in both branches.
			if (totalprice >= 150) {
				// 数量和总价添加
				tv_ac_shopping_car_main_shipping_price.setText("运费:0元");
				tv_ac_shopping_car_main_total.setText(com.draroto.utils.Utils
						.initNumber2(totalprice + ""));
				tv_ac_shopping_car_main_goods_total.setText("共" + totalcount
						+ "件商品");
			} else {
				// 数量和总价添加
				tv_ac_shopping_car_main_shipping_price.setText("运费:15元");
				tv_ac_shopping_car_main_total.setText(com.draroto.utils.Utils
						.initNumber2(totalprice + ""));
				tv_ac_shopping_car_main_goods_total.setText("共" + totalcount
						+ "件商品");
			}

			// 存到本地
			SharedPreferences shared = ShoppingCarNewActivity.this
					.getSharedPreferences("user", Context.MODE_PRIVATE);
			shared.edit().putString("count", totalcount + "").commit();
		} else {
			// 没有信息时
			tv_ac_shopping_car_main_total.setText("0.00");
			tv_ac_shopping_car_main_goods_total.setText("共0件商品");
			line_emptys.setVisibility(View.VISIBLE);
			// 存到本地
			SharedPreferences shared = ShoppingCarNewActivity.this
					.getSharedPreferences("user", Context.MODE_PRIVATE);
			shared.edit().putString("count", totalcount + "").commit();
		}
		String strjson = JSON.toJSON(listmap_local).toString();
		Log.e("本地json&&&&&&&&&&&&&&&&", strjson);
		return listmap_local;
	}

	/**
	 * Declared as ListView but cast to PullToRefreshListView in setPullListListener. It is the
	 * single list shared by every adapter in this class.
	 */
	private ListView ptrl_shoppingCar;
	/**
	 * Handles "local_shoppingcar": rebuilds the guest view from the local table and removes the
	 * points footer. The item-click listener comes from initTopUnLoginActive.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Log.e("zk执行这一块******", "zk执行这一块******");
			lay_shoppingCar.setVisibility(View.GONE);
			listmap_local = new ArrayList<Map<String, Object>>();
			listmap_local = queryAllLocal();
			if (listmap_local.size() == 0) {
				line_emptys.setVisibility(View.VISIBLE);
			} else {
				line_emptys.setVisibility(View.GONE);
				localadapter = new ShopLocalAdapter(
						ShoppingCarNewActivity.this, listmap_local, line_emptys,
						tv_ac_shopping_car_main_shipping_price,
						tv_ac_shopping_car_main_goods_total,
						tv_ac_shopping_car_main_total, localLinearLayouts,
						ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
				ptrl_shoppingCar.setAdapter(localadapter);
				ptrl_shoppingCar.removeFooterView(footerView);
				initTopUnLoginActive(listmap_local);
			}

		}
	};
	/**
	 * Handles "logout". The list is created empty just before the size test, so this receiver
	 * always shows the empty view and leaves the current adapter attached behind it.
	 */
	private BroadcastReceiver brlogout = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			lay_shoppingCar.setVisibility(View.GONE);
			listmap_local = new ArrayList<Map<String, Object>>();
			if (listmap_local.size() == 0) {
				line_emptys.setVisibility(View.VISIBLE);
			} else {
				line_emptys.setVisibility(View.GONE);
				localadapter = new ShopLocalAdapter(
						ShoppingCarNewActivity.this, listmap_local, line_emptys,
						tv_ac_shopping_car_main_shipping_price,
						tv_ac_shopping_car_main_goods_total,
						tv_ac_shopping_car_main_total, localLinearLayouts,
						ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
				ptrl_shoppingCar.setAdapter(localadapter);
			}

		}
	};
	/**
	 * Handles "local_shoppingcarupdate". An existing local adapter is refreshed in place; the
	 * adapter and its item-click listener are created only when none exists yet.
	 */
	private BroadcastReceiver brupdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			lay_shoppingCar.setVisibility(View.GONE);
			listmap_local = new ArrayList<Map<String, Object>>();
			listmap_local = queryAllLocal();
			if (listmap_local.size() == 0) {
				line_emptys.setVisibility(View.VISIBLE);
			} else {
				line_emptys.setVisibility(View.GONE);
				if (localadapter != null) {
					localadapter.onDateChange(listmap_local);
				} else {
					localadapter = new ShopLocalAdapter(
							ShoppingCarNewActivity.this, listmap_local,
							line_emptys, tv_ac_shopping_car_main_shipping_price,
							tv_ac_shopping_car_main_goods_total,
							tv_ac_shopping_car_main_total, localLinearLayouts,
							ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
					ptrl_shoppingCar.setAdapter(localadapter);
					ptrl_shoppingCar
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										View view, int position, long id) {
									// Subtracts one header row from the tapped position; for
									// example, position 1 maps to listmap_local entry 0.
									int itemIndex = position - 1;
									String str_product_id = "";
									String sku = "";
									String str_categories = "";
									if (listmap_local.get(itemIndex).get(
											"product_id") != null) {
										str_product_id = listmap_local.get(
												itemIndex).get("product_id")
												.toString();
									}
									if (listmap_local.get(itemIndex).get("sku") != null) {
										sku = listmap_local.get(itemIndex)
												.get("sku").toString();
									}
									if (listmap_local.get(itemIndex).get(
											"categotyid") != null) {
										str_categories = listmap_local.get(
												itemIndex).get("categotyid")
												.toString();
									}
									Intent intent = new Intent(
											ShoppingCarNewActivity.this,
											ProductDetailsActivity.class);
									intent.putExtra("productid", str_product_id);
									intent.putExtra("categoryid",
											str_categories);
									intent.putExtra("sku", sku);
									startActivity(intent);
								}
							});
				}
			}

		}
	};

	/**
	 * Handles "add_server_shoppingcar", which carries the new server cart in the extras "list",
	 * "mapgift", "ship", "tprices" and "count". A missing "list" extra leaves a null list, and its
	 * size check then throws.
	 */
	private BroadcastReceiver serveradd_br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			lay_shoppingCar.setVisibility(View.VISIBLE);
			List<Map<String, Object>> listmap_serveNew = (List<Map<String, Object>>) arg1
					.getSerializableExtra("list");
			Map<String, Object> mapgift = (Map<String, Object>) arg1
					.getSerializableExtra("mapgift");
			if (listmap_serveNew.size() == 0) {
				line_emptys.setVisibility(View.VISIBLE);
			} else {
				line_emptys.setVisibility(View.GONE);
				// This label uses a full-width colon ("运费："), unlike the "运费:" written by
				// initData, and that text is what checkout later receives.
				tv_ac_shopping_car_main_shipping_price.setText("运费："
						+ arg1.getStringExtra("ship") + "元");
				tv_ac_shopping_car_main_totals.setText(com.draroto.utils.Utils
						.initNumber2(arg1.getStringExtra("tprices")));
				tv_ac_shopping_car_main_total.setText(com.draroto.utils.Utils
						.initNumber2(arg1.getStringExtra("tprices")));
				tv_ac_shopping_car_main_goods_total.setText("共"
						+ arg1.getStringExtra("count") + "件商品");
				tv_ac_shoppin_car_main_sumit.setText("去结算("
						+ arg1.getStringExtra("count") + ")");
				// 存到本地
				SharedPreferences shared = ShoppingCarNewActivity.this
						.getSharedPreferences("user", Context.MODE_PRIVATE);
				// String.valueOf on a missing "count" extra produces the four-character text
				// "null", which would then be stored as the count.
				shared.edit().putString("count", String.valueOf(arg1.getStringExtra("count")))
						.commit();
				// Both branches build a new adapter from the broadcast list, so the result does
				// not depend on whether one already existed.
				if (adapter_server != null) {
					adapter_server = new ShopServerAdapter(
							ShoppingCarNewActivity.this, line_emptys,
							listmap_serveNew,
							tv_ac_shopping_car_main_shipping_price,
							tv_ac_shopping_car_main_goods_total,
							tv_ac_shopping_car_main_total,
							tv_ac_shopping_car_main_totals, localLinearLayouts,
							ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
					ptrl_shoppingCar.setAdapter(adapter_server);
				} else {
					adapter_server = new ShopServerAdapter(
							ShoppingCarNewActivity.this, line_emptys,
							listmap_serveNew,
							tv_ac_shopping_car_main_shipping_price,
							tv_ac_shopping_car_main_goods_total,
							tv_ac_shopping_car_main_total,
							tv_ac_shopping_car_main_totals, localLinearLayouts,
							ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
					ptrl_shoppingCar.setAdapter(adapter_server);
				}
				Log.e("添加后赠品是多少***", JSON.toJSONString(mapgift));
				// initTopActive reads "shipping_price" and "base_subtotal" from this map in its
				// normal path and in its fallback path, so mapgift must include them.
				initTopActive(mapgift);
				// Re-installs the checkout logic. adapter_server was assigned just above, so this
				// copy omits the null check.
				tv_ac_shoppin_car_main_sumit
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (FreshConstants
										.hasLogined(ShoppingCarNewActivity.this)) {
									if (adapter_server.getListMap() != null
											&& adapter_server.getListMap()
													.size() != 0) {
										for (int i = 0; i < adapter_server
												.getListMap().size(); i++) {
											if ("2".equals(adapter_server
													.getListMap().get(i)
													.get("status").toString())) {
												Toast.makeText(
														ShoppingCarNewActivity.this,
														adapter_server
																.getListMap()
																.get(i)
																.get("name")
																.toString()
																+ "为禁用商品，请删除后购买",
														Toast.LENGTH_LONG)
														.show();
												return;
											}
											if (adapter_server.getListMap()
													.get(i).get("is_in_stock") != null) {
												String thestr = adapter_server
														.getListMap().get(i)
														.get("is_in_stock")
														.toString();
												String str_is_in_stock = "";
												if (thestr.equals("true")) {
													str_is_in_stock = "1";
												} else if (thestr
														.equals("false")) {
													str_is_in_stock = "0";
												} else if (thestr.equals("0")) {
													str_is_in_stock = "0";
												} else if (thestr.equals("1")) {
													str_is_in_stock = "1";
												} else {
													str_is_in_stock = "1";
												}
												if (!str_is_in_stock.equals("1")) {
													Toast.makeText(
															ShoppingCarNewActivity.this,
															adapter_server
																	.getListMap()
																	.get(i)
																	.get("name")
																	.toString()
																	+ "暂无库存，请删除后购买",
															Toast.LENGTH_LONG)
															.show();
													return;
												}
											}
										}
										Intent intent = new Intent(
												ShoppingCarNewActivity.this,
												CreateOrderActivity.class);
										intent.putExtra(
												"list",
												(Serializable) adapter_server
														.getListMap());
										intent.putExtra(
												"shipprice",
												tv_ac_shopping_car_main_shipping_price
														.getText().toString());
										intent.putExtra(
												"price",
												tv_ac_shopping_car_main_total
														.getText().toString());
										intent.putExtra(
												"prices",
												tv_ac_shopping_car_main_totals
														.getText().toString());
										intent.putExtra(
												"jifen",
												tv_ac_shopping_car_main_tip_for_points
														.getText().toString());
										intent.putExtra(
												"yhq",
												tv_ac_shopping_car_main_tip_for_coupon
														.getText().toString());
										intent.putExtra("jifenstr", jifenstr);
										startActivityForResult(intent, 266);
									}
								} else {
									Intent intent = new Intent(
											ShoppingCarNewActivity.this,
											LoginActivity.class);
									startActivity(intent);
								}
							}
						});
			}
		}
	};

	/**
	 * 用户登录的时候 更新优惠券，积分
	 */
	private BroadcastReceiver upsrc = new BroadcastReceiver() {
		// Handles "LOGINUPS": fills the footer from the "point" and "coup" values in the user
		// preferences. "point" must hold a number; the empty default makes parseFloat throw.
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			lay_shoppingCar.setVisibility(View.VISIBLE);
			SharedPreferences userShared = FreshConstants
					.getUserShared(ShoppingCarNewActivity.this);
			// Uses the same rule as getUserInfo: points / 1000, rounded down. For example, "1800"
			// gives 1.8, which floors to 1.
			float pointsCash = Float.parseFloat(userShared.getString("point", "")) / 1000;
			int wholeCash = Integer.parseInt(new DecimalFormat("0").format(Math
					.floor(pointsCash)));
			tv_ac_shopping_car_main_tip_for_points.setText("积分"
					+ userShared.getString("point", "") + ",可抵用现金"
					+ wholeCash + "元");
			tv_ac_shopping_car_main_tip_for_coupon.setText("优惠券"
					+ userShared.getString("coup", "") + "张");
			jifenstr = userShared.getString("point", "");
		}
	};
	/**
	 * Handles "updatelocal_shopping" with the same extras and updates as serveradd_br, but leaves
	 * lay_shoppingCar's visibility unchanged and re-attaches the footer.
	 */
	private BroadcastReceiver updatesp = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			List<Map<String, Object>> listmap_serveNew = (List<Map<String, Object>>) arg1
					.getSerializableExtra("list");
			// 获取赠品
			Map<String, Object> mapgift = (Map<String, Object>) arg1
					.getSerializableExtra("mapgift");
			if (listmap_serveNew.size() == 0) {
				line_emptys.setVisibility(View.VISIBLE);

			} else {
				line_emptys.setVisibility(View.GONE);
				tv_ac_shopping_car_main_shipping_price.setText("运费："
						+ arg1.getStringExtra("ship") + "元");
				tv_ac_shopping_car_main_totals.setText(com.draroto.utils.Utils
						.initNumber2(arg1.getStringExtra("tprices")));
				tv_ac_shopping_car_main_total.setText(com.draroto.utils.Utils
						.initNumber2(arg1.getStringExtra("tprices")));
				tv_ac_shopping_car_main_goods_total.setText("共"
						+ arg1.getStringExtra("count") + "件商品");
				tv_ac_shoppin_car_main_sumit.setText("去结算("
						+ arg1.getStringExtra("count") + ")");
				// 存到本地
				SharedPreferences shared = ShoppingCarNewActivity.this
						.getSharedPreferences("user", Context.MODE_PRIVATE);
				shared.edit().putString("count", String.valueOf(arg1.getStringExtra("count")))
						.commit();
				if (adapter_server != null) {
					adapter_server = new ShopServerAdapter(
							ShoppingCarNewActivity.this, line_emptys,
							listmap_serveNew,
							tv_ac_shopping_car_main_shipping_price,
							tv_ac_shopping_car_main_goods_total,
							tv_ac_shopping_car_main_total,
							tv_ac_shopping_car_main_totals, localLinearLayouts,
							ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
					ptrl_shoppingCar.setAdapter(adapter_server);
				} else {
					adapter_server = new ShopServerAdapter(
							ShoppingCarNewActivity.this, line_emptys,
							listmap_serveNew,
							tv_ac_shopping_car_main_shipping_price,
							tv_ac_shopping_car_main_goods_total,
							tv_ac_shopping_car_main_total,
							tv_ac_shopping_car_main_totals, localLinearLayouts,
							ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
					ptrl_shoppingCar.setAdapter(adapter_server);
				}
				// Removing and then adding the footer ensures it is attached exactly once, whether
				// or not the guest path removed it earlier.
				ptrl_shoppingCar.removeFooterView(footerView);
				ptrl_shoppingCar.addFooterView(footerView, null, false);
				initTopActive(mapgift);

				tv_ac_shoppin_car_main_sumit
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								if (FreshConstants
										.hasLogined(ShoppingCarNewActivity.this)) {
									if (adapter_server.getListMap() != null
											&& adapter_server.getListMap()
													.size() != 0) {
										for (int i = 0; i < adapter_server
												.getListMap().size(); i++) {
											if ("2".equals(adapter_server
													.getListMap().get(i)
													.get("status").toString())) {
												Toast.makeText(
														ShoppingCarNewActivity.this,
														adapter_server
																.getListMap()
																.get(i)
																.get("name")
																.toString()
																+ "为禁用商品，请删除后购买",
														Toast.LENGTH_LONG)
														.show();
												return;
											}
											if (adapter_server.getListMap()
													.get(i).get("is_in_stock") != null) {
												String thestr = adapter_server
														.getListMap().get(i)
														.get("is_in_stock")
														.toString();
												String str_is_in_stock = "";
												if (thestr.equals("true")) {
													str_is_in_stock = "1";
												} else if (thestr
														.equals("false")) {
													str_is_in_stock = "0";
												} else if (thestr.equals("0")) {
													str_is_in_stock = "0";
												} else if (thestr.equals("1")) {
													str_is_in_stock = "1";
												} else {
													str_is_in_stock = "1";
												}
												if (!str_is_in_stock.equals("1")) {
													Toast.makeText(
															ShoppingCarNewActivity.this,
															adapter_server
																	.getListMap()
																	.get(i)
																	.get("name")
																	.toString()
																	+ "暂无库存，请删除后购买",
															Toast.LENGTH_LONG)
															.show();
													return;
												}
											}
										}
										Intent intent = new Intent(
												ShoppingCarNewActivity.this,
												CreateOrderActivity.class);
										intent.putExtra(
												"list",
												(Serializable) adapter_server
														.getListMap());
										intent.putExtra(
												"shipprice",
												tv_ac_shopping_car_main_shipping_price
														.getText().toString());
										intent.putExtra(
												"price",
												tv_ac_shopping_car_main_total
														.getText().toString());
										intent.putExtra(
												"prices",
												tv_ac_shopping_car_main_totals
														.getText().toString());
										intent.putExtra(
												"jifen",
												tv_ac_shopping_car_main_tip_for_points
														.getText().toString());
										intent.putExtra(
												"yhq",
												tv_ac_shopping_car_main_tip_for_coupon
														.getText().toString());
										intent.putExtra("jifenstr", jifenstr);
										startActivityForResult(intent, 266);
									}
								} else {
									Intent intent = new Intent(
											ShoppingCarNewActivity.this,
											LoginActivity.class);
									startActivity(intent);
								}
							}
						});
			}
		}
	};

	/**
	 * 设置上下拉刷新监听器
	 */
	private void setPullListListener() {
		((PullToRefreshListView) ptrl_shoppingCar)
				.setOnUpdateTask(new RefreshableListView.OnUpdateTask() {
					@Override
					public void updateBackground() {
						Log.i(TAG, "setOnUpdateTask--->updateBackground");
						try {
							// The fixed one-second pause runs before the reload is posted, so
							// every refresh takes at least that long.
							Thread.sleep(1000l);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// 由于不能直接在线程（子线程）中更改Adapter，所以利用这个方法
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								// Only logged-in users are reloaded. For a guest, the pull
								// finishes after the delay and nothing is fetched.
								if (FreshConstants
										.hasLogined(ShoppingCarNewActivity.this)) {
									initData();
								}
							}
						});
					}

					@Override
					public void updateUI() {
						Log.i(TAG, "setOnUpdateTask--->updateUI");
					}

					@Override
					public void onUpdateStart() {
						Log.i(TAG, "setOnUpdateTask--->onUpdateStart");
					}
				});

		((PullToRefreshListView) ptrl_shoppingCar)
				.setOnPullUpUpdateTask(new RefreshableListView.OnPullUpUpdateTask() {
					@Override
					public void onUpdateStart() {
						Log.i(TAG, "setOnPullUpUpdateTask--->onUpdateStart");
					}

					@Override
					public void updateBackground() {
						Log.i(TAG,
								"setOnPullUpUpdateTask--->updateBackground");
						try {
							Thread.sleep(1500l);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void updateUI() {
						Log.i(TAG, "setOnPullUpUpdateTask--->updateUI");
					}
				});
	}

	// 头部信息
	List<Map<String, Object>> listmap_head;
	/**
	 * The local cart rows. queryAllLocal appends to this list, and the guest item-click listener
	 * reads it directly.
	 */
	List<Map<String, Object>> listmap_local;
	List<Map<String, Object>> listmap_other;
	List<Map<String, Object>> listmap_serve;
	/**
	 * The server cart adapter, null until the first server load. The checkout handlers and
	 * initTopActive's click listener read its list.
	 */
	ShopServerAdapter adapter_server;
	RelativeLayout progress_layout;
	private TextView tv_ac_shopping_car_main_total;
	ShopLocalAdapter localadapter;
	/**
	 * The one reusable header container; each header builder clears its children before adding new
	 * rows.
	 */
	LinearLayout localLinearLayouts;
	TextView tv_ac_shoppin_car_main_sumit;
	/**
	 * The points-and-coupon footer, added once for logged-in users and removed or re-added by the
	 * receivers.
	 */
	View footerView;
	private TextView tv_ac_shopping_car_main_totals;
	private TextView tv_ac_shopping_car_main_shipping_price;
	// 优惠券积分提示
	TextView tv_ac_shopping_car_main_tip_for_points;
	TextView tv_ac_shopping_car_main_tip_for_coupon;
	// 商品数量提示
	TextView tv_ac_shopping_car_main_goods_total;
	LinearLayout line_emptys;
	private RelativeLayout rel_back;
	private TextView tv_title;
	private LinearLayout lay_shoppingCar;
	private LinearLayout ll_coud;

	/**
	 * Every request in this class goes through here and is passed to RequestManager together with
	 * this activity.
	 */
	@Override
	protected void executeRequest(Request request) {
		RequestManager.addRequest(request, this);

	}

	/**
	 * Reacts to result code 256, whatever the request code, by reloading the server cart without
	 * the upload step.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 256:
			progress_layout.setVisibility(View.VISIBLE);
			SharedPreferences share = FreshConstants
					.getUserShared(ShoppingCarNewActivity.this);
			String userid = share.getString("userid", "");
			String token = share.getString("token", "");
			Map<String, String> params = new HashMap<String, String>();
			params.put("store", "1");
			params.put("quoteid", "");
			params.put("token", token);
			params.put("customerid", userid);
			String ad_url = "https://www.store.example/mobile/v1/index/uri/checkout.cart.getNewCartProductList";
			Log.e("url是多少…………", ad_url);
			Log.e("userid是多少…………", userid);
			StringRequest request = new StringRequest(ad_url, params,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							progress_layout.setVisibility(View.GONE);
							Log.e("listmap的执行此处456……", response);

							if (Utils.parseJsonStr(response)
									.get("result").toString()
									.equals("1")) {
								Map<String, Object> map = (Map<String, Object>) Utils
										.parseJsonStr(response).get("data");
								tv_ac_shoppin_car_main_sumit.setText("去结算("
										+ map.get("product_total").toString()
										+ ")");
								String str_quoteid = map.get("quoteid")
										.toString();
								// 更新quoteid
								SharedPreferences share = FreshConstants
										.getUserShared(ShoppingCarNewActivity.this);
								share.edit().putString("quoteid", str_quoteid)
										.commit();
								listmap_serve = (List<Map<String, Object>>) map
										.get("product_info");
								// 通过列表数据源进行计算出金钱的数量
								if (listmap_serve.size() == 0) {
									// 为空时
									line_emptys.setVisibility(View.VISIBLE);
									// An empty cart still sends "tohome", just as a non-empty one
									// does further down.
									Intent intentbr = new Intent("tohome");
									sendBroadcast(intentbr);
								} else {
									// 不为空时视图正常显示
									line_emptys.setVisibility(View.GONE);
									// 循环累加总价和数量
									float totalprice = 0;
									int totalcount = 0;
									for (int i = 0; i < listmap_serve.size(); i++) {
										// qty must come out of the parsed JSON as an Integer; any
										// other type makes this cast throw.
										int mycount = (Integer) listmap_serve
												.get(i).get("qty");
										float myprice = Float
												.parseFloat(listmap_serve
														.get(i)
														.get("special_price")
														.toString());
										// Sums qty times special_price. For example, 2 × 9.9 plus
										// 1 × 30 gives 49.8 for 3 items. The server's
										// base_subtotal goes to one label and this computed sum to
										// the other.
										totalprice += mycount * myprice;
										totalcount += mycount;
									}
									// 数量和总价添加
									tv_ac_shopping_car_main_totals
											.setText(map.get("base_subtotal")
													.toString());
									tv_ac_shopping_car_main_total
											.setText(com.draroto.utils.Utils
													.initNumber2(totalprice
															+ ""));
									tv_ac_shopping_car_main_goods_total
											.setText("共" + totalcount + "件商品");
									// 存到本地
									SharedPreferences shared = ShoppingCarNewActivity.this
											.getSharedPreferences("user",
													Context.MODE_PRIVATE);
									shared.edit()
											.putString("count", totalcount + "")
											.commit();

									// 这里通知主界面
									Intent intentbr = new Intent("tohome");
									sendBroadcast(intentbr);
									// An existing adapter is refreshed in place; otherwise a new
									// one is created together with its item-click listener.
									if (adapter_server != null) {
										adapter_server
												.onDateChange(listmap_serve);
									} else {
										adapter_server = new ShopServerAdapter(
												ShoppingCarNewActivity.this,
												line_emptys, listmap_serve,
												tv_ac_shopping_car_main_shipping_price,
												tv_ac_shopping_car_main_goods_total,
												tv_ac_shopping_car_main_total,
												tv_ac_shopping_car_main_totals,
												localLinearLayouts,
												ptrl_shoppingCar,
												tv_ac_shoppin_car_main_sumit);
										ptrl_shoppingCar
												.setAdapter(adapter_server);
										// 此处加监听
										ptrl_shoppingCar
												.setOnItemClickListener(new AdapterView.OnItemClickListener() {
													@Override
													public void onItemClick(
															AdapterView<?> parent,
															View view,
															int position,
															long id) {
														// Subtracts a single header row, regardless of how
														// many headers the list currently holds.
														int itemIndex = position - 1;
														String str_product_id = "";
														String sku = "";
														String str_categories = "";
														if (listmap_serve
																.get(itemIndex)
																.get("product_id") != null) {
															str_product_id = listmap_serve
																	.get(itemIndex)
																	.get("product_id")
																	.toString();
														}
														if (listmap_serve
																.get(itemIndex)
																.get("sku") != null) {
															sku = listmap_serve
																	.get(itemIndex)
																	.get("sku")
																	.toString();
														}
														if (listmap_serve
																.get(itemIndex)
																.get("categories") != null) {
															str_categories = listmap_serve
																	.get(itemIndex)
																	.get("categories")
																	.toString();
														}
														Intent intent = new Intent(
																ShoppingCarNewActivity.this,
																ProductDetailsActivity.class);
														intent.putExtra(
																"productid",
																str_product_id);
														intent.putExtra(
																"categoryid",
																str_categories);
														intent.putExtra("sku",
																sku);
														startActivity(intent);
													}
												});
									}

								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// The error path shows a toast and hides the progress layout; the list
							// keeps its previous contents.
							Toast.makeText(ShoppingCarNewActivity.this, "获取失败",
									Toast.LENGTH_LONG).show();
							progress_layout.setVisibility(View.GONE);
						}
					});
			executeRequest(request);
			break;

		default:
			break;
		}
	}

	private boolean runFlag = true;

	private void stopEffect() {
		runFlag = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// TCAgent.onPause here pairs with TCAgent.onResume in onResume.
		stopEffect();
		TCAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the same six receivers that onCreate registered.
		unregisterReceiver(br);
		unregisterReceiver(brupdate);
		unregisterReceiver(serveradd_br);
		unregisterReceiver(updatesp);
		unregisterReceiver(upsrc);
		unregisterReceiver(brlogout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.e("执行了onResume方法*****", "执行了onResume方法*****");
		TCAgent.onResume(ShoppingCarNewActivity.this);
		// Reloads only when the "spdata" flag is "1"; the default "0" skips the reload. Any
		// exception thrown by initData here is swallowed.
		try {
			SharedPreferences share = getSharedPreferences("spdata", Context.MODE_PRIVATE);
			if ("1".equals(share.getString("flag", "0"))) {
				initData();
			}
		} catch (Exception err) {

		}

	}

	private int index = 0;

	/**
	 * Holds the most recently opened gift popup, so that itemsOnClick dismisses the popup that is
	 * showing.
	 */
	private SelectShoppingPopupWindow menuWindowss;
	private ImageView iv_search;

	// 为弹出窗口实现监听类
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			menuWindowss.dismiss();
			v.getId();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves index so that onCreate can restore it.
		outState.putInt("currIndex", index);
	}

	/**
	 * Fetches the coupon count with customerId, mobile and the fixed client type "APP_ANDROID".
	 * The error listener is null, so failures leave the coupon text unchanged.
	 */
	private void getCouponeNum() {
		SharedPreferences userShared = FreshConstants
				.getUserShared(ShoppingCarNewActivity.this);
		String customerid = userShared.getString("userid", "");
		String mobile = userShared.getString("mobile", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerId", customerid);
		params.put("mobile", mobile);
		params.put("clientType", "APP_ANDROID");
		StringRequest request = new StringRequest(
				"https://wx.store.example/couponcode/count", params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (Utils.parseJsonStr(response).get("result")
						.toString().equals("1")) {
					String num = Utils.parseJsonStr(response).get("data")
							.toString();
					// "data" must be an integer string; for example, "3" gives "优惠券3张", and
					// anything else makes parseInt throw.
					int couponenum = Integer.parseInt(num);
					tv_ac_shopping_car_main_tip_for_coupon.setText("优惠券"
							+ couponenum + "张");
					System.out
							.println(couponenum + "++++++++++++++++++++++++++");
				}
			}
		}, null);
		executeRequest(request);
	}

	/**
	 * Rebuilds the header rows from a cart data map and binds the server item-click listener. Up
	 * to four sections are built: the shipping banner, the price-gap notices, the
	 * freegift_subtotal rules and the freegift_other rules. They then replace the children of
	 * localLinearLayouts in that order. If anything throws, only the shipping banner is rebuilt.
	 */
	public void initTopActive(Map<String, Object> map) {

		Log.e("加载头部活动*&*&*&*&*", JSON.toJSONString(map));
		
		try {
			// When freegift_info is absent, listmap_head, listmap_other and listmap_notice keep
			// their values from an earlier call, so old rules can reappear.
			if (map.get("freegift_info") != null) {
				Map<String, Object> maps = (Map<String, Object>) map
						.get("freegift_info");
				if (maps.containsKey("freegift_subtotal")) {
					listmap_head = (List<Map<String, Object>>) maps
							.get("freegift_subtotal");
				} else {
					listmap_head = new ArrayList<Map<String, Object>>();
				}

				if (maps.containsKey("freegift_other")) {
					listmap_other = (List<Map<String, Object>>) maps
							.get("freegift_other");
				} else {
					listmap_other = new ArrayList<Map<String, Object>>();
				}

				if (maps.containsKey("freeGiftNotice")) {
					listmap_notice = (List<Map<String, Object>>) maps
							.get("freeGiftNotice");

				} else {
					listmap_notice = new ArrayList<Map<String, Object>>();

				}
			}
			// 添加头部
			LinearLayout localLinearLayout = null;
			LinearLayout localLinearLayout_notice = null;
			LinearLayout localLinearLayout_mz = null;
			LinearLayout localLinearLayout_other = null;
			// A shipping_price other than "0" shows how much is still needed for free shipping,
			// with a "去凑单" link; "0" shows "此单已免邮" with the link hidden.
			if (!"0".equals(map.get("shipping_price").toString())) {

				localLinearLayout = new LinearLayout(ShoppingCarNewActivity.this);
				localLinearLayout.setBackgroundColor(Color.WHITE);
				localLinearLayout.setOrientation(LinearLayout.VERTICAL);

				View vv1 = getLayoutInflater().inflate(
						R.layout.shoppingcar_head, null);

				LinearLayout line_arrow = (LinearLayout) vv1
						.findViewById(R.id.line_arrow);
				line_arrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intentbr = new Intent("shoppingcartohome");
						sendBroadcast(intentbr);
						Intent intent = new Intent(
								ShoppingCarNewActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					}
				});

				// The gap is 150 minus base_subtotal. For example, a subtotal of "120.5" gives
				// 29.5, which is shown through Utils.initNumber2.
				String strxj = getNum(map.get("base_subtotal").toString(),
						"150");

				TextView tv_active_content = (TextView) vv1
						.findViewById(R.id.tv_active_content);
				TextView tv_jxgw = (TextView) vv1.findViewById(R.id.tv_jxgw);
				ImageView iv_it_mz = (ImageView) vv1
						.findViewById(R.id.iv_it_mz);
				iv_it_mz.setImageResource(R.drawable.baoyou);
				tv_jxgw.setText("去凑单");
				tv_active_content
						.setText(Html.fromHtml("全场满150元包邮，还差<font color='red'>"
								+ strxj + "</font>" + "元"));
				localLinearLayout.addView(vv1);

			} else {

				localLinearLayout = new LinearLayout(ShoppingCarNewActivity.this);
				localLinearLayout.setBackgroundColor(Color.WHITE);
				localLinearLayout.setOrientation(LinearLayout.VERTICAL);
				View vv = getLayoutInflater().inflate(
						R.layout.shoppingcar_head, null);
				LinearLayout layout = (LinearLayout) vv
						.findViewById(R.id.line_arrow);

				TextView tv_active_content = (TextView) vv
						.findViewById(R.id.tv_active_content);
				TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);
				ImageView iv_it_mz = (ImageView) vv.findViewById(R.id.iv_it_mz);
				iv_it_mz.setImageResource(R.drawable.baoyou);
				tv_jxgw.setText("去购物");
				tv_jxgw.setVisibility(View.GONE);
				tv_active_content.setText("此单已免邮");
				localLinearLayout.addView(vv);

			}

			if (listmap_notice != null && listmap_notice.size() > 0) {
				localLinearLayout_notice = new LinearLayout(ShoppingCarNewActivity.this);
				localLinearLayout_notice.setBackgroundColor(Color.WHITE);
				localLinearLayout_notice
						.setOrientation(LinearLayout.VERTICAL);

				for (int i = 0; i < listmap_notice.size(); i++) {
					View vv = getLayoutInflater().inflate(
							R.layout.shoppingcar_head, null);
					LinearLayout line_arrow = (LinearLayout) vv
							.findViewById(R.id.line_arrow);
					// Each notice needs "price" and "name"; a missing one throws and sends the
					// whole method to the fallback that shows only the shipping banner.
					final String moneytotals = listmap_notice.get(i)
							.get("price").toString();
					final String mzname = listmap_notice.get(i).get("name")
							.toString();

					line_arrow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intentbr = new Intent("shoppingcartohome");
							sendBroadcast(intentbr);
							Intent intent = new Intent(
									ShoppingCarNewActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}
					});
					TextView tv_active_content = (TextView) vv
							.findViewById(R.id.tv_active_content);
					TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);

					tv_jxgw.setText("继续选购");
					tv_active_content
							.setText(Html.fromHtml(mzname + ",还差"
									+ "<font color='red'>" + moneytotals
									+ "</font>" + "元"));
					localLinearLayout_notice
							.addView(vv);
				}
			}

			if (listmap_head != null && listmap_head.size() > 0) {
				localLinearLayout_mz = new LinearLayout(ShoppingCarNewActivity.this);
				localLinearLayout_mz.setBackgroundColor(Color.WHITE);
				localLinearLayout_mz.setOrientation(LinearLayout.VERTICAL);

				for (int i = 0; i < listmap_head.size(); i++) {
					View vv = getLayoutInflater().inflate(
							R.layout.shoppingcar_head, null);
					LinearLayout line_arrow = (LinearLayout) vv
							.findViewById(R.id.line_arrow);
					// productInfo, total_gift_number and gift_number are captured per rule and
					// handed to SelectShoppingPopupWindow when that row is tapped.
					final List<Map<String, Object>> listmap_zp = (List<Map<String, Object>>) listmap_head
							.get(i).get("productInfo");

					final String totals = listmap_head.get(i)
							.get("total_gift_number").toString();
					final String subs = listmap_head.get(i).get("gift_number")
							.toString();

					line_arrow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// 实例化SelectShoppingPopupWindow
							menuWindowss = new SelectShoppingPopupWindow(
									ShoppingCarNewActivity.this, listmap_zp,
									itemsOnClick, totals, subs);
							// 显示窗口
							menuWindowss.showAtLocation(
									(View) findViewById(R.id.ptrl_shoppingCar),
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
									0, 0);
							menuWindowss.update();

						}
					});
					TextView tv_active_content = (TextView) vv
							.findViewById(R.id.tv_active_content);
					tv_active_content.setText(listmap_head.get(i)
							.get("rule_name").toString());
					localLinearLayout_mz
							.addView(vv);
				}

			}

			if (listmap_other != null && listmap_other.size() > 0) {

				localLinearLayout_other = new LinearLayout(ShoppingCarNewActivity.this);
				localLinearLayout_other
						.setBackgroundColor(Color.WHITE);
				localLinearLayout_other
						.setOrientation(LinearLayout.VERTICAL);
				for (int i = 0; i < listmap_other.size(); i++) {
					View vv = getLayoutInflater().inflate(
							R.layout.shoppingcar_head, null);
					LinearLayout line_arrow = (LinearLayout) vv
							.findViewById(R.id.line_arrow);
					// Same popup behaviour as the freegift_subtotal rows, driven by the
					// freegift_other list.
					final List<Map<String, Object>> listmap_zp = (List<Map<String, Object>>) listmap_other
							.get(i).get("productInfo");

					final String totals = listmap_other.get(i)
							.get("total_gift_number").toString();
					final String subs = listmap_other.get(i)
							.get("gift_number").toString();

					line_arrow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// 实例化SelectShoppingPopupWindow
							menuWindowss = new SelectShoppingPopupWindow(
									ShoppingCarNewActivity.this, listmap_zp,
									itemsOnClick, totals, subs);
							// 显示窗口
							menuWindowss.showAtLocation(
									(View) findViewById(R.id.ptrl_shoppingCar),
									Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
									0, 0);

							menuWindowss.update();

						}
					});

					TextView tv_active_content = (TextView) vv
							.findViewById(R.id.tv_active_content);
					tv_active_content.setText(listmap_other.get(i)
							.get("rule_name").toString());
					localLinearLayout_other
							.addView(vv);
				}
			}

			// The container is emptied before refilling, so repeated calls replace its rows
			// instead of stacking them.
			localLinearLayouts.removeAllViews();
			if (localLinearLayout != null)
				localLinearLayouts.addView(localLinearLayout);
			if (localLinearLayout_notice != null)
				localLinearLayouts.addView(localLinearLayout_notice);
			if (localLinearLayout_mz != null)
				localLinearLayouts.addView(localLinearLayout_mz);
			if (localLinearLayout_other != null)
				localLinearLayouts.addView(localLinearLayout_other);
			// The container is added only while the list has at most one header, so later calls
			// reuse the already attached container.
			if (ptrl_shoppingCar.getHeaderViewsCount() <= 1)
				ptrl_shoppingCar.addHeaderView(localLinearLayouts, null, false);

		} catch (Exception err) {
			LinearLayout localLinearLayout = null;
			if (!"0".equals(map.get("shipping_price").toString())) {
				localLinearLayout = new LinearLayout(ShoppingCarNewActivity.this);
				localLinearLayout.setBackgroundColor(Color.WHITE);
				localLinearLayout.setOrientation(LinearLayout.VERTICAL);
				View vv = getLayoutInflater().inflate(
						R.layout.shoppingcar_head, null);

				LinearLayout line_arrow = (LinearLayout) vv
						.findViewById(R.id.line_arrow);
				line_arrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intentbr = new Intent("shoppingcartohome");
						sendBroadcast(intentbr);
						Intent intent = new Intent(
								ShoppingCarNewActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					}
				});

				String strxj = getNum(map.get("base_subtotal").toString(),
						"150");

				TextView tv_active_content = (TextView) vv
						.findViewById(R.id.tv_active_content);
				TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);
				ImageView iv_it_mz = (ImageView) vv
						.findViewById(R.id.iv_it_mz);
				iv_it_mz.setImageResource(R.drawable.baoyou);
				tv_jxgw.setText("去凑单");
				tv_active_content
						.setText(Html.fromHtml("全场满150元包邮，还差<font color='red'>"
								+ strxj + "</font>" + "元"));
				localLinearLayout.addView(vv);
			} else {

				localLinearLayout = new LinearLayout(ShoppingCarNewActivity.this);
				localLinearLayout.setBackgroundColor(Color.WHITE);
				localLinearLayout.setOrientation(LinearLayout.VERTICAL);
				View vv = getLayoutInflater().inflate(
						R.layout.shoppingcar_head, null);
				LinearLayout layout = (LinearLayout) vv
						.findViewById(R.id.line_arrow);
				TextView tv_active_content = (TextView) vv
						.findViewById(R.id.tv_active_content);
				TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);
				ImageView iv_it_mz = (ImageView) vv.findViewById(R.id.iv_it_mz);
				iv_it_mz.setImageResource(R.drawable.baoyou);
				tv_jxgw.setText("去购物");
				tv_jxgw.setVisibility(View.GONE);
				tv_active_content.setText("此单已免邮");
				localLinearLayout.addView(vv);
			}
			localLinearLayouts.removeAllViews();
			if (localLinearLayout != null)
				localLinearLayouts.addView(localLinearLayout);
			if (ptrl_shoppingCar.getHeaderViewsCount() <= 1)
				ptrl_shoppingCar.addHeaderView(localLinearLayouts, null, false);
		}
		// 此处加监听
		ptrl_shoppingCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int itemIndex = 0;
				if (ptrl_shoppingCar.getHeaderViewsCount() > 1) {
					itemIndex = position - 2;
					Log.e("容器容量是多少1*****",
							localLinearLayouts.getChildCount() + "");
					Log.e("listview头部多少1*****",
							ptrl_shoppingCar.getHeaderViewsCount() + "");
				} else {
					itemIndex = position - 1;
					Log.e("容器容量是多少2*****",
							localLinearLayouts.getChildCount() + "");
					Log.e("listview头部多少2*****",
							ptrl_shoppingCar.getHeaderViewsCount() + "");
				}
				String str_product_id = "";
				String sku = "";
				String str_categories = "";
				if (adapter_server.getListMap().get(itemIndex)
						.get("product_id") != null) {
					str_product_id = adapter_server.getListMap()
							.get(itemIndex).get("product_id").toString();
				}
				if (adapter_server.getListMap().get(itemIndex).get("sku") != null) {
					sku = adapter_server.getListMap().get(itemIndex).get("sku")
							.toString();
				}
				if (adapter_server.getListMap().get(itemIndex)
						.get("categories") != null) {
					str_categories = adapter_server.getListMap()
							.get(itemIndex).get("categories").toString();
				}
				Intent intent = new Intent(ShoppingCarNewActivity.this,
						ProductDetailsActivity.class);
				intent.putExtra("productid", str_product_id);
				intent.putExtra("categoryid", str_categories);
				intent.putExtra("sku", sku);
				startActivity(intent);
			}
		});
	}

	List<Map<String, Object>> listmap_notice;

	/**
	 * Builds the guest header from the local rows and binds the guest item-click listener. Every
	 * row's count and price must parse as numbers.
	 */
	public void initTopUnLoginActive(List<Map<String, Object>> listmap) {
		// 计算总价
		float totalprice = 0;
		for (int i = 0; i < listmap.size(); i++) {
			float mycount = Float.parseFloat(listmap.get(i).get("count")
					.toString());
			float myprice = Float.parseFloat(listmap.get(i).get("price")
					.toString());
			totalprice += mycount * myprice;
		}
		try {
			LinearLayout localLinearLayout = null;
			// Below 150, a banner shows the shortfall. At 150 or more, the container ends up empty
			// but is still attached.
			if (totalprice < 150) {
				localLinearLayout = new LinearLayout(ShoppingCarNewActivity.this);
				localLinearLayout.setBackgroundColor(Color.WHITE);
				localLinearLayout.setOrientation(LinearLayout.VERTICAL);
				View vv = getLayoutInflater().inflate(
						R.layout.shoppingcar_head, null);

				LinearLayout line_arrow = (LinearLayout) vv
						.findViewById(R.id.line_arrow);
				line_arrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						Intent intentbr = new Intent("shoppingcartohome");
						sendBroadcast(intentbr);
						Intent intent = new Intent(
								ShoppingCarNewActivity.this,
								MainActivity.class);
						startActivity(intent);
						finish();
					}
				});

				TextView tv_active_content = (TextView) vv
						.findViewById(R.id.tv_active_content);
				TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);
				ImageView iv_it_mz = (ImageView) vv
						.findViewById(R.id.iv_it_mz);
				iv_it_mz.setImageResource(R.drawable.baoyou);
				tv_jxgw.setText("去购物");
				tv_active_content
						.setText(Html.fromHtml("全场满150元包邮，还差<font color='red'>"
								+ (150 - totalprice) + "</font>" + "元"));
				localLinearLayout.addView(vv);
			}
			localLinearLayouts.removeAllViews();
			if (localLinearLayout != null) {
				localLinearLayouts.addView(localLinearLayout);
			}

			// Adds the shared container only while the list has at most one header, so repeated
			// calls reuse it.
			if (ptrl_shoppingCar.getHeaderViewsCount() <= 1)
				ptrl_shoppingCar.addHeaderView(localLinearLayouts, null, false);
		} catch (Exception err) {
			localLinearLayouts.removeAllViews();
			if (ptrl_shoppingCar.getHeaderViewsCount() <= 1)
				ptrl_shoppingCar.addHeaderView(localLinearLayouts, null, false);
		}
		// 此处加监听
		ptrl_shoppingCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int itemIndex = 0;
				// Uses the same header offset rule as initTopActive, but reads the listmap_local
				// field rather than the method's parameter.
				if (ptrl_shoppingCar.getHeaderViewsCount() > 1) {
					itemIndex = position - 2;
					Log.e("容器容量是多少1*****",
							localLinearLayouts.getChildCount() + "");
					Log.e("listview头部多少1*****",
							ptrl_shoppingCar.getHeaderViewsCount() + "");
				} else {
					itemIndex = position - 1;
					Log.e("容器容量是多少2*****",
							localLinearLayouts.getChildCount() + "");
					Log.e("listview头部多少2*****",
							ptrl_shoppingCar.getHeaderViewsCount() + "");
				}
				String str_product_id = "";
				String sku = "";
				String str_categories = "";
				if (listmap_local.get(itemIndex).get("product_id") != null) {
					str_product_id = listmap_local.get(itemIndex)
							.get("product_id").toString();
				}
				if (listmap_local.get(itemIndex).get("sku") != null) {
					sku = listmap_local.get(itemIndex).get("sku").toString();
				}
				if (listmap_local.get(itemIndex).get("categotyid") != null) {
					str_categories = listmap_local.get(itemIndex)
							.get("categotyid").toString();
				}
                 System.out.println("购物车："+str_categories+"  "+sku+"  "+str_categories);
				Intent intent = new Intent(ShoppingCarNewActivity.this,
						ProductDetailsActivity.class);
				intent.putExtra("productid", str_product_id);
				intent.putExtra("categoryid", str_categories);
				intent.putExtra("sku", sku);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 减法
	 */
	public String getNum(String money1, String money2) {
		String str = "0";
		try {
			float value1 = Float.parseFloat(money1);
			float value2 = Float.parseFloat(money2);
			str = Utils.initNumber2(value2 - value1 + "");
		} catch (Exception err) {

		}
		return str;
	}

}

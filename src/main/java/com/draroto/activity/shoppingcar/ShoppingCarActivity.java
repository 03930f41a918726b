/*
 * Shows the shopping cart in one ListView in two modes: a local mode that reads rows from the
 * SQLite table fresh_shoppingcar when the user is logged out, and a server mode that loads the
 * cart over HTTP when logged in. initData picks the mode. If the user is logged in and local rows
 * exist, it uploads them to the server, renders the merged reply and then deletes the local rows.
 * Broadcast receivers rebuild the adapter, the totals labels and the promotion header container
 * when other screens change the cart or the login state. Checkout reads the server adapter's rows,
 * blocks disabled or out-of-stock items, and passes the label texts to CreateOrderActivity.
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
 * Cart screen that also acts as the receiver target for six broadcast actions. All of its UI state
 * lives in the fields below and is rewritten by whichever receiver or network callback ran last.
 */
public class ShoppingCarActivity extends Activity implements Serializable {

	/**
	 * Declared as a plain ListView, but setPullListListener casts it to PullToRefreshListView, so
	 * the layout must inflate that subclass or the cast throws.
	 */
	private ListView ptrl_shoppingCar;
	private RelativeLayout rel_back;
	/**
	 * Empty-state panel. Every path shows it when the row list has size 0. It is also handed to
	 * both adapters, which can toggle it themselves.
	 */
	LinearLayout line_emptys;
	/** 底部布局 */
	View footerView;
	private TextView tv_title;
	/**
	 * Checkout button. Its label is always "去结算(count)", and its click listener is replaced by
	 * initView, initData and the server receivers, so the last one set wins.
	 */
	TextView tv_ac_shoppin_car_main_sumit;
	/**
	 * Shows the "共N件商品" item count. It is written by queryAllLocal, by the server callbacks and by
	 * both adapters.
	 */
	TextView tv_ac_shopping_car_main_goods_total;
	/**
	 * Receives the server base_subtotal or tprices. It is sent to CreateOrderActivity as the
	 * "prices" extra.
	 */
	private TextView tv_ac_shopping_car_main_totals;
	/**
	 * Grand total label. The local path fills it from summed price×count. The server paths fill it
	 * from base_subtotal, or from the summed special_price×qty after a result-code refresh. It is
	 * sent as the "price" extra.
	 */
	private TextView tv_ac_shopping_car_main_total;
	/** 运费 */
	private TextView tv_ac_shopping_car_main_shipping_price;
	/** 优惠券 */
	TextView tv_ac_shopping_car_main_tip_for_coupon;
	/** 积分 */
	TextView tv_ac_shopping_car_main_tip_for_points;
	/**
	 * Loading overlay. It is shown while requests run, and on a failed cart fetch it turns into a
	 * tap-to-retry panel.
	 */
	RelativeLayout progress_layout;
	/**
	 * Header container built in code and shared by initTopActive and initTopUnLoginActive. Both
	 * clear and refill it, then add it to the list only while the list has at most one header, so
	 * it is attached once and updated in place.
	 */
	LinearLayout localLinearLayouts;
	/**
	 * Adapter for logged-out rows from the local table. It is rebuilt by br and by the logged-out
	 * branch of initData.
	 */
	ShopLocalAdapter localadapter;
	/**
	 * Adapter for server rows. Every checkout listener reads adapter_server.getListMap(), so
	 * checkout only proceeds after one of the server paths has created it.
	 */
	ShopServerAdapter adapter_server;
	/**
	 * Wrapper shown in server mode and hidden in local mode. It is toggled by the receivers and by
	 * initData.
	 */
	private LinearLayout lay_shoppingCar;
	private ImageView iv_search;
	private LinearLayout ll_coud;
	private String TAG = "ShoppingCarActivity";
	private TextView tv_it_shoppingcar_xiyou;
	/**
	 * Local cart rows. queryAllLocal appends to this field and returns it, so callers assign a
	 * fresh list first to avoid listing rows twice.
	 */
	List<Map<String, Object>> listmap_local;
	/**
	 * Gift rules taken from freegift_info.freegift_subtotal. Each rule becomes a clickable header
	 * row that opens a gift selection popup.
	 */
	List<Map<String, Object>> listmap_head;
	/**
	 * Gift rules from freegift_other. They are rendered the same way as listmap_head.
	 */
	List<Map<String, Object>> listmap_other;
	/**
	 * Notices from freeGiftNotice. Each shows a name and a remaining amount in red.
	 */
	List<Map<String, Object>> listmap_notice;
	/**
	 * Server rows from the last getNewCartProductList reply. Item click listeners created in the
	 * same callback index into it.
	 */
	List<Map<String, Object>> listmap_serve;
	/**
	 * Popup created on each gift-row click. itemsOnClick dismisses whichever popup was created
	 * last.
	 */
	private SelectShoppingPopupWindow menuWindowss;
	private Animation anim_in;
	private Animation anim_out;
	private Handler mHandler;

	/**
	 * Raw current point count as a string. It is set by getUserInfo or the LOGINUPS receiver and
	 * forwarded to CreateOrderActivity as "jifenstr".
	 */
	String jifenstr = "";
	/**
	 * Sent as the addressid parameter when the server cart is fetched in initData.
	 */
	String address_id="";

	/**
	 * Registers the six receivers, then binds the views before loading data, because initData
	 * writes into the views that initView finds. Finally it restores index from saved state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseApplication.getInstance().addActivity(this);
		setContentView(R.layout.ac_shopping_car_main);
		// Receivers registered without a handler run on the main thread, so none can fire before
		// onCreate returns and initView has bound the views. Each one is unregistered in
		// onDestroy.
		registerReceiver(br, new IntentFilter("local_shoppingcar"));
		registerReceiver(brupdate, new IntentFilter("local_shoppingcarupdate"));
		registerReceiver(serveradd_br, new IntentFilter("add_server_shoppingcar"));
		registerReceiver(updatesp, new IntentFilter("updatelocal_shopping"));
		registerReceiver(upsrc, new IntentFilter("LOGINUPS"));
		registerReceiver(brlogout, new IntentFilter("logout"));
		initView();
		// Chooses local or server mode from the login state and starts any network requests.
		initData();
		// index is the only value carried across recreation. It is written back in
		// onSaveInstanceState under the same key.
		if(savedInstanceState != null){
			index = savedInstanceState.getInt("currIndex");
			Log.d("tag", "The savedInstanceState.getInt value is"+index);
		}
	}

	/**
	 * Action "local_shoppingcar": reloads the local table into a new ShopLocalAdapter and hides
	 * the server-only wrapper and the footer.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			Log.e("zk执行这一块******","zk执行这一块******");
			lay_shoppingCar.setVisibility(View.GONE);
			// Resets the list before queryAllLocal, which appends to this field, so each reload
			// starts from zero rows.
			listmap_local = new ArrayList<Map<String, Object>>();
			listmap_local = queryAllLocal();
			if(listmap_local.size()==0){
				line_emptys.setVisibility(View.VISIBLE);
			}else{
				line_emptys.setVisibility(View.GONE);
				
				localadapter = new ShopLocalAdapter(ShoppingCarActivity.this,
						listmap_local, line_emptys, tv_ac_shopping_car_main_shipping_price,
						tv_ac_shopping_car_main_goods_total, tv_ac_shopping_car_main_total,
						localLinearLayouts, ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
				ptrl_shoppingCar.setAdapter(localadapter);
				// Local mode shows no points or coupon footer. In server mode, updatesp adds it
				// back.
				ptrl_shoppingCar.removeFooterView(footerView);
				
				// Rebuilds the free-shipping banner from the local price×count total.
				initTopUnLoginActive(listmap_local);
			}
		}
	};
	/**
	 * Action "logout": empties the local row list and shows the empty-state panel. It does not
	 * touch the database.
	 */
	private BroadcastReceiver brlogout = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			lay_shoppingCar.setVisibility(View.GONE);
			listmap_local = new ArrayList<Map<String, Object>>();
			if(listmap_local.size()==0){
				line_emptys.setVisibility(View.VISIBLE);
			}else{
				line_emptys.setVisibility(View.GONE);
				
				localadapter = new ShopLocalAdapter(ShoppingCarActivity.this,
						listmap_local, line_emptys, tv_ac_shopping_car_main_shipping_price,
						tv_ac_shopping_car_main_goods_total, tv_ac_shopping_car_main_total,
						localLinearLayouts, ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
				ptrl_shoppingCar.setAdapter(localadapter);
			}
		}
	};
	/**
	 * Action "local_shoppingcarupdate": reloads local rows. If an adapter exists it receives the
	 * new list through onDateChange; the item click listener is attached only when the adapter is
	 * first created here.
	 */
	private BroadcastReceiver brupdate = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			lay_shoppingCar.setVisibility(View.GONE);
			listmap_local = new ArrayList<Map<String, Object>>();
			listmap_local = queryAllLocal();
			if(listmap_local.size()==0){
				line_emptys.setVisibility(View.VISIBLE);
			}else{
				line_emptys.setVisibility(View.GONE);
				// Reusing the adapter keeps its scroll position and views. A new adapter is built
				// only on the first update.
				if(localadapter!=null){
					localadapter.onDateChange(listmap_local);
				}else{
				
				localadapter = new ShopLocalAdapter(ShoppingCarActivity.this,
						listmap_local, line_emptys, tv_ac_shopping_car_main_shipping_price,
						tv_ac_shopping_car_main_goods_total, tv_ac_shopping_car_main_total,
						localLinearLayouts, ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
				ptrl_shoppingCar.setAdapter(localadapter);
				
				
				
				ptrl_shoppingCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    //Shoppping item 点击监听
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {

						// Subtracts one header from the clicked position. For example, position 1
						// opens local row 0.
						int i=arg2-1;
						String str_product_id = "";
						String sku="";
						String str_categories = "";
						// Missing fields become empty strings in the intent, so
						// ProductDetailsActivity always receives all three extras.
						if (listmap_local.get(i).get("product_id") != null) {
							str_product_id = listmap_local.get(i).get("product_id").toString();
						}

						if (listmap_local.get(i).get("sku") != null) {
							sku = listmap_local.get(i).get("sku").toString();
						}
						if (listmap_local.get(i).get("categotyid") != null) {
							str_categories = listmap_local.get(i).get("categotyid").toString();
						}
						Intent intent = new Intent(ShoppingCarActivity.this,ProductDetailsActivity.class);
						intent.putExtra("productid", str_product_id);
						intent.putExtra("categoryid", str_categories);
						intent.putExtra("sku", sku);
						startActivity(intent);	
					}
				});
				
				
				
				}
			}
		}
	};
	/**
	 * Action "add_server_shoppingcar": shows a server cart sent in the intent extras. The extras
	 * are "list" (rows), "mapgift" (promotion map), "ship", "tprices" and "count". The cached
	 * count is stored, the adapter is rebuilt and the checkout listener is replaced.
	 */
	private BroadcastReceiver serveradd_br = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			lay_shoppingCar.setVisibility(View.VISIBLE);
			// The sender must put a Serializable list under "list". If the extra is missing, the
			// size check below throws.
			List<Map<String, Object>> listmap_serveNew = (List<Map<String, Object>>) arg1
					.getSerializableExtra("list");
			Map<String, Object> mapgift = (Map<String, Object>) arg1
					.getSerializableExtra("mapgift");
			
			if (listmap_serveNew.size() == 0) {
				line_emptys.setVisibility(View.VISIBLE);
			} else {

				line_emptys.setVisibility(View.GONE);

				// Labels are built directly from the extras. For example, ship "15" shows "运费：15元"
				// and count "3" shows "共3件商品".
				tv_ac_shopping_car_main_shipping_price.setText("运费："
						+ arg1.getStringExtra("ship") + "元");
				tv_ac_shopping_car_main_totals.setText(Utils.initNumber2(arg1
						.getStringExtra("tprices")));
				tv_ac_shopping_car_main_total.setText(Utils.initNumber2(arg1
						.getStringExtra("tprices")));
				tv_ac_shopping_car_main_goods_total.setText("共"
						+ arg1.getStringExtra("count") + "件商品");
				tv_ac_shoppin_car_main_sumit.setText("去结算("
						+ arg1.getStringExtra("count") + ")");
				// The count is cached in the "user" preferences file, where other screens can read
				// the cart size.
				SharedPreferences shared = getSharedPreferences("user",MODE_PRIVATE);
				shared.edit().putString("count",arg1.getStringExtra("count")+"").commit();
				// Both branches build a fresh ShopServerAdapter, so this receiver always replaces
				// the adapter instead of calling onDateChange.
				if (adapter_server != null) {
					adapter_server = new ShopServerAdapter(ShoppingCarActivity.this,
							line_emptys, listmap_serveNew,
							tv_ac_shopping_car_main_shipping_price,
							tv_ac_shopping_car_main_goods_total,
							tv_ac_shopping_car_main_total,
							tv_ac_shopping_car_main_totals, 
							localLinearLayouts,
							ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
					ptrl_shoppingCar.setAdapter(adapter_server);
				} else {
					adapter_server = new ShopServerAdapter(ShoppingCarActivity.this,
							line_emptys, listmap_serveNew, 
							tv_ac_shopping_car_main_shipping_price,
							tv_ac_shopping_car_main_goods_total,
							tv_ac_shopping_car_main_total, 
							tv_ac_shopping_car_main_totals,
							localLinearLayouts, ptrl_shoppingCar,
							tv_ac_shoppin_car_main_sumit);
					ptrl_shoppingCar.setAdapter(adapter_server);
				}
				Log.e("添加后赠品是多少***",JSON.toJSONString(mapgift));
				// initTopActive reads shipping_price and base_subtotal from mapgift, so the
				// sender's gift map must carry those keys for the shipping banner.
				initTopActive(mapgift);//添加促销活动
				
				/**结算*/
				tv_ac_shoppin_car_main_sumit.setOnClickListener(new View.OnClickListener() {
					// Checkout: if logged in and rows exist, it validates every row before opening
					// CreateOrderActivity. If logged out, it opens LoginActivity instead.
					@Override
					public void onClick(View arg0) {
						// 判断是否登录
						if (FreshConstants.hasLogined(ShoppingCarActivity.this)) {
							if (adapter_server.getListMap() != null
									&& adapter_server.getListMap().size() != 0) {
								
								for (int i=0;i<adapter_server.getListMap().size();i++) {
									// Each row must have a status. Status "2" stops checkout with
									// a toast naming the product, so the user has to remove it
									// first.
									if("2".equals(adapter_server.getListMap().get(i).get("status").toString())){
										Toast.makeText(ShoppingCarActivity.this, adapter_server.getListMap().get(i).get("name").toString()+"为禁用商品，请删除后购买",Toast.LENGTH_LONG).show();
										return;
									}
									
									if(adapter_server.getListMap().get(i).get("is_in_stock")!=null){
										String str_is_in_stock="";
										// Normalises the stock flag: "true" or "1" means in stock,
										// "false" or "0" means out of stock, and any other value
										// counts as in stock. Rows without the key are never
										// blocked.
										String thestr=adapter_server.getListMap().get(i).get("is_in_stock").toString();
										if(thestr.equals("true")){
											str_is_in_stock = "1";
										}else if(thestr.equals("false")){
											str_is_in_stock = "0";
										}else if(thestr.equals("0")){
											str_is_in_stock = "0";
										}else if(thestr.equals("1")){
											str_is_in_stock = "1";
										}else{
											str_is_in_stock = "1";
										}
										if(!str_is_in_stock.equals("1")){
											Toast.makeText(ShoppingCarActivity.this, adapter_server.getListMap().get(i).get("name").toString()+"暂无库存，请删除后购买",Toast.LENGTH_LONG).show();
											return;
										}
									}
									
								}
								// Passes the rows and the current label texts, not recomputed
								// numbers, so CreateOrderActivity sees exactly what the cart
								// displays.
								Intent intent = new Intent(ShoppingCarActivity.this,CreateOrderActivity.class);
								intent.putExtra("list",(Serializable) adapter_server.getListMap());
								intent.putExtra("shipprice", tv_ac_shopping_car_main_shipping_price.getText().toString());
								intent.putExtra("price", tv_ac_shopping_car_main_total.getText().toString());
								intent.putExtra("prices", tv_ac_shopping_car_main_totals.getText().toString());
								intent.putExtra("jifen", tv_ac_shopping_car_main_tip_for_points.getText().toString());
								intent.putExtra("yhq", tv_ac_shopping_car_main_tip_for_coupon.getText().toString());
								intent.putExtra("jifenstr", jifenstr);
								// onActivityResult switches on the result code, not on 266, so
								// only a 256 result from the order screen triggers a reload.
								startActivityForResult(intent, 266);
							}
						} else { // 未登录
							Intent intent = new Intent(ShoppingCarActivity.this,LoginActivity.class);
							startActivity(intent);
						}
					}
				});

			}

		}

	};
	
	/**
	 * Action "LOGINUPS": shows the server wrapper and fills the points and coupon labels from the
	 * cached "point" and "coup" preferences.
	 */
	private BroadcastReceiver upsrc = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			lay_shoppingCar.setVisibility(View.VISIBLE);
			SharedPreferences userShared = FreshConstants.getUserShared(ShoppingCarActivity.this);
			String point = userShared.getString("point", "");
			String coup = userShared.getString("coup", "");
			// "point" must be a numeric string, or parseFloat throws. Worked example: 2500 points
			// gives 2.5, floor gives 2.0, and the "0" pattern formats it as "2", so the label
			// shows 可抵用现金2元.
			float pointsCash = Float.parseFloat(point) / 1000;
			DecimalFormat format = new DecimalFormat("0");
			int wholeCash = Integer.parseInt(format.format(Math.floor(pointsCash)));
			tv_ac_shopping_car_main_tip_for_points.setText("积分" + point	+ ",可抵用现金" + wholeCash + "元");
			// Keeps the raw point string for the checkout intent, not the converted cash figure.
			jifenstr = point;
			tv_ac_shopping_car_main_tip_for_coupon.setText("优惠券"+coup+"张");
		}
	};
	
	/**
	 * Action "updatelocal_shopping": same flow as serveradd_br, but it leaves the wrapper
	 * visibility unchanged and re-attaches the points and coupon footer.
	 */
	private BroadcastReceiver updatesp = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			List<Map<String, Object>> listmap_serveNew = (List<Map<String, Object>>) arg1.getSerializableExtra("list");
			Map<String, Object> mapgift = (Map<String, Object>) arg1.getSerializableExtra("mapgift");
			if (listmap_serveNew.size() == 0) {
				line_emptys.setVisibility(View.VISIBLE);
			} else {

				line_emptys.setVisibility(View.GONE);

				tv_ac_shopping_car_main_shipping_price.setText("运费："+ arg1.getStringExtra("ship") + "元");
				tv_ac_shopping_car_main_totals.setText(Utils.initNumber2(arg1.getStringExtra("tprices")));
				tv_ac_shopping_car_main_total.setText(Utils.initNumber2(arg1.getStringExtra("tprices")));
				tv_ac_shopping_car_main_goods_total.setText("共"+ arg1.getStringExtra("count") + "件商品");
				tv_ac_shoppin_car_main_sumit.setText("去结算("+ arg1.getStringExtra("count") + ")");
				SharedPreferences shared = getSharedPreferences("user",MODE_PRIVATE);
				shared.edit().putString("count",arg1.getStringExtra("count")+"").commit();
				if (adapter_server != null) {
					adapter_server = new ShopServerAdapter(ShoppingCarActivity.this,
							line_emptys, listmap_serveNew,
							tv_ac_shopping_car_main_shipping_price,
							tv_ac_shopping_car_main_goods_total,
							tv_ac_shopping_car_main_total,
							tv_ac_shopping_car_main_totals, 
							localLinearLayouts,
							ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
					ptrl_shoppingCar.setAdapter(adapter_server);
				} else {
					adapter_server = new ShopServerAdapter(ShoppingCarActivity.this,
							line_emptys, listmap_serveNew, 
							tv_ac_shopping_car_main_shipping_price,
							tv_ac_shopping_car_main_goods_total,
							tv_ac_shopping_car_main_total, 
							tv_ac_shopping_car_main_totals,
							localLinearLayouts, ptrl_shoppingCar,
							tv_ac_shoppin_car_main_sumit);
					ptrl_shoppingCar.setAdapter(adapter_server);
				}
				// Removing the footer before adding it keeps exactly one copy attached. The third
				// argument false makes the footer rows unselectable.
				ptrl_shoppingCar.removeFooterView(footerView);
				ptrl_shoppingCar.addFooterView(footerView,null,false);
				initTopActive(mapgift);//添加促销活动
				
				/**结算*/
				tv_ac_shoppin_car_main_sumit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// 判断是否登录
						if (FreshConstants.hasLogined(ShoppingCarActivity.this)) {
							if (adapter_server.getListMap() != null
									&& adapter_server.getListMap().size() != 0) {
								
								
								for (int i=0;i<adapter_server.getListMap().size();i++) {
									if("2".equals(adapter_server.getListMap().get(i).get("status").toString())){
										Toast.makeText(ShoppingCarActivity.this, adapter_server.getListMap().get(i).get("name").toString()+"为禁用商品，请删除后购买",Toast.LENGTH_LONG).show();
										return;
									}
									
									if(adapter_server.getListMap().get(i).get("is_in_stock")!=null){
										String str_is_in_stock="";
										String thestr=adapter_server.getListMap().get(i).get("is_in_stock").toString();
										if(thestr.equals("true")){
											str_is_in_stock = "1";
										}else if(thestr.equals("false")){
											str_is_in_stock = "0";
										}else if(thestr.equals("0")){
											str_is_in_stock = "0";
										}else if(thestr.equals("1")){
											str_is_in_stock = "1";
										}else{
											str_is_in_stock = "1";
										}
										if(!str_is_in_stock.equals("1")){
											Toast.makeText(ShoppingCarActivity.this, adapter_server.getListMap().get(i).get("name").toString()+"暂无库存，请删除后购买",Toast.LENGTH_LONG).show();
											return;
										}
									}
									
								}
								
								Intent intent = new Intent(ShoppingCarActivity.this,CreateOrderActivity.class);
								intent.putExtra("list",(Serializable) adapter_server.getListMap());
								intent.putExtra("shipprice", tv_ac_shopping_car_main_shipping_price.getText().toString());
								intent.putExtra("price", tv_ac_shopping_car_main_total.getText().toString());
								intent.putExtra("prices", tv_ac_shopping_car_main_totals.getText().toString());
								intent.putExtra("jifen", tv_ac_shopping_car_main_tip_for_points.getText().toString());
								intent.putExtra("yhq", tv_ac_shopping_car_main_tip_for_coupon.getText().toString());
								intent.putExtra("jifenstr", jifenstr);
								startActivityForResult(intent, 266);
								
								
							}
						} else { // 未登录
							Intent intent = new Intent(ShoppingCarActivity.this,LoginActivity.class);
							startActivity(intent);
						}
					}
				});

			}

		}

	};

	/**
	 * Loads the cart. Logged-in users get profile and coupon requests plus either a merge upload
	 * of local rows or a plain server fetch. Logged-out users get rows from the local table. At
	 * the end it installs the checkout listener, which guards against a missing server adapter.
	 */
	public void initData() {
		SharedPreferences shares = getSharedPreferences("spdatas",MODE_PRIVATE);
		// Clears spdatas, which resets the "flag" that onResume checks, so a reload requested
		// through that flag runs once.
		shares.edit().clear().commit();
		// 判断是否登录
		if (FreshConstants.hasLogined(ShoppingCarActivity.this) ) { // 已经登录，进行联网获取
			lay_shoppingCar.setVisibility(View.VISIBLE);
			progress_layout.setVisibility(View.VISIBLE);

			// The profile and coupon requests run in parallel with the cart request. Each writes
			// only to its own footer label.
			getUserInfo();

			getCouponeNum();
			Cursor cursor = getAllPersonInfo();
			// On a freshly opened cursor, moveToNext succeeds only when the local table has at
			// least one row. That decides merge versus plain fetch.
			if (cursor.moveToNext()) { // 本地有数据，合并
				// 查询本地数据库
				listmap_local = new ArrayList<Map<String, Object>>();
				// The list is reset before the append-style query so the upload never contains
				// duplicates.
				listmap_local = queryAllLocal();
				List<Map<String, Object>> listmap = new ArrayList<Map<String, Object>>();
				// Builds the productsdata array from local rows. For example, a row with
				// product_id "12" and count "3" becomes
				// {"product_id":"12","bundle_id":"","qty":"3"}.
				for (int j = 0; j < listmap_local.size(); j++) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("product_id", listmap_local.get(j).get("product_id").toString());
					map.put("bundle_id", "");
					map.put("qty", listmap_local.get(j).get("count").toString());
					listmap.add(map);
				}

				Log.e("listmap的长度是多少12380", listmap.size()+"");
				String strjson = JSON.toJSONString(listmap);
				Log.e("strjson是多少（（（（（（）））））））",strjson);
				SharedPreferences share = FreshConstants.getUserShared(ShoppingCarActivity.this);
				String userid = share.getString("userid", "");
				String token = share.getString("token", "");
				// Sends an empty quoteid, and the reply carries the quote id that is saved below.
				// The same data also goes in serialized form under cartProductAdd.
				Map<String, String> params = new HashMap<String, String>();
				params.put("store", "1");
				params.put("quoteid", "");
				params.put("token", token);
				params.put("customerid", userid);
				params.put("productsdata", strjson);
				
				Map<String,Object> map_obj = new HashMap<String, Object>();
				map_obj.put("customerid", userid);
				map_obj.put("store ", "1");
				map_obj.put("token ", token);
				map_obj.put("productsdata ", strjson);
				// Utils.map2json turns map_obj into one JSON string carried under the
				// cartProductAdd parameter alongside the flat fields.
				String str_mapobj = Utils.map2json(map_obj);
				params.put("cartProductAdd",str_mapobj);//未登录添加购物车

				Log.e("log1","log1");
				String ad_url = "https://www.shop.example/mobile/v1/index/uri/checkout.cart.cartProductAdd";
				executeRequest(new StringRequest(
						ad_url,
						params, new Response.Listener<String>() {
							@Override
							public void onResponse(String arg0) {
								progress_layout.setVisibility(View.GONE);
								Log.e("listmap的……",arg0);
								// result "1" means success. Any other result leaves the screen
								// unchanged, and the local rows are kept for the next attempt.
								if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
								Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
								// The quote id from the merge reply is stored in the user
								// preferences for later cart calls.
								String   quoteidstr = map.get("quoteid").toString();
								tv_ac_shoppin_car_main_sumit.setText("去结算("+ map.get("product_total").toString() + ")");
								tv_ac_shopping_car_main_shipping_price.setText("运费:"+map.get("shipping_price") + "元");

								SharedPreferences share = FreshConstants.getUserShared(ShoppingCarActivity.this);
								share.edit().putString("quoteid",quoteidstr).commit();
								// product_info holds the merged server rows. It is final so the
								// item click listener below can index into it.
								final List<Map<String, Object>> listmap_serves = (List<Map<String, Object>>) map.get("product_info");
								if (listmap_serves.size() == 0) {
									line_emptys.setVisibility(View.VISIBLE);
								} else {
									line_emptys.setVisibility(View.GONE);
									tv_ac_shopping_car_main_totals.setText(map.get("base_subtotal").toString());
									tv_ac_shopping_car_main_total.setText(map.get("base_subtotal").toString());
									tv_ac_shopping_car_main_goods_total.setText("共"+ map.get("product_total").toString()	+ "件商品");
									SharedPreferences shared = getSharedPreferences("user",MODE_PRIVATE);
									shared.edit().putString("count",map.get("product_total")+"").commit();
									//添加购物车刷新一下首页的购物车商品总数量
									Intent intentnum = new Intent("shoppingcarnum");
									// Tells other screens to refresh their cart count after the
									// "count" preference has been updated.
									ShoppingCarActivity.this.sendBroadcast(intentnum);
									if (adapter_server != null) {
										adapter_server.onDateChange(listmap_serves);
									} else {
										adapter_server = new ShopServerAdapter(ShoppingCarActivity.this,
												line_emptys, listmap_serves,
												tv_ac_shopping_car_main_shipping_price,
												tv_ac_shopping_car_main_goods_total,
												tv_ac_shopping_car_main_total,
												tv_ac_shopping_car_main_totals,
												localLinearLayouts,
												ptrl_shoppingCar,
												tv_ac_shoppin_car_main_sumit);
										// Builds a simple header of freegift_subtotal rule names.
										// Any parse failure is swallowed, so the adapter is still
										// installed without the header.
										try{
		                  //添加活动===============
											if(map.get("freegift_info")!=null){
												Map<String,Object> maps = (Map<String, Object>) map.get("freegift_info");
												listmap_head = (List<Map<String, Object>>)maps.get("freegift_subtotal");
											}
		                  if(listmap_head!=null&&listmap_head.size()>0){
		                    LinearLayout localLinearLayout = new LinearLayout(ShoppingCarActivity.this);
												localLinearLayout.setBackgroundColor(Color.WHITE);
												localLinearLayout.setOrientation(LinearLayout.VERTICAL);

												for(int i=0;i<listmap_head.size();i++){
													View vv = getLayoutInflater().inflate(R.layout.shoppingcar_head,null);
													TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
													tv_active_content.setText(listmap_head.get(i).get("rule_name").toString());
													localLinearLayout.addView(vv);
												}
												// The header is added before setAdapter in this
												// branch. Older Android versions reject
												// addHeaderView after an adapter is set.
												ptrl_shoppingCar.addHeaderView(localLinearLayout,null,false);
											}  
										}
										catch(Exception e){
											
										}
										ptrl_shoppingCar.setAdapter(adapter_server);
		
		
										ptrl_shoppingCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				                    //Shoppping item 点击监听
											@Override
											public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
		
													// Subtracts the real header count, so the row index
													// stays right whether or not the gift header was
													// added. For example, with two headers, position 2
													// maps to row 0.
													int i=arg2-ptrl_shoppingCar.getHeaderViewsCount();
													String str_product_id = "";
													String sku="";
													String str_categories = "";
													if (listmap_serves.get(i).get("product_id") != null) {
														str_product_id = listmap_serves.get(i).get("product_id").toString();
													}
		
													if (listmap_serves.get(i).get("sku") != null) {
														sku = listmap_serves.get(i).get("sku").toString();
													}
													if (listmap_serves.get(i).get("categories") != null) {
														str_categories = listmap_serves.get(i).get("categories").toString();
													}
													Intent intent = new Intent(ShoppingCarActivity.this,ProductDetailsActivity.class);
													intent.putExtra("productid", str_product_id);
													intent.putExtra("categoryid", str_categories);
													intent.putExtra("sku", sku);
													startActivity(intent);	
												}
											});
										
									}
									// Deletes the local table only after a successful merge that
									// returned rows. The next initData then takes the plain-fetch
									// branch instead of uploading the same items again.
									String sql = "DELETE FROM fresh_shoppingcar;";
									DBManager.getDBconnection(ShoppingCarActivity.this).execSQL(sql);
								}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError arg0) {
								// On a failed merge the local rows stay in the table, so reopening
								// the screen retries the upload.
								progress_layout.setVisibility(View.GONE);
								Toast.makeText(ShoppingCarActivity.this,"更新失败", Toast.LENGTH_LONG).show();
							}
						}));
				} else { // 本地没有数据，拿服务器数据

					// Plain fetch of the server cart when no local rows exist.
					SharedPreferences share = FreshConstants.getUserShared(ShoppingCarActivity.this);
					String userid = share.getString("userid", "");
					String token = share.getString("token", "");
					Map<String, String> params = new HashMap<String, String>();
					params.put("store", "1");
					params.put("quoteid", "");
					params.put("token", token);
					params.put("customerid", userid);
					params.put("addressid", address_id);

					String ad_url = "https://www.shop.example/mobile/v1/index/uri/checkout.cart.getNewCartProductList";
					Log.e("url是多少…………", ad_url);
					Log.e("userid是多少…………", userid);
					executeRequest(new StringRequest(
							ad_url,
							params, new Response.Listener<String>() {
								@Override
								public void onResponse(String arg0) {
									progress_layout.setVisibility(View.GONE);
									Log.e("listmap的……",arg0);
									if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
									final Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
									tv_ac_shoppin_car_main_sumit.setText("去结算("+ map.get("product_total").toString() + ")");
									String str_quoteid="";
									// A missing quoteid is tolerated. The stored quote id is then
									// written as empty.
									try{
									 str_quoteid = map.get("quoteid").toString();	
									}
									catch(Exception e){}
									

									tv_ac_shoppin_car_main_sumit.setText("去结算("+ map.get("product_total").toString() + ")");
									tv_ac_shopping_car_main_shipping_price.setText("运费:"+map.get("shipping_price") + "元");

									SharedPreferences share = FreshConstants.getUserShared(ShoppingCarActivity.this);
									share.edit().putString("quoteid",str_quoteid).commit();
									// Kept in the listmap_serve field so later code sees the
									// latest server rows.
									listmap_serve = (List<Map<String, Object>>) map.get("product_info");
									// An empty server cart caches count 0 and broadcasts
									// "shoppingcarnum", so other screens show an empty cart.
									if (listmap_serve.size() == 0) {
										line_emptys.setVisibility(View.VISIBLE);
										SharedPreferences shared = getSharedPreferences("user",MODE_PRIVATE);
										//添加购物车刷新一下首页的购物车商品总数量
										       Log.e("购物车数量是多少*****", map.get("product_total") + "");
										       shared.edit().putString("count", 0+ "").commit();
										       Intent intentnum = new Intent("shoppingcarnum");
										       ShoppingCarActivity.this.sendBroadcast(intentnum);
									} else {
										line_emptys.setVisibility(View.GONE);
										tv_ac_shopping_car_main_totals.setText(map.get("base_subtotal").toString());
										tv_ac_shopping_car_main_total.setText(map.get("base_subtotal").toString());
										tv_ac_shopping_car_main_goods_total.setText("共"+ map.get("product_total") + "件商品");
										//添加购物车刷新一下首页的购物车商品总数量
										SharedPreferences shared = getSharedPreferences("user",MODE_PRIVATE);
										       Log.e("购物车数量是多少*****", map.get("product_total") + "");
										       shared.edit().putString("count", map.get("product_total") + "").commit();
										       Intent intentnum = new Intent("shoppingcarnum");
										       ShoppingCarActivity.this.sendBroadcast(intentnum);

										// Always builds a new adapter here. It is the one checkout
										// and the header-aware click listener in initTopActive
										// read from.
										adapter_server = new ShopServerAdapter(ShoppingCarActivity.this,
												line_emptys, listmap_serve,
												tv_ac_shopping_car_main_shipping_price,
												tv_ac_shopping_car_main_goods_total,
												tv_ac_shopping_car_main_total,
												tv_ac_shopping_car_main_totals,
												localLinearLayouts,
												ptrl_shoppingCar,
												tv_ac_shoppin_car_main_sumit);
										ptrl_shoppingCar.setAdapter(adapter_server);

										// Passes the whole data map, which holds freegift_info,
										// shipping_price and base_subtotal, to build the promotion
										// header.
										initTopActive(map);
											}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError arg0) {
								// On network failure the overlay stays visible with the spinner
								// hidden. Tapping it shows the spinner again and reruns initData.
								progress_layout.setVisibility(View.VISIBLE);
								final TextView tv_description = (TextView)progress_layout.findViewById(R.id.tv_description);
								final ProgressBar pg1 = (ProgressBar) progress_layout.findViewById(R.id.pg1);
								pg1.setVisibility(View.GONE);
								tv_description.setText("很抱歉，服务器异常,点我刷新...");
								progress_layout.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View arg0) {
										pg1.setVisibility(View.VISIBLE);
										tv_description.setText("正在拼命加载中...");
										initData();
									}
								});
							}
						}));
				}
		} else { // 未登录
			// Logged-out mode hides the server wrapper and progress, then shows local rows only.
			lay_shoppingCar.setVisibility(View.GONE);
			progress_layout.setVisibility(View.GONE);
			listmap_local = new ArrayList<Map<String, Object>>();
			// Reset-then-query, because queryAllLocal appends to this field. It also writes the
			// totals labels and the cached count.
			listmap_local = queryAllLocal();
			if(listmap_local.size()==0){
				line_emptys.setVisibility(View.VISIBLE);
				// Returns early, so on an empty local cart the checkout listener below is not
				// reinstalled and the one set in initView stays.
				return;
			}else{
				line_emptys.setVisibility(View.GONE);
				
				Cursor cursor = getAllPersonInfo();
				cursor.moveToNext();
				if(listmap_local!=null){
					localadapter = new ShopLocalAdapter(ShoppingCarActivity.this,
							listmap_local, line_emptys, tv_ac_shopping_car_main_shipping_price,
							tv_ac_shopping_car_main_goods_total, tv_ac_shopping_car_main_total,
							localLinearLayouts, ptrl_shoppingCar, tv_ac_shoppin_car_main_sumit);
					ptrl_shoppingCar.setAdapter(localadapter);
				
				// Builds the free-shipping banner and the local item click listener.
				initTopUnLoginActive(listmap_local);
				}
			}
		}

		// Final checkout listener for this load. Unlike the receivers' versions, it also checks
		// that adapter_server exists, so tapping before the server reply does nothing.
		tv_ac_shoppin_car_main_sumit
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// 判断是否登录
						if (FreshConstants.hasLogined(ShoppingCarActivity.this)) {

							if (adapter_server != null
									&& adapter_server.getListMap() != null
									&& adapter_server.getListMap().size() != 0) {
								
								for (int i=0;i<adapter_server.getListMap().size();i++) {
									if("2".equals(adapter_server.getListMap().get(i).get("status").toString())){
										Toast.makeText(ShoppingCarActivity.this, adapter_server.getListMap().get(i).get("name").toString()+"为禁用商品，请删除后购买",Toast.LENGTH_LONG).show();
										return;
									}
									
									if(adapter_server.getListMap().get(i).get("is_in_stock")!=null){
										String str_is_in_stock="";
										String thestr=adapter_server.getListMap().get(i).get("is_in_stock").toString();
										if(thestr.equals("true")){
											str_is_in_stock = "1";
										}else if(thestr.equals("false")){
											str_is_in_stock = "0";
										}else if(thestr.equals("0")){
											str_is_in_stock = "0";
										}else if(thestr.equals("1")){
											str_is_in_stock = "1";
										}else{
											str_is_in_stock = "1";
										}
										if(!str_is_in_stock.equals("1")){
											Toast.makeText(ShoppingCarActivity.this, adapter_server.getListMap().get(i).get("name").toString()+"暂无库存，请删除后购买",Toast.LENGTH_LONG).show();
											return;
										}
									}
									
								}
								
								// The extras match the other checkout paths, so
								// CreateOrderActivity receives the same keys whichever listener is
								// active.
								Intent intent = new Intent(
										ShoppingCarActivity.this,
										CreateOrderActivity.class);
								intent.putExtra("list",
									(Serializable) adapter_server
											.getListMap());
								intent.putExtra("shipprice",
										tv_ac_shopping_car_main_shipping_price
												.getText()
												.toString());
								intent.putExtra(
										"price",
										tv_ac_shopping_car_main_total
												.getText()
												.toString());
								intent.putExtra(
										"prices",
										tv_ac_shopping_car_main_totals
												.getText()
												.toString());
								intent.putExtra(
										"jifen",
										tv_ac_shopping_car_main_tip_for_points
												.getText()
												.toString());
								intent.putExtra(
										"yhq",
										tv_ac_shopping_car_main_tip_for_coupon
												.getText()
												.toString());
								intent.putExtra("jifenstr", jifenstr);

								// The request code is sent, but the result handler ignores it and
								// switches on the result code.
								startActivityForResult(intent, 266);

							}
						} else { // 未登录
							Intent intent = new Intent(ShoppingCarActivity.this,LoginActivity.class);
							startActivity(intent);
						}
					}
				});
	}

	/** 获取用户信息 */
	private void getUserInfo() {
		// Fetches the customer profile. current_point fills the points label and jifenstr. An
		// "invalid customer token." error opens the re-login dialog.
		progress_layout.setVisibility(View.VISIBLE);
		SharedPreferences userShared = FreshConstants
				.getUserShared(ShoppingCarActivity.this);
		final String customerid = userShared.getString("userid", "");
		final String token = userShared.getString("token", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", customerid);
		params.put("token", token);
		String ad_url = "https://www.shop.example/mobile/v1/index/uri/customer.account.getCustomerInfo";
		executeRequest(new StringRequest(ad_url, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						Log.e("customerid个人信息是多少………………", customerid);
						Log.e("arg0个人信息是多少………………", arg0);
						// The JSON string is parsed once per field access. A reply without a
						// "result" key throws inside the listener.
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							final Map<String, Object> pointmap = (Map<String, Object>) Utils
									.parseJsonStr(arg0).get("data");
							// Defaults to "0", so a reply without current_point shows 积分0 and 0
							// cash.
							String strpoint = "0";
							if (pointmap.get("balance") != null) {
								Utils.initNumber2(pointmap
										.get("balance").toString());
							}
							if (pointmap.get("current_point") != null) {
								strpoint = pointmap.get("current_point")
										.toString();
							}
							if (pointmap.get("coupon_count") != null) {
								pointmap.get("coupon_count")
										.toString();
							}
							// Converts points to whole cash. For example, 1999 points gives 1.999,
							// floor gives 1, and the label shows 可抵用现金1元.
							float pointsCash = Float.parseFloat(strpoint) / 1000;
							DecimalFormat format = new DecimalFormat("0");
							int wholeCash = Integer
									.parseInt(format.format(Math.floor(pointsCash)));

							tv_ac_shopping_car_main_tip_for_points.setText("积分"
									+ strpoint + ",可抵用现金" + wholeCash + "元");
							jifenstr = strpoint;
						} else if (Utils.parseJsonStr(arg0).get("result")
								.toString().equals("0")) {
							// result "0" together with the exact errmsg "invalid customer token."
							// is the only case that forces re-login. Other errors are ignored.
							Map<String, Object> pointmap = (Map<String, Object>) Utils
									.parseJsonStr(arg0).get("data");
							if (pointmap.containsKey("errmsg")
									&& pointmap.get("errmsg").equals(
											"invalid customer token.")) {
								operateDialog(
										ShoppingCarActivity.this,
										getResources().getString(
												R.string.token_unused));
							}
						}
					}

				}, new Response.ErrorListener() {
					// Network errors are ignored. The points label keeps its previous text.
					@Override
					public void onErrorResponse(VolleyError arg0) {
					}
				}));
	}

	/**
	 * Only logs. The cart is not reloaded on restart; reloads come from onResume's flag or from
	 * broadcasts.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e("执行了onRestart************", "执行了onRestart************");
	}

	/** 弹框模具 */
	public void operateDialog(final Activity context, String message) {
		// Modal dialog with a single button. That button wipes the local cart table and all user
		// preferences, then opens LoginActivity, so the user must log in again.
		final Dialog dialog = new Dialog(context, R.style.flashbuyDialog);
		View view = context.getLayoutInflater().inflate(
				R.layout.test_listview_flashbuy_dialog, null);
		TextView Msg = (TextView) view.findViewById(R.id.txt_msg);
		Msg.setText(message);
		view.findViewById(R.id.btn_neg).setOnClickListener(
				new android.view.View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						// The local cart is deleted together with the session, so rows from the
						// old session are not merged into the next login.
						String sql = "DELETE FROM fresh_shoppingcar;";
						DBManager.getDBconnection(context).execSQL(sql);
						FreshConstants.getUserShared(context).edit().clear().commit();
						Intent intent = new Intent(context, LoginActivity.class);
						context.startActivity(intent);
					}
				});
		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Binds views and builds the shared header container and footer. The footer is attached before
	 * any adapter is set, which initData relies on.
	 */
	public void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
     // The banner view is hidden below KitKat.
     if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
    	 viewbanner.setVisibility(View.GONE);
     }
		
		
		listmap_head = new ArrayList<Map<String, Object>>();
		ll_coud = (LinearLayout) findViewById(R.id.ll_coud);
		listmap_local = new ArrayList<Map<String, Object>>();
		lay_shoppingCar = (LinearLayout) findViewById(R.id.lay_shoppingCar);
		line_emptys = (LinearLayout) findViewById(R.id.line_emptys);
		// The header container is created in code, not inflated. Both header builders fill and
		// re-attach this single instance.
		localLinearLayouts = new LinearLayout(ShoppingCarActivity.this);
		localLinearLayouts.setBackgroundColor(Color.WHITE);
		localLinearLayouts.setOrientation(LinearLayout.VERTICAL);
		tv_ac_shopping_car_main_totals = (TextView) findViewById(R.id.tv_ac_shopping_car_main_totals);
		tv_ac_shopping_car_main_shipping_price = (TextView) findViewById(R.id.tv_ac_shopping_car_main_shipping_price);
		progress_layout = (RelativeLayout) findViewById(R.id.progress_layout);

		tv_ac_shoppin_car_main_sumit = (TextView) findViewById(R.id.tv_ac_shoppin_car_main_sumit);
		tv_ac_shopping_car_main_goods_total = (TextView) findViewById(R.id.tv_ac_shopping_car_main_goods_total);
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		// The back control is hidden, but it still finishes the activity if shown.
		rel_back.setVisibility(View.GONE);
		rel_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ShoppingCarActivity.this.finish();
			}
		});

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("购物车");
		tv_ac_shopping_car_main_total = (TextView) findViewById(R.id.tv_ac_shopping_car_main_total);
		ptrl_shoppingCar = (ListView) findViewById(R.id.ptrl_shoppingCar);
		// The points and coupon labels live inside this footer. They are looked up even when the
		// footer is not attached, so receivers can always write to them.
		footerView = getLayoutInflater().inflate(
				R.layout.ac_shopping_car_main_footer, null);
		
		
		// Logged-in users get the footer as a non-selectable item. Logged-out users get an empty
		// placeholder View instead.
		if(FreshConstants.hasLogined(ShoppingCarActivity.this)){
			ptrl_shoppingCar.addFooterView(footerView,null, false);
		    }else{
			    View vv = new View(ShoppingCarActivity.this);
			    ptrl_shoppingCar.addFooterView(vv);
		    }
		// Installs the pull-down handler that calls initData. Its cast requires the
		// PullToRefreshListView subclass.
		setPullListListener();

		tv_ac_shopping_car_main_tip_for_points = (TextView) footerView
				.findViewById(R.id.tv_ac_shopping_car_main_tip_for_points);
		tv_ac_shopping_car_main_tip_for_coupon = (TextView) footerView
				.findViewById(R.id.tv_ac_shopping_car_main_tip_for_coupon);
		iv_search = (ImageView) findViewById(R.id.iv_search);
		iv_search.setVisibility(View.VISIBLE);
		iv_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent findIntent = new Intent(ShoppingCarActivity.this,
						SearchActivity.class);
				startActivity(findIntent);
			}
		});

		// Initial checkout listener. initData and the server receivers replace it later with
		// equivalent ones.
		tv_ac_shoppin_car_main_sumit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 判断是否登录
				if (FreshConstants.hasLogined(ShoppingCarActivity.this)) {
					if (adapter_server != null
							&& adapter_server.getListMap() != null
							&& adapter_server.getListMap().size() != 0) {
						
						for (int i=0;i<adapter_server.getListMap().size();i++) {
							if("2".equals(adapter_server.getListMap().get(i).get("status").toString())){
								Toast.makeText(ShoppingCarActivity.this, adapter_server.getListMap().get(i).get("name").toString()+"为禁用商品，请删除后购买",Toast.LENGTH_LONG).show();
								return;
							}
							
							if(adapter_server.getListMap().get(i).get("is_in_stock")!=null){
								String str_is_in_stock="";
								String thestr=adapter_server.getListMap().get(i).get("is_in_stock").toString();
								if(thestr.equals("true")){
									str_is_in_stock = "1";
								}else if(thestr.equals("false")){
									str_is_in_stock = "0";
								}else if(thestr.equals("0")){
									str_is_in_stock = "0";
								}else if(thestr.equals("1")){
									str_is_in_stock = "1";
								}else{
									str_is_in_stock = "1";
								}
								if(!str_is_in_stock.equals("1")){
									Toast.makeText(ShoppingCarActivity.this, adapter_server.getListMap().get(i).get("name").toString()+"暂无库存，请删除后购买",Toast.LENGTH_LONG).show();
									return;
								}
							}
							
							
								
						}
						Intent intent = new Intent(ShoppingCarActivity.this,CreateOrderActivity.class);
						intent.putExtra("list",(Serializable) adapter_server.getListMap());
						intent.putExtra("shipprice", tv_ac_shopping_car_main_shipping_price.getText().toString());
						intent.putExtra("price", tv_ac_shopping_car_main_total.getText().toString());
						intent.putExtra("prices", tv_ac_shopping_car_main_totals.getText().toString());
						intent.putExtra("jifen", tv_ac_shopping_car_main_tip_for_points.getText().toString());
						intent.putExtra("yhq", tv_ac_shopping_car_main_tip_for_coupon.getText().toString());
						intent.putExtra("jifenstr", jifenstr);
						startActivityForResult(intent, 266);
						
					}
				} else { // 未登录
					Intent intent = new Intent(ShoppingCarActivity.this,LoginActivity.class);
					startActivity(intent);
				}
			}
		});
		// The empty-state "go shopping" link shows a toast, broadcasts "shoppingcartohome", then
		// starts MainActivity.
		ll_coud.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ShoppingCarActivity.this, "把美味带回家", Toast.LENGTH_LONG).show();
				Intent intentbr = new Intent("shoppingcartohome");
		        sendBroadcast(intentbr);
				
				Intent intentth = new Intent(ShoppingCarActivity.this,MainActivity.class);
				startActivity(intentth);
			}
		});
	}

	/**
	 * Opens a cursor over all columns of every local cart row. The caller owns the cursor and is
	 * responsible for closing it.
	 */
	public Cursor getAllPersonInfo() {
		android.database.sqlite.SQLiteDatabase db = DBManager
				.getDBconnection(ShoppingCarActivity.this);
		Cursor cursor = db
				.query("fresh_shoppingcar", new String[] { "product_id",
						"categotyid", "sku", "picurl", "name", "stock",
						"price", "count" }, null, null, null, null, null);
		return cursor;
	}

	/**
	 * Reads every local row into maps appended to listmap_local, sums price×count, and writes the
	 * shipping, total, item-count and checkout labels. It caches the count in the "user"
	 * preferences and returns the field itself.
	 */
	public List<Map<String, Object>> queryAllLocal() {
		Cursor cursor = getAllPersonInfo();

		float totalprice = 0;
		int totalcount = 0;
		if (cursor.moveToFirst()) {
			{
				// Iterates by getCount and advances with moveToNext, after moveToFirst has
				// positioned the cursor on row 0.
				for (int index = 0; index < cursor.getCount(); index++) {
					Map<String, Object> map = new HashMap<String, Object>();
					String product_id = cursor.getString(cursor.getColumnIndex("product_id"));
					String categotyid = cursor.getString(cursor.getColumnIndex("categotyid"));
					String sku = cursor.getString(cursor.getColumnIndex("sku"));
					String picurl = cursor.getString(cursor.getColumnIndex("picurl"));
					String name = cursor.getString(cursor.getColumnIndex("name"));
					String stock = cursor.getString(cursor.getColumnIndex("stock"));
					String price = cursor.getString(cursor.getColumnIndex("price"));
					String count = cursor.getString(cursor.getColumnIndex("count"));
					
					map.put("product_id", product_id);//产品id
					map.put("categotyid", categotyid);
					map.put("sku", sku);
					map.put("picurl", picurl);
					map.put("name", name);//产品名称
					map.put("stock", stock);//库存
					map.put("price", price);//产品价格
					map.put("count", count);//购买数量
					listmap_local.add(map);

					// count and price must be numeric strings, or parseFloat throws and the screen
					// load fails.
					float mycount = Float.parseFloat(count);
					float myprice = Float.parseFloat(price);

					totalprice += (mycount * myprice);

					// Compound assignment casts the float to int each time, so a fractional count
					// is truncated in the item total.
					totalcount += mycount;

					cursor.moveToNext();
				}

				cursor.close();
				// 150 is the free-shipping threshold shown in the banners. Worked example: rows of
				// 50×2 and 30×1 give 130, so the label shows 运费:15元 and the item count is 3.
				if(totalprice>=150){
					tv_ac_shopping_car_main_shipping_price.setText("运费:0元");
					tv_ac_shopping_car_main_total.setText(Utils.initNumber2(totalprice	+ ""));
					tv_ac_shopping_car_main_goods_total.setText("共"+ totalcount + "件商品");
					tv_ac_shoppin_car_main_sumit.setText("去结算("+ totalcount + ")");
				}else{
					tv_ac_shopping_car_main_shipping_price.setText("运费:15元");
					tv_ac_shopping_car_main_total.setText(Utils.initNumber2(totalprice	+ ""));
					tv_ac_shopping_car_main_goods_total.setText("共"
							+ totalcount + "件商品");
					tv_ac_shoppin_car_main_sumit.setText("去结算("+ totalcount + ")");
					
				}
				SharedPreferences shared = getSharedPreferences("user",MODE_PRIVATE);
				shared.edit().putString("count",totalcount+"").commit();
			}

		}else{
			// An empty table zeroes the total and count labels and shows the empty panel. The
			// shipping label is left as it was.
			tv_ac_shopping_car_main_total.setText("0.00");
			tv_ac_shopping_car_main_goods_total.setText("共0件商品");
			line_emptys.setVisibility(View.VISIBLE);
			SharedPreferences shared = getSharedPreferences("user",MODE_PRIVATE);
			shared.edit().putString("count",totalcount+"").commit();
		}
		Log.e("本地json&&&&&&&&&&&&&&&&", JSON.toJSON(listmap_local).toString());
		return listmap_local;
	}

	/**
	 * All requests go through RequestManager tagged with this activity.
	 */
	protected void executeRequest(Request request) {
		RequestManager.addRequest(request, this);
	}

	/**
	 * Reacts only to result code 256 from the launched order screen, by re-fetching the server
	 * cart. The request code is not checked.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 256: // 刷新
			progress_layout.setVisibility(View.VISIBLE);
			SharedPreferences share = FreshConstants.getUserShared(ShoppingCarActivity.this);
			    final String userid = share.getString("userid", "");
				final String token = share.getString("token", "");

				Map<String, String> params = new HashMap<String, String>();
				params.put("store", "1");
				params.put("quoteid", "");
				params.put("token", token);
				params.put("customerid", userid);

				String ad_url = "https://www.shop.example/mobile/v1/index/uri/checkout.cart.getNewCartProductList";
				Log.e("url是多少…………", ad_url);
				Log.e("userid是多少…………", userid);
				executeRequest(new StringRequest(
						ad_url,
						params, new Response.Listener<String>() {
							@Override
							public void onResponse(String arg0) {
								progress_layout.setVisibility(View.GONE);
								Log.e("listmap的执行此处456……",arg0);
								if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
								final Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
								tv_ac_shoppin_car_main_sumit.setText("去结算("+ map.get("product_total").toString() + ")");
								// Unlike initData, this path requires quoteid in the reply; a
								// missing one throws inside the listener.
								String str_quoteid = map.get("quoteid").toString();	
								SharedPreferences share = FreshConstants.getUserShared(ShoppingCarActivity.this);
								share.edit().putString("quoteid",str_quoteid).commit();
								listmap_serve = (List<Map<String, Object>>) map.get("product_info");
								if (listmap_serve.size() != 0) {
									line_emptys.setVisibility(View.GONE);
									//	刷新购物车
									float totalprice = 0;
									int totalcount = 0;
									// Each row's qty must be an Integer object and special_price
									// must be numeric. Example: 2×9.9 plus 1×20 gives 39.8 and a
									// count of 3.
									for (int i = 0; i < listmap_serve.size(); i++) {
										int mycount = (Integer) listmap_serve.get(i).get("qty");
										float myprice = Float.parseFloat(listmap_serve.get(i).get("special_price").toString());
										totalprice += (mycount * myprice);
										totalcount += mycount;
									}
									// totals shows the server base_subtotal, while total shows the
									// locally summed special prices, so the two labels can differ.
									tv_ac_shopping_car_main_totals.setText(map.get("base_subtotal").toString());
									tv_ac_shopping_car_main_total.setText(Utils.initNumber2(totalprice+""));
									tv_ac_shopping_car_main_goods_total.setText("共"+ totalcount + "件商品");
									SharedPreferences shared = getSharedPreferences("user",MODE_PRIVATE);
									shared.edit().putString("count",totalcount+"").commit();
									       
									// Broadcasts "tohome" on both the empty and the non-empty
									// outcome.
									Intent intentbr = new Intent("tohome");
								        sendBroadcast(intentbr);
									       
									// Reuses the existing adapter when there is one. The item
									// click listener is only attached when the adapter is first
									// created here.
									if (adapter_server != null) {
										adapter_server.onDateChange(listmap_serve);
									} else {
										adapter_server = new ShopServerAdapter(ShoppingCarActivity.this,
												line_emptys, listmap_serve,
												tv_ac_shopping_car_main_shipping_price,
												tv_ac_shopping_car_main_goods_total,
												tv_ac_shopping_car_main_total,
												tv_ac_shopping_car_main_totals,
												localLinearLayouts,
												ptrl_shoppingCar,
												tv_ac_shoppin_car_main_sumit);
										ptrl_shoppingCar.setAdapter(adapter_server);
										ptrl_shoppingCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											//Shoppping item 点击监听
											@Override
											public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {

												// Assumes exactly one header above the rows, so
												// position 1 maps to row 0.
												int i=arg2-1;
												String str_product_id = "";
												String sku="";
												String str_categories = "";
												if (listmap_serve.get(i).get("product_id") != null) {
													str_product_id = listmap_serve.get(i).get("product_id").toString();
												}

												if (listmap_serve.get(i).get("sku") != null) {
													sku = listmap_serve.get(i).get("sku").toString();
												}
												if (listmap_serve.get(i).get("categories") != null) {
													str_categories = listmap_serve.get(i).get("categories").toString();
												}
												
												Intent intent = new Intent(ShoppingCarActivity.this,ProductDetailsActivity.class);
												intent.putExtra("productid", str_product_id);
												intent.putExtra("categoryid", str_categories);
												intent.putExtra("sku", sku);
												startActivity(intent);	
											}
										});
									}
								} else {
									line_emptys.setVisibility(View.VISIBLE);
									Intent intentbr = new Intent("tohome");
							        sendBroadcast(intentbr);
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
							// Hides the overlay after the failure toast, so a failed refresh does
							// not block the list.
							Toast.makeText(ShoppingCarActivity.this,
									"获取失败", Toast.LENGTH_LONG).show();
							progress_layout.setVisibility(View.GONE);
						}
					}));
			break;

		default:
			break;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sets runFlag to false, then reports the pause to TCAgent.
		stopEffect();
		TCAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Unregisters the same six receivers registered in onCreate. Each was registered exactly
		// once, so every call has a matching registration.
		super.onDestroy();
		unregisterReceiver(br);
		unregisterReceiver(brupdate);
		unregisterReceiver(serveradd_br);
		unregisterReceiver(updatesp);
		unregisterReceiver(upsrc);
		unregisterReceiver(brlogout);
	}

	private boolean runFlag = true;

	private void stopEffect() {
		runFlag = false;
	}

	/**
	 * Reports the resume to TCAgent. If spdatas holds flag "1", the cart is reloaded, and initData
	 * clears that file so the reload runs once. Any exception is swallowed.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.e("执行了onResume方法*****","执行了onResume方法*****"); 
		TCAgent.onResume(this);
		try{
		SharedPreferences shared = getSharedPreferences("spdatas",MODE_PRIVATE);
		String st = shared.getString("flag", "0");
		if("1".equals(st)){
		    initData();	
		    }
		}
		catch(Exception e){
			
		}
	}

	/**
	 * Saved under "currIndex" in onSaveInstanceState and read back in onCreate.
	 */
	private int index = 0;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currIndex", index);
	}

	/**
	 * Fetches the coupon count from a separate host using the cached userid and mobile. The error
	 * listener is null, so failures leave the label unchanged.
	 */
	private void getCouponeNum() {
		SharedPreferences userShared = FreshConstants.getUserShared(ShoppingCarActivity.this);
		final String customerid = userShared.getString("userid", "");
		final String mobile = userShared.getString("mobile", "");

		Map<String, String> params = new HashMap<String, String>();
		params.put("customerId", customerid);
		params.put("mobile", mobile);
		params.put("clientType", "APP_ANDROID");

		String ad_url = "https://wx.shop.example/couponcode/count";
		executeRequest(new StringRequest(ad_url, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							String num = Utils.parseJsonStr(arg0).get("data")
									.toString();
							// data must be an integer string, or parseInt throws inside the
							// listener.
							int couponenum = Integer.parseInt(num);

							tv_ac_shopping_car_main_tip_for_coupon
									.setText("优惠券" + couponenum + "张");
							System.out.println(couponenum
									+ "++++++++++++++++++++++++++");
						}
					}
				}, null));
	}

	/**
	 * Wires pull-down refresh to a one-second delay followed by initData. Pull-up only waits and
	 * logs.
	 */
	private void setPullListListener() {
		((PullToRefreshListView) ptrl_shoppingCar)
				.setOnUpdateTask(new RefreshableListView.OnUpdateTask() {

					@Override
					public void updateBackground() {
						Log.i(TAG, "setOnUpdateTask--->updateBackground");
						try {
							Thread.sleep(1000);

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Work is posted to the main looper because initData touches views, which
						// must happen on the main thread.
						Handler mMainHandler = new Handler(
								Looper.getMainLooper());
						mMainHandler.post(new Runnable() {
							@Override
							public void run() { // 此方法已经在主线程中运行，可更新UI

								// Only logged-in users reload on pull-down. For logged-out users
								// the gesture only runs the delay.
								if (FreshConstants
										.hasLogined(ShoppingCarActivity.this)) {
									initData();// 重新加载数据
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
							// Pull-up waits 1.5 seconds and loads nothing.
							Thread.sleep(1500);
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

	/**
	 * Rebuilds the promotion header from a server map: a shipping banner, then notices, then
	 * subtotal gift rules, then other gift rules, in that order. If anything throws, it falls back
	 * to the shipping banner alone. It then installs the header-aware item click listener.
	 */
	public void initTopActive(Map<String, Object> map){
		Log.e("加载头部活动*&*&*&*&*", JSON.toJSONString(map));
		try{
		// Without freegift_info, the three lists keep whatever the previous call set.
		if(map.get("freegift_info")!=null){
			Map<String,Object> maps = (Map<String, Object>) map.get("freegift_info");
			
			if (maps.containsKey("freegift_subtotal")) {
				listmap_head = (List<Map<String, Object>>) maps
						.get("freegift_subtotal");
			}else{
				listmap_head = new ArrayList<Map<String, Object>>();
			}
			if (maps.containsKey("freegift_other")) {
				listmap_other = (List<Map<String, Object>>) maps
						.get("freegift_other");
			}else{
				listmap_other = new ArrayList<Map<String, Object>>();
			}
			if (maps.containsKey("freeGiftNotice")) {
				listmap_notice = (List<Map<String, Object>>) maps
						.get("freeGiftNotice");
			}else{
				listmap_notice = new ArrayList<Map<String, Object>>();
			}
			
		}
		
		LinearLayout localLinearLayout0 = null;
		LinearLayout localLinearLayout1 = null;
		LinearLayout localLinearLayout2 = null;
		LinearLayout localLinearLayout3 = null;

		// A non-zero shipping_price means the order is not yet free-shipping, so the banner shows
		// how much more is needed, with a link home.
		if(!"0".equals(map.get("shipping_price").toString())){
			localLinearLayout0 = new LinearLayout(this);
			localLinearLayout0.setBackgroundColor(Color.WHITE);
			localLinearLayout0.setOrientation(LinearLayout.VERTICAL);
			
			View vv = getLayoutInflater().inflate(R.layout.shoppingcar_head,null);
			LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);
			line_arrow.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent intentbr = new Intent("shoppingcartohome");
					sendBroadcast(intentbr);
					
					Intent intent = new Intent(ShoppingCarActivity.this,
							MainActivity.class);
					startActivity(intent);
					
				}
			});
			
			String moneytotals=map.get("base_subtotal").toString();
			// Remaining amount is 150 minus base_subtotal. For example, a subtotal of 120 gives
			// 30, formatted by Utils.initNumber2. If parsing fails, it shows 0.
			String strxj=getNum(moneytotals, "150");
			TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
			TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);
			ImageView iv_it_mz=(ImageView) vv.findViewById(R.id.iv_it_mz);
			iv_it_mz.setImageResource(R.drawable.baoyou);
			tv_jxgw.setText("去凑单");
			tv_active_content
			.setText(Html.fromHtml("全场满150元包邮，还差<font color='red'>"+strxj+"</font>"+"元"));
			localLinearLayout0.addView(vv);
		
		}
		else{
			localLinearLayout0 = new LinearLayout(this);
			localLinearLayout0.setBackgroundColor(Color.WHITE);
			localLinearLayout0.setOrientation(LinearLayout.VERTICAL);
			
			View vv = getLayoutInflater().inflate(R.layout.shoppingcar_head,null);
			LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);
			
			TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
			TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);
			ImageView iv_it_mz=(ImageView) vv.findViewById(R.id.iv_it_mz);
			iv_it_mz.setImageResource(R.drawable.baoyou);
			tv_jxgw.setText("去购物");
			// When shipping is already free, the banner reads 此单已免邮 and the action text is hidden.
			tv_jxgw.setVisibility(View.GONE);
			tv_active_content .setText("此单已免邮");
			localLinearLayout0.addView(vv);
		}
		
		
		
			if(listmap_notice!=null&&listmap_notice.size()>0){
			localLinearLayout1 = new LinearLayout(this);
			localLinearLayout1.setBackgroundColor(Color.WHITE);
			localLinearLayout1.setOrientation(LinearLayout.VERTICAL);

			for(int i=0;i<listmap_notice.size();i++){
				View vv = getLayoutInflater().inflate(R.layout.shoppingcar_head,null);
				LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);

				// A notice's price is shown as the still-missing amount, in red, after the notice
				// name.
				String moneytotals=listmap_notice.get(i).get("price").toString();
				String mzname=listmap_notice.get(i).get("name").toString();
                  line_arrow.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						Intent intentbr = new Intent("shoppingcartohome");
						sendBroadcast(intentbr);
						
						Intent intent = new Intent(ShoppingCarActivity.this,
								MainActivity.class);
						startActivity(intent);	
					}
				});
				TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
				TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);
				tv_jxgw.setText("继续选购");
				tv_active_content.setText(Html.fromHtml(mzname+",还差"+"<font color='red'>"+moneytotals+"</font>"+"元"));
				localLinearLayout1.addView(vv);
			}
		}
			if(listmap_head!=null&&listmap_head.size()>0){
			localLinearLayout2 = new LinearLayout(this);
			localLinearLayout2.setBackgroundColor(Color.WHITE);
			localLinearLayout2.setOrientation(LinearLayout.VERTICAL);
			
			for(int i=0;i<listmap_head.size();i++){
				View vv = getLayoutInflater().inflate(R.layout.shoppingcar_head,null);
				LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);
				
				// Captured as final so each row's click opens a popup with that rule's products
				// and its two gift-count limits.
				final List<Map<String, Object>> listmap_zp = (List<Map<String, Object>>) listmap_head.get(i).get("productInfo");
				final String totals=listmap_head.get(i).get("total_gift_number").toString();//可选多少种赠品
				final String subs=listmap_head.get(i).get("gift_number").toString();//最多可选多少种赠品
				
				
				line_arrow.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						// A new popup is built on each click and anchored at the bottom of the
						// cart list. The field keeps it so itemsOnClick can dismiss it.
						menuWindowss = new SelectShoppingPopupWindow(
								ShoppingCarActivity.this, listmap_zp, itemsOnClick, totals, subs);
						// 设置layout在PopupWindow中显示的位置
						menuWindowss.showAtLocation((View) findViewById(R.id.ptrl_shoppingCar),
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
						menuWindowss.update();
					}
				});
				TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);

				tv_active_content.setText(listmap_head.get(i).get("rule_name").toString());


				localLinearLayout2.addView(vv);
			}
		  }
			if(listmap_other!=null&&listmap_other.size()>0){
			localLinearLayout3 = new LinearLayout(this);
			localLinearLayout3.setBackgroundColor(Color.WHITE);
			localLinearLayout3.setOrientation(LinearLayout.VERTICAL);
			
			for(int i=0;i<listmap_other.size();i++){
				View vv = getLayoutInflater().inflate(R.layout.shoppingcar_head,null);
				LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);
				final List<Map<String, Object>> listmap_zp = (List<Map<String, Object>>) listmap_other.get(i).get("productInfo");
				final String  totals=listmap_other.get(i).get("total_gift_number").toString();
				final String  subs=listmap_other.get(i).get("gift_number").toString();
				
				
				line_arrow.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {

						
						menuWindowss = new SelectShoppingPopupWindow(
								ShoppingCarActivity.this, listmap_zp, itemsOnClick, totals, subs);
						// 设置layout在PopupWindow中显示的位置
						menuWindowss.showAtLocation((View) findViewById(R.id.ptrl_shoppingCar),
								Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
						menuWindowss.update();
					}
				});
				TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
				tv_active_content.setText(listmap_other.get(i).get("rule_name").toString());	
				localLinearLayout3.addView(vv);
			}
			
		  }
			// Clearing the container before re-adding the sections avoids stacking old banners on
			// repeated calls.
			localLinearLayouts.removeAllViews();

			if(localLinearLayout0!=null){
				localLinearLayouts.addView(localLinearLayout0);
			}
			
			if(localLinearLayout1!=null){
				localLinearLayouts.addView(localLinearLayout1);
			}
			
			if(localLinearLayout2!=null){
				localLinearLayouts.addView(localLinearLayout2);
			}
			if(localLinearLayout3!=null){
				localLinearLayouts.addView(localLinearLayout3);
			}
			// Adds the container only while the list has at most one header, so repeated calls
			// update it in place instead of inserting it again.
			if(ptrl_shoppingCar.getHeaderViewsCount()<=1){
				ptrl_shoppingCar.addHeaderView(localLinearLayouts,null,false);
			}
		
		
	}catch(Exception e){
		// Fallback after any parse failure: only the shipping banner is built, in plain text
		// without the red markup.
		LinearLayout localLinearLayout0;
		if(!"0".equals(map.get("shipping_price").toString())){
			localLinearLayout0 = new LinearLayout(this);
			localLinearLayout0.setBackgroundColor(Color.WHITE);
			localLinearLayout0.setOrientation(LinearLayout.VERTICAL);
			
			View vv = getLayoutInflater().inflate(R.layout.shoppingcar_head,null);
			LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);
			line_arrow.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					Intent intentbr = new Intent("shoppingcartohome");
					sendBroadcast(intentbr);
					
					Intent intent = new Intent(ShoppingCarActivity.this,
							MainActivity.class);
					startActivity(intent);	
				}
			});
			
			String moneytotals=map.get("base_subtotal").toString();
			String strxj=getNum(moneytotals, "150");
			TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
			TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);
			ImageView iv_it_mz=(ImageView) vv.findViewById(R.id.iv_it_mz);
			iv_it_mz.setImageResource(R.drawable.baoyou);
			tv_jxgw.setText("去凑单");
			tv_active_content.setText("全场满150元包邮，还差"+strxj+"元");
			localLinearLayout0.addView(vv);
		}
		else{
			localLinearLayout0 = new LinearLayout(this);
			localLinearLayout0.setBackgroundColor(Color.WHITE);
			localLinearLayout0.setOrientation(LinearLayout.VERTICAL);
			
			View vv = getLayoutInflater().inflate(R.layout.shoppingcar_head,null);
			LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);
			
			TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
			TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);
			ImageView iv_it_mz=(ImageView) vv.findViewById(R.id.iv_it_mz);
			iv_it_mz.setImageResource(R.drawable.baoyou);
			tv_jxgw.setText("去购物");
			tv_jxgw.setVisibility(View.GONE);
			tv_active_content.setText("此单已免邮");
			localLinearLayout0.addView(vv);
		}
		localLinearLayouts.removeAllViews();
		
		if(localLinearLayout0!=null){
			localLinearLayouts.addView(localLinearLayout0);
		}

		if(ptrl_shoppingCar.getHeaderViewsCount()<=1){
			ptrl_shoppingCar.addHeaderView(localLinearLayouts,null,false);
		}
	}
	
		// Maps clicks to server rows. With more than one header, the container is assumed present
		// and two are subtracted; otherwise one is. Example: two headers, so position 2 maps to
		// row 0.
		ptrl_shoppingCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 		//Shoppping item 点击监听
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
               int i=0;
				if(ptrl_shoppingCar.getHeaderViewsCount()>1)
				{
					i=arg2-2;
					Log.e("容器容量是多少1*****", localLinearLayouts.getChildCount()+"");
					Log.e("listview头部多少1*****", ptrl_shoppingCar.getHeaderViewsCount()+"");
				}else{
				    i=arg2-1;
				    Log.e("容器容量是多少2*****", localLinearLayouts.getChildCount()+"");
				    Log.e("listview头部多少2*****", ptrl_shoppingCar.getHeaderViewsCount()+"");
				}
					String str_product_id = "";
					String sku="";
					String str_categories = "";
				
					// Reads from adapter_server, so the header builders must only run after a
					// server adapter exists.
					if (adapter_server.getListMap().get(i).get("product_id") != null) {
						str_product_id = adapter_server.getListMap().get(i).get("product_id").toString();
					}
					if (adapter_server.getListMap().get(i).get("sku") != null) {
						sku = adapter_server.getListMap().get(i).get("sku").toString();
					}
					if (adapter_server.getListMap().get(i).get("categories") != null) {
						str_categories = adapter_server.getListMap().get(i).get("categories").toString();
					}
					
					Intent intent = new Intent(ShoppingCarActivity.this,ProductDetailsActivity.class);
					intent.putExtra("productid", str_product_id);
					intent.putExtra("categoryid", str_categories);
					intent.putExtra("sku", sku);
					startActivity(intent);	
			}
		});
		
	
	
}

	/**
	 * Logged-out header: sums price×count over the given rows and shows a free-shipping banner
	 * only when the total is below 150. It then installs a click listener over listmap_local.
	 */
	public void initTopUnLoginActive(List<Map<String, Object>> listmap){
		float totalprice = 0;
		for (int index = 0; index < listmap.size(); index++) {
			float mycount = Float.parseFloat(listmap.get(index).get("count").toString());
			float myprice = Float.parseFloat(listmap.get(index).get("price").toString());
			totalprice += (mycount * myprice);
		}
		
		
		try{
		LinearLayout localLinearLayout0 = null;
		// Worked example: a total of 100.0 shows 还差50.0元, because the float difference is
		// concatenated without formatting.
		if(totalprice<150){
				localLinearLayout0 = new LinearLayout(this);
				localLinearLayout0.setBackgroundColor(Color.WHITE);
				localLinearLayout0.setOrientation(LinearLayout.VERTICAL);

				View vv = getLayoutInflater().inflate(R.layout.shoppingcar_head,null);
				LinearLayout line_arrow = (LinearLayout) vv.findViewById(R.id.line_arrow);
				line_arrow.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						Intent intentbr = new Intent("shoppingcartohome");
						sendBroadcast(intentbr);

						Intent intent = new Intent(ShoppingCarActivity.this,
								MainActivity.class);
						startActivity(intent);	
					}
				});

				TextView tv_active_content = (TextView) vv.findViewById(R.id.tv_active_content);
				TextView tv_jxgw = (TextView) vv.findViewById(R.id.tv_jxgw);
				ImageView iv_it_mz=(ImageView) vv.findViewById(R.id.iv_it_mz);
				iv_it_mz.setImageResource(R.drawable.baoyou);
				tv_jxgw.setText("去购物");
				tv_active_content
					.setText(Html.fromHtml("全场满150元包邮，还差<font color='red'>"+(150-totalprice)+"</font>"+"元"));
				localLinearLayout0.addView(vv);
						
			}
				// When the total is 150 or more, the container is simply emptied, so no banner is
				// shown.
				localLinearLayouts.removeAllViews();
				if(localLinearLayout0!=null){
					localLinearLayouts.addView(localLinearLayout0);
				}

				if (ptrl_shoppingCar.getHeaderViewsCount() <= 1) {
					ptrl_shoppingCar.addHeaderView(localLinearLayouts, null,false);
				}

	}catch(Exception e){
				// Any failure still clears the container and keeps it attached, so the header
				// offsets used by the click listener stay consistent.
				localLinearLayouts.removeAllViews();
				if (ptrl_shoppingCar.getHeaderViewsCount() <= 1) {
					ptrl_shoppingCar.addHeaderView(localLinearLayouts, null,false);
				}
	}
	
		// The same header-offset rule as the server listener, applied to the local rows in
		// listmap_local.
		ptrl_shoppingCar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 		//Shoppping item 点击监听
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
               int i=0;
				if(ptrl_shoppingCar.getHeaderViewsCount()>1)
				{
					i=arg2-2;
					Log.e("容器容量是多少1*****", localLinearLayouts.getChildCount()+"");
					Log.e("listview头部多少1*****", ptrl_shoppingCar.getHeaderViewsCount()+"");
				}else{
				    i=arg2-1;
				    Log.e("容器容量是多少2*****", localLinearLayouts.getChildCount()+"");
				    Log.e("listview头部多少2*****", ptrl_shoppingCar.getHeaderViewsCount()+"");
				}
					String str_product_id = "";
					String sku="";
					String str_categories = "";
				
					// Local rows store the category under the key "categotyid", while server rows
					// use "categories".
					if (listmap_local.get(i).get("product_id") != null) {
						str_product_id = listmap_local.get(i).get("product_id").toString();
					}
					if (listmap_local.get(i).get("sku") != null) {
						sku = listmap_local.get(i).get("sku").toString();
					}
					if (listmap_local.get(i).get("categotyid") != null) {
						str_categories = listmap_local.get(i).get("categotyid").toString();
					}
					System.out.println("购物车："+str_categories+"  "+sku+"  "+str_categories);
					Intent intent = new Intent(ShoppingCarActivity.this,ProductDetailsActivity.class);
					intent.putExtra("productid", str_product_id);
					intent.putExtra("categoryid", str_categories);
					intent.putExtra("sku", sku);
					startActivity(intent);	
			}
		});
		
		
}
	
	/**
	 * Returns money2 minus money1, formatted by Utils.initNumber2. If either value does not parse,
	 * it returns "0".
	 */
	public String getNum(String money1,String money2){
		String str="0";
		try{
		  float value1=Float.parseFloat(money1);
		  float value2=Float.parseFloat(money2);
		  str=Utils.initNumber2(value2-value1+"");
		}catch(Exception e){
			
		}
		return str;
	}
	
	
  /**
   * Handles clicks inside the gift popup by dismissing the current popup. No view id has its own
   * case.
   */
  private View.OnClickListener itemsOnClick = new View.OnClickListener() {
	public void onClick(View v) {
		menuWindowss.dismiss();
		
		switch (v.getId()) {
		default:
			break;
		}
	}
  };
	
}

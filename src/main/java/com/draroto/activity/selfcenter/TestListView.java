/*
 * Shows the signed-in customer's orders in one of five views chosen by the integer orderid. Index
 * 4 loads a separate flash-order list from its own endpoint. Indices 0 to 3 fetch the whole
 * customer order list into listmap and filter it on the client by continue_pay and order_status.
 * The title-bar popup changes orderid and re-filters the cached listmap without a new request,
 * except for index 4, which fetches again. Pull-down refresh, resuming with a stored "action"
 * flag, payment result 230 and the DataAdapter callback all reload through initData or
 * initFlashBuyData.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.adapter.DataAdapter;
import com.draroto.adapter.FlashBuyOrderAdapter;
import com.draroto.adapter.TestPopAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.PopWindowUtils;
import com.draroto.utils.Utils;
import com.draroto.view.PullToRefreshView2;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The two refresh interfaces drive the pull-to-refresh view, OnClickListener opens the filter
 * popup, and DataAdapter.CallBack lets the row adapter ask for a reload through onRefresh.
 */
public class TestListView extends BaseActivity implements PullToRefreshView2.OnHeaderRefreshListener,
		PullToRefreshView2.OnFooterRefreshListener, View.OnClickListener, DataAdapter.CallBack {
	/**
	 * A new popup is built on every click of ll_showpop; its item handler and dismiss listener
	 * both read this field, so it always refers to the most recently shown popup.
	 */
	private PopupWindow mPopupWindowFirst;
	private int[] cids = new int[] { 0, 1, 2, 3,4};
	String[] strs= {"全部订单","待付款","待收货","待评价","闪电送"};
	private ImageView iv_below;
	Dialog progressDialog;
	private TextView Msg;
	ImageView rel_back;
	PullToRefreshView2 mPullToRefreshView; 
	TextView tv_title;
	private LinearLayout ll_showpop;
	/**
	 * Holds the full, unfiltered order list from the last successful initData. The popup filters
	 * read it without refetching. A parse failure replaces it with an empty list, and it stays
	 * null until the first response arrives.
	 */
	List<Map<String, Object>> listmap;
	List<Map<String, Object>> listmapsd;
	/**
	 * Replaced with a new DataAdapter on every filter change, each time over a freshly built list.
	 */
	DataAdapter adapter = null;
	String str_flag;
	/**
	 * View index: 0 all orders, 1 continue_pay "1", 2 not continue_pay and status neither
	 * "complete" nor "canceled", 3 not continue_pay and status "complete", 4 flash orders. It
	 * comes from the intent first, then from the popup position.
	 */
	public int orderid;
	private String TAG="TestListView";
	
	ListView listview_order;
	
	/** 闪电送订单 **/
	FlashBuyOrderAdapter flashBuyOrderAdapter;
	/**
	 * Rows of the flash list from the latest successful initFlashBuyData; item clicks index into
	 * it by position.
	 */
	List<Map<String, Object>> flashListData;

	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_listview);
		initView();
		
		// The launching intent must carry extras, because getExtras() is dereferenced directly;
		// "flag" is copied only when present, so str_flag otherwise stays null.
		if (getIntent().getExtras().getString("flag") != null){
			str_flag=getIntent().getExtras().getString("flag") ;
		}
		tv_title.setText(getIntent().getExtras().getString("name"));
		// getInt returns 0 when "orderid" is absent, so a missing value opens the all-orders view.
		orderid=getIntent().getExtras().getInt("orderid");
		if(orderid == 4){
			//闪电送
			initFlashBuyData();
		}else {
			initData();
		}
	}

	public void initView(){
		View viewbanner = findViewById(R.id.viewbanner);
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
			viewbanner.setVisibility(View.GONE);
		}
		// A single loading dialog is created here and shared by both loaders; each shows it before
		// its request and dismisses it in both response paths.
		if (progressDialog == null)
			progressDialog = Utils.createLoadingDialog(this, "数据加载中……");
		iv_below =  findViewById(R.id.iv_below);
		ll_showpop = findViewById(R.id.ll_showpop);
		rel_back = (ImageView) findViewById(R.id.iv_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		mPullToRefreshView = (PullToRefreshView2) findViewById(R.id.main_pull_refresh_view);
		listview_order = (ListView) findViewById(R.id.listview_order);
		ll_showpop.setOnClickListener(this);
		mPullToRefreshView.setOnHeaderRefreshListener(this);
		mPullToRefreshView.setOnFooterRefreshListener(this);
		mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
		rel_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();

			}
		});
	}
	public void initData(){
		// The dialog opens before the request is queued and is dismissed first thing in both the
		// success and the error listener.
		progressDialog.show();
		SharedPreferences share = FreshConstants.getUserShared(this);
		String userid = share.getString("userid", "");
		String token = share.getString("token", "");
		// Token and customer id come from the user preferences; if either is missing an empty
		// string is sent, and a server reply of result "0" with an invalid-token errmsg then leads
		// to the token dialog below.
		Map<String, String> params = new HashMap<>();
		params.put("token", token);
		params.put("customerid", userid);
		String ad_url = "https://www.shop.example/mobile/v1/index/uri/customer.account.getCustomerOrderList";
		Log.e("新url是多少******",ad_url+"?customerid="+userid);
		StringRequest stringrequest = new StringRequest(ad_url, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e("订单列表的数据……",response);
				progressDialog.dismiss();
				try {
				// The response string is parsed again in each branch; only result "1" builds a
				// list, and only result "0" is inspected for a token error.
				if(Utils.parseJsonStr(response).get("result").toString().equals("1")) {
					Map<String, Object> mapnews = (Map<String, Object>) Utils.parseJsonStr(response).get("data");
					// String concatenation turns any value into text, so both a number 0 and a
					// string "0" match, while a missing key becomes "null" and falls through to
					// the next check.
					if (("" + mapnews.get("order_total")).equals("0")) {
						Toast.makeText(TestListView.this, "暂无订单", Toast.LENGTH_SHORT).show();
					} else {
						if (!mapnews.containsKey("order_info_list")) {
							Toast.makeText(TestListView.this, "暂无订单", Toast.LENGTH_SHORT).show();
						} else {
							if (!mapnews.containsKey("order_info_list")) {
								listmap = new ArrayList<Map<String,Object>>();
							} else {
								// order_info_list is an object whose order_info entry holds the
								// array of order maps; that array becomes the cached listmap.
								Map<String, Object> map = (Map<String, Object>) mapnews.get("order_info_list");
									listmap = (List<Map<String, Object>>) map.get("order_info");
							}
							if(listmap.size()==0){
								Toast.makeText(TestListView.this, "暂无订单", Toast.LENGTH_SHORT).show();
							}else {

								// Example of the filters: an order with continue_pay "1" appears
								// only under 1; one with continue_pay "0" and status "complete"
								// appears under 3; a "canceled" one with continue_pay "0" appears
								// only under 0.
								if(orderid == 0) {
									adapter = new DataAdapter(TestListView.this, listmap );
									adapter.setCallBack(TestListView.this);
									listview_order.setAdapter(adapter);
									listview_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
											Intent intent = new Intent(TestListView.this,
													OrderDetailActivity.class);
											intent.putExtra("orderid",listmap.get(position).get("order_id").toString());
											intent.putExtra("id", "0");
											startActivity(intent);
										}
									});
								}else {
									if(orderid == 1) {
										// The filtered list is local, and the click listener
										// captures it, so the clicked position maps to the
										// filtered row rather than to listmap.
										List<Map<String, Object>> order_dfk = new ArrayList<Map<String, Object>>();
										for(int i=0;i<listmap.size();i++) {
											if(listmap.get(i).get("continue_pay").toString().equals("1")) {
												order_dfk.add(listmap.get(i));
											}
										}
										adapter = new DataAdapter(TestListView.this, order_dfk );
										adapter.setCallBack(TestListView.this);
										listview_order.setAdapter(adapter);
										listview_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
											@Override
											public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
												Intent intent = new Intent(TestListView.this,
														OrderDetailActivity.class);
												intent.putExtra("orderid",order_dfk.get(position).get("order_id").toString());
												intent.putExtra("id", "0");
												startActivity(intent);
											}
										});
									}else {
										if(orderid == 2) {
											List<Map<String, Object>> order_dfk = new ArrayList<Map<String, Object>>();
											for(int i=0;i<listmap.size();i++) {
												// Index 2 keeps orders that are not awaiting payment
												// and are still open: status "complete" or
												// "canceled" excludes them. Each kept row must have
												// non-null continue_pay and order_status, or
												// toString() throws into the catch below.
												if(!listmap.get(i).get("continue_pay").toString().equals("1")) {
												  if(!listmap.get(i).get("order_status").toString().equals("complete") && !listmap.get(i).get("order_status").toString().equals("canceled"))
												    order_dfk.add(listmap.get(i));
												}
											}
											adapter = new DataAdapter(TestListView.this, order_dfk );
											adapter.setCallBack(TestListView.this);
											listview_order.setAdapter(adapter);
											listview_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
												@Override
												public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
													Intent intent = new Intent(TestListView.this,
															OrderDetailActivity.class);
													intent.putExtra("orderid",order_dfk.get(position).get("order_id").toString());
													intent.putExtra("id", "0");
													startActivity(intent);
												}
											});
										}else {
											if(orderid == 3) {
												List<Map<String, Object>> order_dfk = new ArrayList<Map<String, Object>>();
												for(int i=0;i<listmap.size();i++) {
													if(!listmap.get(i).get("continue_pay").toString().equals("1")) {
														if(listmap.get(i).get("order_status").toString().equals("complete"))
														order_dfk.add(listmap.get(i));
													}
												}
												adapter = new DataAdapter(TestListView.this, order_dfk );
												adapter.setCallBack(TestListView.this);
												listview_order.setAdapter(adapter);
												listview_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
													@Override
													public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
														Intent intent = new Intent(TestListView.this,
																OrderDetailActivity.class);
														intent.putExtra("orderid",order_dfk.get(position).get("order_id").toString());
														intent.putExtra("id", "0");
														context.startActivity(intent);
													}
												});
											}
										}
									}
								}

							}

						}

					}
				}else if(Utils.parseJsonStr(response).get("result").toString().equals("0")){
					// With result "0", only the exact errmsg "invalid customer token." opens the
					// token dialog; any other error message shows nothing.
					Map<String,Object> pointmap=(Map<String,Object>)Utils.parseJsonStr(response).get("data");
					if(pointmap.containsKey("errmsg") && pointmap.get("errmsg").equals("invalid customer token.")){
						FreshConstants.operateDialog(TestListView.this,getResources().getString(R.string.token_unused));
					}
				}
				}catch (Exception ex){
					Toast.makeText(TestListView.this, "获取订单失败", Toast.LENGTH_SHORT).show();
					listmap = new ArrayList<Map<String, Object>>();
				}
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On network failure, listmap and the shown adapter are left as they were.
				progressDialog.dismiss();
				Toast.makeText(TestListView.this, "更新失败", Toast.LENGTH_LONG).show();
			}
		});
        executeRequest(stringrequest);
	}

	/*闪电送订单*/
	private void initFlashBuyData() {
		// The title is forced here, overriding the "name" extra set in onCreate.
		tv_title.setText("闪电送");
		progressDialog.show();
		String address_url = "https://wx.shop.example/sdg/orderlist";
		Map<String ,String> params = new HashMap<>();
		SharedPreferences share = FreshConstants.getUserShared(this);
		String token = share.getString("token", "");
		params.put("token",token);
		params.put("clientType","APP_ANDROID");
		// Only the first page of ten flash orders is requested; footer refresh does not ask for
		// further pages.
		params.put("page","1");//当前页数
		params.put("page_size","10");//展示订单数量
		StringRequest stringRequest = new StringRequest(address_url,params,new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.i("TAG",response);
				Map<String,Object> result = Utils.parseJsonStr(response);
				// Any result other than "1" just closes the dialog and keeps the current list on
				// screen.
				if("1".equals(result.get("result").toString())){
					Map<String,Object> data = (Map<String, Object>) result.get("data");
					flashListData = (List<Map<String, Object>>) data.get("orderList");
					flashBuyOrderAdapter = new FlashBuyOrderAdapter(TestListView.this,flashListData);
					listview_order.setAdapter(flashBuyOrderAdapter);
					flashBuyOrderAdapter.notifyDataSetChanged();
					// Rows open OrderDetailActivity with the order_id of the tapped flash row and
					// id "0", the same extras the common list sends.
					listview_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							Intent intent = new Intent(TestListView.this, OrderDetailActivity.class);
							intent.putExtra("orderid", flashListData.get(position).get("order_id").toString());
							intent.putExtra("id", "0");
							context.startActivity(intent);
						}
					});
				}
			}
		},new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
			}
		});
		executeRequest(stringRequest);
	}



	@Override
	public void onFooterRefresh(PullToRefreshView2 view) {
		// Footer refresh loads nothing; it only closes the footer indicator after a fixed
		// one-second delay.
		mPullToRefreshView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshView.onFooterRefreshComplete();;

			}
		}, 1000);
	}


	@Override
	public void onHeaderRefresh(PullToRefreshView2 view) {
		// The flash tab reloads the flash list, every other tab the common order list. The indicator
		// closes after a fixed 1000 ms, not when the request returns.
		if (orderid == 4) {
			initFlashBuyData();
		} else {
			initData();
		}
		
		mPullToRefreshView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// The header label shows the local time at which the indicator closes, not the
				// time the data arrived.
				mPullToRefreshView.onHeaderRefreshComplete("更新于:" + new Date().toLocaleString());

			}
		}, 1000);
	}
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
		// While the stored action is "order_list_pay", every resume reloads the current view; the
		// value is not cleared here, so repeated resumes keep reloading.
		SharedPreferences share = FreshConstants.getUserShared(this);
		String action = share.getString("action", "");
		if (action.equals("order_list_pay")) {
			if (orderid == 4) {
				initFlashBuyData();
			}else {
				initData();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The branch depends only on resultCode; 230 reloads the common order list through
		// initData, and 231 only shows a toast.
		switch(resultCode){
			case 230:
				Toast.makeText(this,"支付成功",Toast.LENGTH_SHORT).show();
				initData();
				break;
			case 231:
				Toast.makeText(this,"支付失败",Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ll_showpop:
				// The arrow icon changes while the popup is open, and the dismiss handling below
				// restores it.
				iv_below.setBackgroundResource(R.drawable.below);
				// The popup adapter gets null data; its getCount() is passed to PopWindowUtils to
				// size the list.
				TestPopAdapter localAdapter = new TestPopAdapter(this, null);
				AdapterView.OnItemClickListener localOnItemClickListener = new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> popList, View itemView,
							int itemPosition, long itemId)
					{
						// The popup position becomes the new view index directly, so menu row
						// order must match the index meanings above. orderid changes before the
						// empty-list checks, so a later refresh uses the new index even when
						// filtering is abandoned.
						orderid=itemPosition;
						if (orderid == 4){
							//闪电送
							initFlashBuyData();
						}else if(orderid == 0) {
							// Indices 0 to 3 filter the cached listmap without a request. A null
							// or empty cache shows a failure toast, closes the popup and returns,
							// leaving the previous adapter on screen.
							if(listmap == null) {
								Toast.makeText(TestListView.this, "获取订单失败", Toast.LENGTH_SHORT).show();
								mPopupWindowFirst.dismiss();
								return;
							}else if(listmap!=null&&listmap.size()==0){
								Toast.makeText(TestListView.this, "获取订单失败", Toast.LENGTH_SHORT).show();
								mPopupWindowFirst.dismiss();
								return;
							}
							adapter = new DataAdapter(TestListView.this, listmap );
							adapter.setCallBack(TestListView.this);
							listview_order.setAdapter(adapter);
							// For index 0 the title is set only after the cache checks pass, while
							// indices 1 to 3 set their titles before the checks.
							tv_title.setText("全部订单");
							listview_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
									Intent intent = new Intent(TestListView.this,
											OrderDetailActivity.class);
									intent.putExtra("orderid",listmap.get(position).get("order_id").toString());
									intent.putExtra("id", "0");
									startActivity(intent);
								}
							});
						}else if(orderid == 1) {
							tv_title.setText("待付款");
							if(listmap == null) {
								Toast.makeText(TestListView.this, "获取订单失败", Toast.LENGTH_SHORT).show();
								mPopupWindowFirst.dismiss();
								return;
							}else if(listmap!=null&&listmap.size()==0){
								Toast.makeText(TestListView.this, "获取订单失败", Toast.LENGTH_SHORT).show();
								mPopupWindowFirst.dismiss();
								return;
							}
							List<Map<String, Object>> order_dfk = new ArrayList<Map<String, Object>>();
							for(int i=0;i<listmap.size();i++) {
								if(listmap.get(i).get("continue_pay").toString().equals("1")) {
									order_dfk.add(listmap.get(i));
								}
							}
							adapter = new DataAdapter(TestListView.this, order_dfk );
							adapter.setCallBack(TestListView.this);
							listview_order.setAdapter(adapter);
							listview_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
									Intent intent = new Intent(TestListView.this,
											OrderDetailActivity.class);
									intent.putExtra("orderid",order_dfk.get(position).get("order_id").toString());
									intent.putExtra("id", "0");
									startActivity(intent);
								}
							});
						}else if(orderid == 2) {
							tv_title.setText("待收货");
							if(listmap == null) {
								Toast.makeText(TestListView.this, "获取订单失败", Toast.LENGTH_SHORT).show();
								mPopupWindowFirst.dismiss();
								return;
							}else if(listmap!=null&&listmap.size()==0){
								Toast.makeText(TestListView.this, "获取订单失败", Toast.LENGTH_SHORT).show();
								mPopupWindowFirst.dismiss();
								return;
							}
							List<Map<String, Object>> order_dfk = new ArrayList<Map<String, Object>>();
							// After the checks above, listmap here is non-null and non-empty, so
							// the loop always runs.
							if(listmap.size()==0) {
								return;
							}else {
								for(int i=0;i<listmap.size();i++) {
									if(!listmap.get(i).get("continue_pay").toString().equals("1")) {
									  if(!listmap.get(i).get("order_status").toString().equals("complete") && !listmap.get(i).get("order_status").toString().equals("canceled"))	order_dfk.add(listmap.get(i));
									}
								}
							}
							adapter = new DataAdapter(TestListView.this, order_dfk );
							adapter.setCallBack(TestListView.this);
							listview_order.setAdapter(adapter);
							listview_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
									Intent intent = new Intent(TestListView.this,
											OrderDetailActivity.class);
									intent.putExtra("orderid",order_dfk.get(position).get("order_id").toString());
									intent.putExtra("id", "0");
									startActivity(intent);
								}
							});
						}else if(orderid == 3) {
							tv_title.setText("待评价");
							if(listmap == null) {
								Toast.makeText(TestListView.this, "获取订单失败", Toast.LENGTH_SHORT).show();
								mPopupWindowFirst.dismiss();
								return;
							}else if(listmap!=null&&listmap.size()==0){
								Toast.makeText(TestListView.this, "获取订单失败", Toast.LENGTH_SHORT).show();
								mPopupWindowFirst.dismiss();
								return;
							}
							List<Map<String, Object>> order_dfk = new ArrayList<Map<String, Object>>();
							if(listmap.size()==0) {
								return;
							}else {
								for(int i=0;i<listmap.size();i++) {
									if(!listmap.get(i).get("continue_pay").toString().equals("1")) {
										if(listmap.get(i).get("order_status").toString().equals("complete"))
											order_dfk.add(listmap.get(i));
									}
								}
							}
							adapter = new DataAdapter(TestListView.this, order_dfk );
							adapter.setCallBack(TestListView.this);
							listview_order.setAdapter(adapter);
							listview_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
									Intent intent = new Intent(TestListView.this,
											OrderDetailActivity.class);
									intent.putExtra("orderid",order_dfk.get(position).get("order_id").toString());
									intent.putExtra("id", "0");
									context.startActivity(intent);
								}
							});
						}
						// The popup is closed only if it is still showing; the early returns above
						// close it themselves.
						if (mPopupWindowFirst != null && mPopupWindowFirst.isShowing())
						{
							mPopupWindowFirst.dismiss();
							iv_below.setBackgroundResource(R.drawable.rigth);
						}
					}
				};
				// The popup is anchored to the title row and built with the item handler defined
				// above.
				RelativeLayout rel_titles = (RelativeLayout)findViewById(R.id.rel_titles);
				mPopupWindowFirst = PopWindowUtils.showListPopWindow(
						this, R.layout.pop_list_layout, rel_titles, localOnItemClickListener,
						localAdapter, localAdapter.getCount(), 0);
				// PopupWindow calls this on every dismissal, including a tap outside, so the arrow
				// icon is restored however the popup closes.
				mPopupWindowFirst.setOnDismissListener(new PopupWindow.OnDismissListener(){
					public void onDismiss()
					{
						mPopupWindowFirst.dismiss();
						iv_below.setBackgroundResource(R.drawable.rigth);
					}
				});
				break;
			default:
				break;
		}
	}

	@Override
	public void onRefresh() {
		initData();
	}
}

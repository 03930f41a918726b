/*
 * Loads the products of one order from the server, lists them, and opens product details for a
 * tapped row. onCreate must call initView before initData, because initData shows the progress
 * dialog that initView creates. initData posts the token, the customer id and the order number
 * from the "orderid" extra. The success callback builds a Data2Adapter from
 * data.product_list.product_info and installs a click listener over that same list.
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.adapter.Data2Adapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 商品明细列表
public class OrderDetailListNew extends BaseActivity {

	RelativeLayout rel_back;
	TextView tv_title;
	Data2Adapter adapter;
	Dialog progressDialog;
	ListView listview_order2;
	/**
	 * This class never assigns this field; the response handler works on its own local list.
	 */
	List<Map<String, Object>> listmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderlist2);
		initView();
		initData();
	}

	public void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		// The null check makes repeated initView calls reuse a single dialog.
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this, "数据加载中……");
		}
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		listview_order2 = (ListView) findViewById(R.id.listview_order2);
		tv_title.setText("商品列表");
		rel_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});

	}

	public void initData() {
		progressDialog.show();
		SharedPreferences share = FreshConstants.getUserShared(this);
		String userid = share.getString("userid", "");
		String token = share.getString("token", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("customerid", userid);
		// If the intent has no extras, the exception is ignored and the request is sent without
		// orderno. If the extras lack the key, orderno is put with a null value.
		try {
			params.put("orderno", getIntent().getExtras().getString("orderid"));
		} catch (Exception e) {
		}
		String ad_url = "https://www.shop.example/mobile/v1/index/uri/"
				+ "customer.account.getOrderDetails";
		StringRequest sr = new StringRequest(ad_url, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						// The dialog is dismissed before parsing, so it closes whatever the
						// response contains.
						progressDialog.dismiss();
						Log.e("listmap的……", response);
						Map<String, Object> res = Utils.parseJsonStr(response);
						// Only a result of "1" fills the list. Any other result leaves the list
						// view empty and shows no message.
						if (res.get("result").toString().equals("1")) {
							Map<String, Object> result_data = (Map<String, Object>) res.get("data");
							Map<String, Object> result_product_list = (Map<String, Object>) result_data.get("product_list");
							// This local list is declared final so the listener can capture it,
							// and it shadows the field. Clicks therefore read the rows of this
							// response.
							final List<Map<String, Object>> listmap = (List<Map<String, Object>>)result_product_list.get("product_info");
							adapter = new Data2Adapter(OrderDetailListNew.this, listmap);
							listview_order2.setAdapter(adapter);
							listview_order2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent, View view,
												int position, long id) {
											Intent intent = new Intent(
													OrderDetailListNew.this,
													ProductDetailsActivity.class);
											// Each row must carry product_id, categories and sku,
											// because toString is called on each value directly.
											intent.putExtra("productid", listmap
													.get(position).get("product_id")
													.toString());
											intent.putExtra("categoryid", listmap
													.get(position).get("categories")
													.toString());
											intent.putExtra("sku", listmap.get(position)
													.get("sku").toString());
											startActivity(intent);
										}
									});
							}
					}

				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// On a network or server error the dialog closes and a failure toast is
						// shown; no retry is made.
						progressDialog.dismiss();
						Toast.makeText(OrderDetailListNew.this, "失败", Toast.LENGTH_LONG).show();
					}
				});
		executeRequest(sr);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Analytics resume and pause are paired with the activity lifecycle, as in the other
		// screens.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

}

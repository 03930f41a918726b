/*
 * Shows the user's saved addresses. initData, run from onCreate, shows a progress dialog and sends
 * the stored customer id and token with default set to false. On result "1" it builds an
 * AddressListAdapter over data.address_list and sets it on the ListView, and a result "0" whose
 * errmsg is the invalid-token text opens the token dialog instead. The add icon first fetches the
 * district list for region 上海 and passes it into AddAddress, started for result. When a child
 * returns result code 236, onActivityResult repeats the address request to rebuild the list. All
 * requests go through RequestManager together with this activity.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.adapter.AddressListAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.swipeback.BackActivity;
import com.tendcloud.tenddata.TCAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressListActivity extends BackActivity {

	/**
	 * token and userid are reread from shared preferences before each address request, so they
	 * follow whatever login is current.
	 */
	String token;
	AddressListAdapter adapter;

	// 地址列表
	private ListView mPullRefreshListView;
	/**
	 * Replaced, not merged, on every successful load; a new adapter is built around each fresh
	 * list.
	 */
	List<Map<String, Object>> listmap_comment;
	String userid;
	/**
	 * Created in initData and recreated in onActivityResult; the add-icon handler reuses whichever
	 * instance is current, which is always set because initData runs in onCreate before any click
	 * can fire.
	 */
	Dialog progressDialog;
	// 头部控件
	private TextView tv_title = null;
	private RelativeLayout rel_back;
	ImageView iv_address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_list);
		initView();
		initData();
	}

	/**
	 * 数据初始化
	 */
	public void initData() {

		// Shown before the request and dismissed in both the success and error listeners, so it
		// stays up only while the request is pending.
		progressDialog = Utils.initProgressDialog(this);
		progressDialog.show();

		SharedPreferences sp = FreshConstants
		.getUserShared(AddressListActivity.this);
		userid = sp.getString("userid", "");
		// 获取token
		token = sp.getString("token", "");

		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		params.put("default", "false");

		// 地址请求
		String ad_url = "https://www.store.example/mobile/v1/index/uri/customer.account.getAddressList";
		
		Log.e("url是多少………", ad_url);
		executeRequest(new StringRequest(ad_url, params,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {

								// Dismissed before parsing, so the dialog closes whatever result
								// code comes back.
								progressDialog.dismiss();
								Log.e("listmap的……", response);
								// result is compared through toString, so a parsed number 1 and a
								// string "1" both match.
								if (Utils.parseJsonStr(response).get("result")
										.toString().equals("1")) {
									Map<String, Object> map = (Map<String, Object>) Utils
											.parseJsonStr(response).get("data");

									listmap_comment = (List<Map<String, Object>>) map
											.get("address_list");

									adapter = new AddressListAdapter(
											AddressListActivity.this,
											 listmap_comment);

									mPullRefreshListView.setAdapter(adapter);

								} else if (Utils.parseJsonStr(response).get("result")
										.toString().equals("0")){
									Map<String, Object> pointmap = (Map<String, Object>) Utils
											.parseJsonStr(response).get("data");
									if(pointmap.containsKey("errmsg")&&pointmap.get("errmsg").equals("invalid customer token.")){
										FreshConstants.operateDialog(AddressListActivity.this, getResources().getString(R.string.token_unused));
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// On a network or server error the user sees a long toast and the
								// dialog is closed.
								Toast.makeText(AddressListActivity.this, "获取失败", Toast.LENGTH_LONG)
										.show();
								progressDialog.dismiss();
							}
						}));

	}

	/**
	 * Hands each request to RequestManager along with this activity rather than sending it
	 * directly.
	 */
	protected void executeRequest(Request request) {
		RequestManager.addRequest(request, this);
	}

	public void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		// Below API 19 the viewbanner view is hidden; from KitKat on it stays visible.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		mPullRefreshListView = (ListView) findViewById(R.id.lv_address);
		tv_title = (TextView) findViewById(R.id.tv_title);
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		iv_address = (ImageView) findViewById(R.id.iv_address);
		tv_title.setText("地址管理");
		rel_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AddressListActivity.this.finish();
			}
		});
        	// Tapping the add icon fetches the district list first, so AddAddress opens only after
        	// a reply with result "1"; on an error the dialog just closes.
        	iv_address.setOnClickListener(new View.OnClickListener() {
     	
	@Override
	public void onClick(View arg0) {
		progressDialog.show();
		
		Map<String, String> params = new HashMap<String, String>();
        params.put("region", "上海");
        String theurl="https://www.store.example/mobile/v1/index/uri/cache/catalog.index.getDistrictForIos"+"?region=上海";
        Log.e("地址的url是多少*************", theurl);
		executeRequest(new StringRequest("https://www.store.example/mobile/v1/index/uri/cache/catalog.index.getDistrictForIos",
				params, new Response.Listener<String>() {
					
					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						Log.e("arg0个人信息是多少…………………", arg0);
						if(Utils.parseJsonStr(arg0).get("result").toString().equals(
								"1")){
							Map<String, Object> data = (Map<String, Object>) Utils
							.parseJsonStr(arg0).get("data");
							// data.district_list is handed to AddAddress as the list extra, cast
							// to Serializable for putExtra.
							List<Map<String,Object>> listmap=(List<Map<String,Object>>) data.get("district_list");
							
							Intent intent = new Intent(AddressListActivity.this,
									AddAddress.class);
							intent.putExtra("list", (Serializable) listmap);
							// Passes -1 for name and empty values for phone, address and
							// addressid, along with the title and button labels for the
							// new-address form.
							intent.putExtra("name", "-1");
							intent.putExtra("title", "新建地址");
							intent.putExtra("btn", "确认添加地址");
							intent.putExtra("phone", "");
							intent.putExtra("address", "");
							intent.putExtra("addressid", "");
							// Uses request code 271, but onActivityResult switches on resultCode
							// alone, so the request code is never checked there.
							startActivityForResult(intent, 271);

						}
						
					}
				}, new Response.ErrorListener() {
					
					
					@Override
					public void onErrorResponse(VolleyError arg0) {
						progressDialog.dismiss();
			}
		}));
		
		
	}
});
        	
	}

	/**
	 * Converts dp to pixels with the display metrics; for example, 10 dp at density 2.0 gives 20
	 * px.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Switches on the result code rather than the request code, so any child that returns 236
		// triggers a reload and every other code does nothing.
		switch (resultCode) {
		case 236:
			// Repeats the initData request, but only the success branch is handled; any other
			// result just closes the dialog.
			progressDialog = Utils.initProgressDialog(this);
			progressDialog.show();

			SharedPreferences sp = FreshConstants
					.getUserShared(AddressListActivity.this);
			userid = sp.getString("userid", "");
			// 获取token
			token = sp.getString("token", "");

			Map<String, String> params = new HashMap<String, String>();
			params.put("customerid", userid);
			params.put("token", token);
			params.put("default", "false");

			// 地址请求
			String ad_url = "https://www.store.example/mobile/v1/index/uri/customer.account.getAddressList";
			Log.e("newurl是多少………", ad_url);
			executeRequest(new StringRequest(ad_url, params,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {

							progressDialog.dismiss();
							Log.e("listmap的……", response);
							if (Utils.parseJsonStr(response).get("result")
									.toString().equals("1")) {
								Map<String, Object> map = (Map<String, Object>) Utils
										.parseJsonStr(response).get("data");

								listmap_comment = (List<Map<String, Object>>) map
										.get("address_list");

								adapter = new AddressListAdapter(
										AddressListActivity.this,
										listmap_comment);

								mPullRefreshListView.setAdapter(adapter);

							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Toast.makeText(AddressListActivity.this, "获取失败", Toast.LENGTH_LONG)
									.show();
							progressDialog.dismiss();
						}
					}));

			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports resume to TCAgent, paired with the onPause report below.
		TCAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}

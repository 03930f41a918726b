/*
 * Shows the logistics track for one order. initView fills the header from the launching intent's
 * extras (orderid, count, money, dqr) and wires the back and customer-service dial actions.
 * initData then posts the orderid as orderno and builds the view from the reply. Tracks entries
 * are inflated newest-first into one container that is appended to lines_wuliu1, and Packages
 * entries go to WuliuListAdapter for lv1. initData shows the dialog that initView creates, so
 * onCreate must keep that call order.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.adapter.WuliuListAdapter;
import com.draroto.utils.Utils;
import com.draroto.view.AlertDialog;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WuliuActivity extends BaseActivity {
	WuliuListAdapter adapter;
	TextView tv_ddbh2, tv_dqr2, tv_ddate2, tv_ddate3, tv_title;
	Dialog progressDialog;
	RelativeLayout rel_back;
	ListView lv1;
	ImageView iv_phone;
	LinearLayout lines_wuliu1;
	List<Map<String, Object>> listmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wuliu);
		initView();
		initData();

	}

	public void initView() {
		
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		// The null check keeps a single dialog instance if initView runs again.
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this, "数据加载中……");
		}
		lv1 = (ListView) findViewById(R.id.lv1);
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		iv_phone = (ImageView) findViewById(R.id.iv_phone);
		tv_ddate3 = (TextView) findViewById(R.id.tv_ddate3);
		tv_ddbh2 = (TextView) findViewById(R.id.tv_ddbh2);
		tv_dqr2 = (TextView) findViewById(R.id.tv_dqr2);
		tv_ddate2 = (TextView) findViewById(R.id.tv_ddate2);
		lines_wuliu1 = (LinearLayout) findViewById(R.id.lines_wuliu1);
		// Missing extras throw here and are swallowed, leaving the remaining header texts unset;
		// the money text gets a yuan suffix.
		try {
			tv_ddbh2.setText(getIntent().getExtras().getString("orderid"));
			tv_dqr2.setText(getIntent().getExtras().getString("count"));
			tv_ddate2.setText(getIntent().getExtras().getString("money")
					+ "元");
			tv_ddate3.setText(getIntent().getExtras().getString("dqr"));
		} catch (Exception e) {

		}

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("物流查询");
		rel_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});// 返回

		iv_phone.setOnClickListener(new OnClickListener() {// 电话

					@Override
					public void onClick(View v) {
						// The positive button opens the dialer with the number already filled in
						// rather than placing the call, so no call permission is used.
						new AlertDialog(WuliuActivity.this).builder()
								.setMsg("是否拨打客服热线:4000000000").setNegativeButton("", null)
								.setPositiveButton("拨打", new OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent intent = new Intent(
												Intent.ACTION_DIAL,
												Uri.parse("tel:4000000000"));
										try {
											startActivity(intent);
										} catch (Exception e) {
											// 可能的异常:
											// android.content.ActivityNotFoundException
										}
									}
								}).show();

					}
				});
	}

	public void initData() {
		progressDialog.show();
		Map<String, String> params = new HashMap<>();
		String ad_url = "https://www.shop.example/mobile/v1/index/uri/customer.account.getOrderTrack";

		try {
			// Without extras the request is sent with no orderno.
			params.put("orderno", getIntent().getExtras().getString("orderid"));
		} catch (Exception e) {
			
		}
		
		executeRequest(new StringRequest(ad_url, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						Log.e("listmap的……", arg0);
						// Only result "1" builds anything, reading the Tracks and Packages lists
						// from data.track; any other result just dismisses the dialog.
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							Map<String, Object> mapnews = (Map<String, Object>) Utils
									.parseJsonStr(arg0).get("data");
							Map<String, Object> themap = (Map<String, Object>) mapnews
									.get("track");
							List<Map<String, Object>> listmap1 = (List<Map<String, Object>>) themap
									.get("Tracks");
							List<Map<String, Object>> listmap2 = (List<Map<String, Object>>) themap
									.get("Packages");
							Map<String, Object> mapmine = new HashMap<>();
							Map<String, Object> mapmine1 = new HashMap<>();
							View vvsd = getLayoutInflater().inflate(
									R.layout.wuliu_itemlx1, null);
							LinearLayout line_wulius2 = (LinearLayout) vvsd
									.findViewById(R.id.line_wulius2);
							line_wulius2.removeAllViews();
							if (listmap1 != null) {
								// 从最新一条轨迹开始倒序添加
								for (int i = listmap1.size() - 1; i >= 0; i--) {
									View vv = getLayoutInflater().inflate(
											R.layout.wuliu_item, null);
									TextView tv_chyd = (TextView) vv
											.findViewById(R.id.tv_chyd);
									TextView tv_place = (TextView) vv
											.findViewById(R.id.tv_place);
									TextView tv_dates = (TextView) vv
											.findViewById(R.id.tv_dates);
									ImageView iv_balls = (ImageView) vv
											.findViewById(R.id.iv_balls);
									// The first row added has the highest index, so only the top
									// row gets the balls drawable. With three tracks, index 2 gets
									// balls and indices 1 and 0 get balls2.
									if (i == listmap1.size() - 1) {
										iv_balls.setImageResource(R.drawable.balls);
									} else {
										iv_balls.setImageResource(R.drawable.balls2);
									}
									
									tv_chyd.setText(listmap1.get(i).get("Info")
											.toString());
									tv_place.setText(listmap1.get(i)
											.get("Place").toString());
									tv_dates.setText(listmap1.get(i).get("Time")
											.toString());
									line_wulius2.addView(vv);
								}
							}

							// Appended to, not replacing, existing children; it is added even when
							// Tracks is null, leaving an empty container.
							lines_wuliu1.addView(vvsd);
							// A null Packages list leaves lv1 with no adapter.
							if (listmap2 != null) {
								adapter = new WuliuListAdapter(
										WuliuActivity.this, listmap2);
								lv1.setAdapter(adapter);
							}
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// Network failures dismiss the dialog and show a long toast; no retry is
						// made.
						progressDialog.dismiss();
						Toast.makeText(WuliuActivity.this, "更新失败", Toast.LENGTH_LONG).show();
					}
				}));
	}

	/**
	 * TCAgent.onResume and TCAgent.onPause are paired across the two lifecycle callbacks.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}

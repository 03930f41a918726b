/*
 * Collects a delivery address (receiver name, phone, street detail) plus a district and township
 * picked from three linked wheels, then posts it to the server as a new address or as an update.
 * The districts and townships come from the "list" extra. initJsonData and initDatas turn that
 * list into the wheel arrays under one fixed province. A "name" extra of "-1" selects add mode;
 * any other value pre-fills the form and selects update mode. On a success result either request
 * sets result code 236 and finishes.
 */
package com.draroto.activity.selfcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RegexPattern;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.CleanableEditText;
import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.draroto.view.wheel2.OnWheelChangedListener;
import com.draroto.view.wheel2.WheelViewNew;
import com.draroto.view.wheel2.ArrayWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingAddAddress extends Activity implements OnWheelChangedListener {
	Button ac_add_address_bt_add;
	CleanableEditText ac_add_address_et_username;
	CleanableEditText ac_add_address_et_phone;
	CleanableEditText ac_add_address_et_xxadd;

	TextView ac_add_address_tv1;
	TextView ac_add_address_tv2;
	TextView ac_add_address_tv3;

	String userid;
	String token;
	Dialog progressDialog;
	private RelativeLayout rel_back;
	private TextView tv_title;
	private LinearLayout lineadd;
	TextView tv_ensure;
	/**
	 * District list from the Intent: each map holds district_name, district_id and township, a
	 * list of maps with township_name and township_id; it feeds the wheels and maps chosen names
	 * back to ids.
	 */
	List<Map<String, Object>> listmap;
	TextView tv_cancel;
	LinearLayout line_dialog;
	private WheelViewNew mProvince;
	private WheelViewNew mCity;
	private WheelViewNew mArea;
	/**
	 * Always holds exactly one province name here, so the province wheel has a single row.
	 */
	private String[] mProvinceDatas;

	/**
	 * Keyed by province name, giving that province's district names in listmap order.
	 */
	private Map<String, String[]> mCitisDatasMap = new HashMap<>();
	/**
	 * 记录地区
	 */
	private Map<String, String[]> mAreaDatasMap = new HashMap<>();
	private JSONObject mJsonObj;
	private String mCurrentProviceName;
	private String mCurrentCityName;
	/**
	 * Reset to "" whenever the area wheel is rebuilt and set only when that wheel is scrolled, so
	 * "" tells the ensure handler to use the first township.
	 */
	private String mCurrentAreaName = "";
	/**
	 * Township names now shown on the area wheel; updateAreas replaces a missing entry with a
	 * one-element array holding "".
	 */
	String[] areas;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_add_address);
		// listmap must be non-null, since initJsonData reads its size right away.
		listmap = (List<Map<String, Object>>) getIntent().getSerializableExtra("list");
		initJsonData();
		initView();
		// line_dialog is bound after initView, which still works because the listeners that use it
		// run only after onCreate returns.
		line_dialog = (LinearLayout) findViewById(R.id.line_dialog);
		mProvince = (WheelViewNew) findViewById(R.id.id_province);
		mCity = (WheelViewNew) findViewById(R.id.id_city);
		mArea = (WheelViewNew) findViewById(R.id.id_area);
		// initDatas rebuilds the same arrays under the same keys that initJsonData already filled,
		// so the maps end up identical.
		initDatas();
		mProvince.setViewAdapter(new ArrayWheelAdapter<>(this, mProvinceDatas));
		// 添加change事件
		mProvince.addChangingListener(this);
		// 添加change事件
		mCity.addChangingListener(this);
		// 添加change事件
		mArea.addChangingListener(this);
		mProvince.setVisibleItems(5);
		mCity.setVisibleItems(5);
		mArea.setVisibleItems(5);

		// updateCities already ends by calling updateAreas, so this second call rebuilds the area
		// wheel with the same result.
		updateCities();
		updateAreas();
	}

	public void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		// Shown before each request and dismissed in both the response and error listeners.
		progressDialog = Utils.createLoadingDialog(this, "正在加载……");
		ac_add_address_bt_add = (Button) findViewById(R.id.ac_add_address_bt_add);
		ac_add_address_et_username = (CleanableEditText) findViewById(R.id.ac_add_address_et_username);
		ac_add_address_et_phone = (CleanableEditText) findViewById(R.id.ac_add_address_et_phone);
		ac_add_address_et_xxadd = (CleanableEditText) findViewById(R.id.ac_add_address_et_xxadd);
		ac_add_address_tv1 = (TextView) findViewById(R.id.ac_add_address_tv1);
		ac_add_address_tv2 = (TextView) findViewById(R.id.ac_add_address_tv2);
		ac_add_address_tv3 = (TextView) findViewById(R.id.ac_add_address_tv3);
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getIntent().getExtras().getString("title"));
		ac_add_address_bt_add.setText(getIntent().getExtras().getString("btn"));
		rel_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The "name" extra must be present, because equals is called on it; in update mode the six
		// extras pre-fill the form.
		if (!getIntent().getExtras().getString("name").equals("-1")) {
			ac_add_address_et_username.setText(getIntent().getExtras().getString("name"));// 收货人
			ac_add_address_et_phone.setText(getIntent().getExtras().getString("phone"));// 电话
			ac_add_address_et_xxadd.setText(getIntent().getExtras().getString("address"));// 地址
			ac_add_address_tv1.setText(getIntent().getExtras().getString("region"));// 城市
			ac_add_address_tv2.setText(getIntent().getExtras().getString("district"));// 区
			ac_add_address_tv3.setText(getIntent().getExtras().getString("township"));// 街道
		}
		tv_ensure = (TextView) findViewById(R.id.tv_ensure);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		lineadd = (LinearLayout) findViewById(R.id.lineadd);
		lineadd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before the picker panel is toggled, so the panel is not
				// left behind it.
				hideInputKeyboard(v);
				if (line_dialog.getVisibility() == View.VISIBLE) {
					line_dialog.setVisibility(View.GONE);
				} else {
					line_dialog.setVisibility(View.VISIBLE);
				}
			}
		});
		tv_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (line_dialog.getVisibility() == View.VISIBLE) {
					line_dialog.setVisibility(View.GONE);
				}
			}
		});

		tv_ensure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Copies the current wheel names into the three text views. Example: if the user
				// scrolls the district wheel to its second entry but never touches the area wheel,
				// mCurrentAreaName is "" and areas[0], that district's first township, is shown.
				ac_add_address_tv1.setText(mCurrentProviceName);
				ac_add_address_tv2.setText(mCurrentCityName);
				if(mCurrentAreaName.equals("")){
					ac_add_address_tv3.setText(areas[0]);
				}else{
					ac_add_address_tv3.setText(mCurrentAreaName);
				}

				if (line_dialog.getVisibility() == View.VISIBLE) {
					line_dialog.setVisibility(View.GONE);
				}

			}
		});

		ac_add_address_bt_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The checks run in order and the first failure shows its toast; nothing is sent
				// until all of them pass.
				if (TextUtils.isEmpty(ac_add_address_et_username.getText().toString())) {
					showToast(ShoppingAddAddress.this, "请填写用户名");
				} else if (TextUtils.isEmpty(ac_add_address_et_phone.getText().toString())) {
					showToast(ShoppingAddAddress.this, "请填写手机号");
				} else if (!RegexPattern.isPhone(ac_add_address_et_phone.getText().toString().trim())) {
					showToast(ShoppingAddAddress.this, "请填写正确的手机号");
				} else if (TextUtils.isEmpty(ac_add_address_tv1.getText().toString()) || TextUtils.isEmpty(ac_add_address_tv2.getText().toString())
						|| TextUtils.isEmpty(ac_add_address_tv3.getText().toString())) {
					showToast(ShoppingAddAddress.this, "请完善地址信息");
				} else if (TextUtils.isEmpty(ac_add_address_et_xxadd.getText().toString())) {
					showToast(ShoppingAddAddress.this, "请填写详细地址");
				} else {

					if (getIntent().getExtras().getString("name").equals("-1")) {
						String str_district_id = "";
						String str_town_id = "";
						// Maps the chosen district and township names back to their ids by a
						// linear search of listmap. A name that matches no entry leaves its id as
						// "". If names repeat, the last match wins.
						for (int i = 0; i < listmap.size(); i++) {
							if (ac_add_address_tv2.getText().toString().equals(listmap.get(i).get("district_name").toString())) {
								str_district_id = listmap.get(i).get("district_id").toString();
								List<Map<String, Object>> listmap_town = (List<Map<String, Object>>) listmap.get(i).get("township");
								for (int j = 0; j < listmap_town.size(); j++) {
									if (ac_add_address_tv3.getText().toString().equals(listmap_town.get(j).get("township_name").toString())) {
										str_town_id = listmap_town.get(j).get("township_id").toString();
									}
								}
							}
						}

						// userid and token come from the user shared preferences and default to ""
						// when absent.
						SharedPreferences sp = FreshConstants.getUserShared(ShoppingAddAddress.this);
						userid = sp.getString("userid", "");
						token = sp.getString("token", "");
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						// city, region_id and district_type are sent as fixed values whatever is
						// picked on the wheels.
						params.put("city", "上海");
						params.put("company", "");
						params.put("customerid", userid);
						params.put("district_id", str_district_id);// 区id
						params.put("district_type", "1");
						params.put("fax", "");
						params.put("is_default", "");// 是否设为默认地址
						params.put("postcode", "");
						params.put("region_id", "0");
						params.put("street", ac_add_address_et_xxadd.getText().toString());
						params.put("telephone", ac_add_address_et_phone.getText().toString());
						params.put("token", token);
						params.put("township_id", str_town_id);
						params.put("username", ac_add_address_et_username.getText().toString());
						executeRequest(new StringRequest("https://www.grocer.example/mobile/v1/index/uri/customer.account.addAddressInfo", params, new Response.Listener<String>() {
							@Override
							public void onResponse(String arg0) {
								progressDialog.dismiss();
								Log.e("arg0个人信息是多少………………", arg0);
								// Result "1" toasts, sets result 236 and finishes. Result "0"
								// whose data errmsg is "invalid customer token." opens the token
								// dialog. Any other reply only dismisses the loading dialog and
								// leaves the form open.
								if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
									showToast(ShoppingAddAddress.this, "添加成功");
									Intent intent = new Intent();
									setResult(236, intent);
									finish();
								} else if (Utils.parseJsonStr(arg0).get("result").toString().equals("0")) {
									Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
									if (pointmap.containsKey("errmsg") && pointmap.get("errmsg").equals("invalid customer token.")) {
										FreshConstants.operateDialog(ShoppingAddAddress.this, getResources().getString(R.string.token_unused));
									}
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// On a network error the loading dialog is closed with no message,
								// and the form keeps its input so the button can be pressed again.
								progressDialog.dismiss();

							}
						}));

					} else {
						// customer_address_id
						String str_district_id = "";
						String str_town_id = "";
						// Same name-to-id lookup as in the add branch.
						for (int i = 0; i < listmap.size(); i++) {
							if (ac_add_address_tv2.getText().toString().equals(listmap.get(i).get("district_name").toString())) {
								str_district_id = listmap.get(i).get("district_id").toString();
								List<Map<String, Object>> listmap_town = (List<Map<String, Object>>) listmap.get(i).get("township");
								for (int j = 0; j < listmap_town.size(); j++) {
									if (ac_add_address_tv3.getText().toString().equals(listmap_town.get(j).get("township_name").toString())) {
										str_town_id = listmap_town.get(j).get("township_id").toString();
									}
								}
							}
						}

						SharedPreferences sp = FreshConstants.getUserShared(ShoppingAddAddress.this);
						userid = sp.getString("userid", "");
						token = sp.getString("token", "");
						progressDialog.show();
						Map<String, String> params = new HashMap<String, String>();
						// Differs from the add request only by this customer_address_id, taken
						// from the "addressid" extra, and by the endpoint.
						params.put("customer_address_id", getIntent().getExtras().getString("addressid"));
						params.put("city", "上海");
						params.put("company", "");
						params.put("customerid", userid);
						params.put("district_id", str_district_id);// 区id
						params.put("district_type", "1");
						params.put("fax", "");
						params.put("is_default", "");// 是否设为默认地址
						params.put("postcode", "");
						params.put("region_id", "0");
						params.put("street", ac_add_address_et_xxadd.getText().toString());
						params.put("telephone", ac_add_address_et_phone.getText().toString());
						params.put("token", token);
						params.put("township_id", str_town_id);
						params.put("username", ac_add_address_et_username.getText().toString());
						executeRequest(new StringRequest("https://www.grocer.example/mobile/v1/index/uri/customer.account.updateAddressInfo", params, new Response.Listener<String>() {
							@Override
							public void onResponse(String arg0) {
								progressDialog.dismiss();
								Log.e("arg0个人信息是多少………………", arg0);
								// Only result "1" is acted on here; every other reply just closes
								// the loading dialog.
								if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
									showToast(ShoppingAddAddress.this, "修改成功");
									Intent intent = new Intent();
									setResult(236, intent);
									finish();
								}
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								progressDialog.dismiss();

							}
						}));
					}
				}
			}
		});

	}

	@Override
	public void onChanged(WheelViewNew wheel, int oldValue, int newValue) {
		// A province change rebuilds the city and area wheels, and a city change rebuilds the area
		// wheel. An area change records the township at newValue in the current city's array.
		if (wheel == mProvince) {
			updateCities();
		} else if (wheel == mCity) {
			updateAreas();
		} else if (wheel == mArea) {
			mCurrentAreaName = mAreaDatasMap.get(mCurrentCityName)[newValue];
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Only touches that no child view consumed reach this handler, so tapping empty space
		// hides the keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (ShoppingAddAddress.this.getCurrentFocus() != null && ShoppingAddAddress.this.getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(ShoppingAddAddress.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}

	protected void hideInputKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Hides the keyboard for the window that holds v, whichever view has focus.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	protected void showInputKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(v, 0);
	}

	/**
	 * 根据当前的市，更新区WheelView的信息
	 */
	private void updateAreas() {
		// Precondition: mCurrentProviceName must already be set by updateCities. Example: with
		// city index 2 this reads mCitisDatasMap.get("上海")[2] and then that district's townships.
		int pCurrent = mCity.getCurrentItem();
		System.out.println("地址管理是多少？" + mCitisDatasMap.get(mCurrentProviceName)[pCurrent] + mCurrentProviceName);
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
		areas = mAreaDatasMap.get(mCurrentCityName);
		if (areas == null) {
			areas = new String[]{""};
		}
		mArea.setViewAdapter(new ArrayWheelAdapter<>(this, areas));
		// Clearing the name and selecting item 0 keeps the ensure handler's fallback to areas[0]
		// in step with the wheel.
		mCurrentAreaName = "";
		mArea.setCurrentItem(0);
	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities() {
		int pCurrent = mProvince.getCurrentItem();
		// With a single province the index is always 0.
		mCurrentProviceName = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		// A province with no district entry gets a one-row wheel holding "".
		if (cities == null) {
			cities = new String[]{""};
		}
		mCity.setViewAdapter(new ArrayWheelAdapter<>(this, cities));
		// The city wheel is reset to its first row before the areas are rebuilt, so updateAreas
		// reads index 0.
		mCity.setCurrentItem(0);
		updateAreas();
	}

	/**
	 * 根据传入的区及街道列表生成省市区数据
	 */

	private void initDatas() {
		// The outer loop runs once for the single fixed province. Each district name keys an array
		// of its township names. Example: two districts, the first with three townships, give a
		// city array of length 2 and a three-element area entry for the first district. A repeated
		// district name overwrites the earlier townships.
		mProvinceDatas = new String[1];
		for (int i = 0; i < 1; i++) {
			String province = "上海";
			mProvinceDatas[i] = province;
			String[] mCitiesDatas = new String[listmap.size()];
			for (int z = 0;z < listmap.size();z++) {
				String city = listmap.get(z).get("district_name").toString();
				mCitiesDatas[z] = listmap.get(z).get("district_name").toString();
				List<Map<String, Object>> listmapss = (List<Map<String, Object>>) listmap.get(z).get("township");
				String[] mAreasDatas = new String[listmapss.size()];
				for (int k = 0; k < listmapss.size(); k++) {
					String area = listmapss.get(k).get("township_name").toString();
					mAreasDatas[k] = area;
				}
				mAreaDatasMap.put(city, mAreasDatas);
			}
			mCitisDatasMap.put(province, mCitiesDatas);
		}

	}

	/**
	 * 生成省市区数据，并从assets文件夹中读取省市区的json文件，然后转化为json对象
	 */
	private void initJsonData() {
		// Builds the same province, district and township arrays as initDatas before reading the
		// asset file.
		mProvinceDatas = new String[1];
		for (int i = 0; i < 1; i++) {
			String province = "上海";
			mProvinceDatas[i] = province;
			String[] mCitiesDatas = new String[listmap.size()];
			for (int z = 0;z < listmap.size();z++) {
				String city = listmap.get(z).get("district_name").toString();
				mCitiesDatas[z] = listmap.get(z).get("district_name").toString();
				List<Map<String, Object>> listmapss = (List<Map<String, Object>>) listmap.get(z).get("township");
				String[] mAreasDatas = new String[listmapss.size()];
				for (int k = 0; k < listmapss.size(); k++) {
					String area = listmapss.get(k).get("township_name").toString();
					mAreasDatas[k] = area;
				}
				mAreaDatasMap.put(city, mAreasDatas);
			}
			mCitisDatasMap.put(province, mCitiesDatas);
		}
		try {
			StringBuffer sb = new StringBuffer();
			// Reads city.json from assets in 1024-byte chunks, decoding each chunk as GBK, and
			// parses the whole text into mJsonObj.
			InputStream is = getAssets().open("city.json");
			int len;
			byte[] buf = new byte[1024];
			while ((len = is.read(buf)) != -1) {
				sb.append(new String(buf, 0, len,"gbk"));
			}
			is.close();
			mJsonObj = new JSONObject(sb.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public void showToast(Activity ac, String str) {
		Toast.makeText(ac, str, Toast.LENGTH_SHORT).show();
	}

	protected void executeRequest(Request request) {
		// Every request from this screen goes through RequestManager, with this activity passed
		// alongside it.
		RequestManager.addRequest(request, this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// TCAgent is told of every resume here and of the matching pause in onPause.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

}

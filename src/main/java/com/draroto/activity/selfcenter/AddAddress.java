/*
 * Collects a delivery address (name, phone, a three-level region chosen on scroll wheels, and a
 * street line) and sends it to the server as either a new address or an update. Region data comes
 * from the intent's "list" extra: each entry is a district with "district_name", "district_id" and
 * a "township" list of maps holding "township_name" and "township_id". That list becomes one fixed
 * province whose cities are the districts and whose areas are the townships. Wheel changes flow
 * through updateCities and updateAreas, which keep the current names and the areas array in step,
 * and the confirm button copies them into the three region text views. On submit, those names are
 * matched back against the list to recover ids, and the "name" extra picks the add call ("-1") or
 * the update call.
 */
package com.draroto.activity.selfcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RegexPattern;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.CleanableEditText;
import com.tendcloud.tenddata.TCAgent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.draroto.view.wheel2.OnWheelChangedListener;
import com.draroto.view.wheel2.WheelViewNew;
import com.draroto.view.wheel2.ArrayWheelAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the change listener of all three wheels, so every scroll lands in onChanged.
 */
public class AddAddress extends BaseActivity implements OnWheelChangedListener{

	/**
	 * Built once in initView, shown just before each request and dismissed in both the success and
	 * the error callback.
	 */
	Dialog progressDialog;
	private RelativeLayout rel_back;
	private TextView tv_title;
	
	private LinearLayout lineadd;
	
	TextView tv_cancel;
	TextView tv_ensure;
	/**
	 * Panel holding the three wheels; lineadd toggles it, and both cancel and confirm hide it.
	 */
	LinearLayout line_dialog;
	
	CleanableEditText ac_add_address_et_username;//用户名
	CleanableEditText ac_add_address_et_phone;//手机号
	
	/**
	 * The texts in these three views are later compared by exact string with listmap names to find
	 * ids, so they must match district and township names character for character.
	 */
	TextView ac_add_address_tv1;//省份
	TextView ac_add_address_tv2;//县城
	TextView ac_add_address_tv3;//乡镇
	CleanableEditText ac_add_address_et_xxadd;//详细地址
	
	Button ac_add_address_bt_add;//添加地址
	
	/**
	 * District list from the intent; it feeds both the wheel data and the id lookup on submit.
	 */
	List<Map<String, Object>> listmap;
	/**
	 * Both are read from the user shared preferences only at submit time, not at start-up.
	 */
	String userid;
	String token;

	/**
	 * 所有省
	 */
	private String[] mProvinceDatas;
	/**
	 * key - 省 value - 市s
	 */
	private Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/**
	 * key - 市 values - 区s
	 */
	private Map<String, String[]> mAreaDatasMap = new HashMap<String, String[]>();

	
	/**
	 * Contents of the area wheel for the current city. updateAreas never leaves it null, so the
	 * confirm handler can always read element 0.
	 */
	String[] areas;

	private WheelViewNew mProvince;
	private WheelViewNew mCity;
	private WheelViewNew mArea;

	/**
	 * 当前省的名称
	 */
	private String mCurrentProviceName;
	/**
	 * 当前市的名称
	 */
	private String mCurrentCityName;
	/**
	 * 当前区的名称
	 */
	private String mCurrentAreaName = "";

	/**
	 * Filled from the city.json asset in initJsonData; stays null if reading or parsing fails.
	 */
	private JSONObject mJsonObj;

	
	/**
	 * Section labels and underline views for the four input rows; the touch listeners below
	 * highlight one row at a time.
	 */
	private TextView tv_reg_phone;
	private TextView tv_reg_ver;
	private TextView tv_reg_pwd;
	private TextView tv_reg_phone2;
	private View v_1,v_2,v_3,v_4;
	private LinearLayout ac_add_address_ll_three;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: listmap must be set before initJsonData and initDatas read it, and
		// initDatas must run before mProvinceDatas goes into the province adapter.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_add_address);
		
		try{
			// If the cast throws, an empty list is used instead.
			listmap = (List<Map<String, Object>>) getIntent().getSerializableExtra("list");
		}catch(Exception e){
			listmap =new ArrayList<Map<String,Object>>();
		}
		// Builds the province, city and area maps from listmap and loads the asset JSON.
		initJsonData();

		initView();
		
		line_dialog = (LinearLayout) findViewById(R.id.line_dialog);
		mProvince = (WheelViewNew) findViewById(R.id.id_province);
		mCity = (WheelViewNew) findViewById(R.id.id_city);
		mArea = (WheelViewNew) findViewById(R.id.id_area);
		// Rebuilds the same maps from listmap; the puts reuse the same keys, so the maps end up
		// with the same content.
		initDatas();
		mProvince.setViewAdapter(new ArrayWheelAdapter<String>(this, mProvinceDatas));
		// 添加change事件
		mProvince.addChangingListener(this);
		// 添加change事件
		mCity.addChangingListener(this);
		// 添加change事件
		mArea.addChangingListener(this);
		mProvince.setVisibleItems(5);
		mCity.setVisibleItems(5);
		mArea.setVisibleItems(5);
		// Selects the only province and its first city, which fills the city and area wheels.
		// updateCities already calls updateAreas, so the next call only resets the area wheel to
		// index 0 again.
		updateCities();
		updateAreas();
	}

	
	/**
	 * Binds the views, sets up the row highlighting, fills the title and button text from extras,
	 * pre-fills fields in edit mode, and wires the picker and submit actions.
	 */
	public void initView(){
		
		progressDialog = Utils.createLoadingDialog(AddAddress.this, "正在加载……");
		
		ac_add_address_ll_three = (LinearLayout) findViewById(R.id.ac_add_address_ll_three);
		ac_add_address_bt_add = (Button) findViewById(R.id.ac_add_address_bt_add);
		
		ac_add_address_et_username = (CleanableEditText) findViewById(R.id.ac_add_address_et_username);
		ac_add_address_et_phone = (CleanableEditText) findViewById(R.id.ac_add_address_et_phone);
		ac_add_address_et_xxadd = (CleanableEditText) findViewById(R.id.ac_add_address_et_xxadd);
		ac_add_address_tv1  = (TextView) findViewById(R.id.ac_add_address_tv1);
		ac_add_address_tv2  = (TextView) findViewById(R.id.ac_add_address_tv2);
		ac_add_address_tv3  = (TextView) findViewById(R.id.ac_add_address_tv3);
		
		tv_reg_phone = (TextView) findViewById(R.id.tv_reg_phone);
		tv_reg_ver = (TextView) findViewById(R.id.tv_reg_ver);
		tv_reg_pwd = (TextView) findViewById(R.id.tv_reg_pwd);
		tv_reg_phone2 = (TextView) findViewById(R.id.tv_reg_phone2);
		v_1 = findViewById(R.id.v_1);
		v_2 = findViewById(R.id.v_2);
		v_3 = findViewById(R.id.v_3);
		v_4 = findViewById(R.id.v_4);
	
		// Each touch listener turns its own label green and gives its underline a 2-pixel height,
		// while the other three go black and grey at 1 pixel. Returning false lets the event still
		// reach the field, so focus and the cursor behave normally.
		ac_add_address_et_username.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	tv_reg_phone.setTextColor(getResources().getColor(R.color.green));
	        	v_1.setBackgroundResource(R.color.green);
	        	
	        	tv_reg_ver.setTextColor(getResources().getColor(R.color.black));
	        	v_2.setBackgroundResource(R.color.grey);
	        	tv_reg_pwd.setTextColor(getResources().getColor(R.color.black));
	        	v_3.setBackgroundResource(R.color.grey);
	        	tv_reg_phone2.setTextColor(getResources().getColor(R.color.black));
	        	v_4.setBackgroundResource(R.color.grey);
	        	
	        	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
	        	v_1.setLayoutParams(lp1);
	        	LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_2.setLayoutParams(lp2);
	        	LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_3.setLayoutParams(lp3);
	        	LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_4.setLayoutParams(lp4);
	            return false;
	        }
	    });		
	
		ac_add_address_et_phone.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	tv_reg_ver.setTextColor(getResources().getColor(R.color.green));
	        	v_2.setBackgroundResource(R.color.green);
	        	tv_reg_phone.setTextColor(getResources().getColor(R.color.black));
	        	v_1.setBackgroundResource(R.color.grey);
	        	
	        	tv_reg_pwd.setTextColor(getResources().getColor(R.color.black));
	        	v_3.setBackgroundResource(R.color.grey);
	        	tv_reg_phone2.setTextColor(getResources().getColor(R.color.black));
	        	v_4.setBackgroundResource(R.color.grey);
	        	
	        	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_1.setLayoutParams(lp1);
	        	LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
	        	v_2.setLayoutParams(lp2);
	        	LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_3.setLayoutParams(lp3);
	        	LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_4.setLayoutParams(lp4);
	            return false;
	        }
	    });	
		
		// The region row is a layout, not an edit text; touching it highlights the third label and
		// underline.
		ac_add_address_ll_three.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	tv_reg_pwd.setTextColor(getResources().getColor(R.color.green));
	        	v_3.setBackgroundResource(R.color.green);
	        	tv_reg_phone.setTextColor(getResources().getColor(R.color.black));
	        	v_1.setBackgroundResource(R.color.grey);
	        	
	        	tv_reg_ver.setTextColor(getResources().getColor(R.color.black));
	        	v_2.setBackgroundResource(R.color.grey);
	        	tv_reg_phone2.setTextColor(getResources().getColor(R.color.black));
	        	v_4.setBackgroundResource(R.color.grey);
	        	
	        	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_1.setLayoutParams(lp1);
	        	LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_2.setLayoutParams(lp2);
	        	LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
	        	v_3.setLayoutParams(lp3);
	        	LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_4.setLayoutParams(lp4);
	            return false;
	        }
	    });	
		
		ac_add_address_et_xxadd.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	        	tv_reg_phone2.setTextColor(getResources().getColor(R.color.green));
	        	v_4.setBackgroundResource(R.color.green);
	        	tv_reg_phone.setTextColor(getResources().getColor(R.color.black));
	        	v_1.setBackgroundResource(R.color.grey);
	        	
	        	tv_reg_ver.setTextColor(getResources().getColor(R.color.black));
	        	v_2.setBackgroundResource(R.color.grey);
	        	tv_reg_pwd.setTextColor(getResources().getColor(R.color.black));
	        	v_3.setBackgroundResource(R.color.grey);
	        	
	        	LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_1.setLayoutParams(lp1);
	        	LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_2.setLayoutParams(lp2);
	        	LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	        	v_3.setLayoutParams(lp3);
	        	LinearLayout.LayoutParams lp4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
	        	v_4.setLayoutParams(lp4);
	            return false;
	        }
	    });	

		 rel_back =(RelativeLayout)findViewById(R.id.rel_back);
		 tv_title =(TextView)findViewById(R.id.tv_title);
			// The intent must carry extras. getExtras() is used without a null check here and in
			// every later branch.
			tv_title.setText(getIntent().getExtras().getString("title"));
			ac_add_address_bt_add.setText(getIntent().getExtras().getString("btn"));
			rel_back.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					finish();
				}
			}); 
			
			// A "name" extra of "-1" marks add mode. Any other value is edit mode, and the
			// existing address is shown from the "region", "district" and "township" extras in the
			// three region views.
			if (!getIntent().getExtras().getString("name").equals("-1")) {
				ac_add_address_et_username.setText(getIntent().getExtras().getString("name"));
				ac_add_address_et_phone.setText(getIntent().getExtras().getString("phone"));
				ac_add_address_et_xxadd.setText(getIntent().getExtras().getString("address"));
				ac_add_address_tv1.setText(getIntent().getExtras().getString("region"));
				ac_add_address_tv2.setText(getIntent().getExtras().getString("district"));
				ac_add_address_tv3.setText(getIntent().getExtras().getString("township"));
				
			}
			
			tv_ensure = (TextView) findViewById(R.id.tv_ensure);
			tv_cancel = (TextView) findViewById(R.id.tv_cancel);
			lineadd = (LinearLayout) findViewById(R.id.lineadd);
			
			// Hides the keyboard first so it does not cover the wheels, then flips the picker's
			// visibility.
			lineadd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					hideInputKeyboard(v);
					if (line_dialog.getVisibility() == View.VISIBLE) {
						line_dialog.setVisibility(View.GONE);
					}else {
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

			// Copies the wheel state into the region views. Example: the user moves the city wheel
			// to district B and never touches the area wheel; updateAreas has reset
			// mCurrentAreaName to "", so B's first township, areas[0], is shown.
			tv_ensure.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ac_add_address_tv1.setText(mCurrentProviceName);
					ac_add_address_tv2.setText(mCurrentCityName);
					
					if (mCurrentAreaName.equals("")) {
						ac_add_address_tv3.setText(areas[0]);
					}else {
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
					// Checks run in order, and only the first failure shows a toast: username,
					// phone present, trimmed phone matching RegexPattern.isPhone, all three region
					// texts, then the street.
					if (TextUtils.isEmpty(ac_add_address_et_username.getText().toString())) {
						showToast(AddAddress.this, "请填写用户名");
					}else if (TextUtils.isEmpty(ac_add_address_et_phone.getText().toString())) {
						showToast(AddAddress.this, "请填写手机号");
					}else if (!RegexPattern.isPhone(ac_add_address_et_phone.getText().toString().trim())) {
						showToast(AddAddress.this, "请填写正确的手机号");
					} else if (TextUtils.isEmpty(ac_add_address_tv1.getText().toString()) || TextUtils.isEmpty(ac_add_address_tv2.getText().toString()) || TextUtils.isEmpty(ac_add_address_tv3.getText().toString())) {
						showToast(AddAddress.this, "请完善地址信息");
					}else if (TextUtils.isEmpty(ac_add_address_et_xxadd.getText().toString())) {
						showToast(AddAddress.this, "请填写详细地址");
					}else {
						
						// Add mode.
						if (getIntent().getExtras().getString("name").equals("-1")) {
							String str_district_id ="";
							String str_town_id ="";
							// Looks up ids by the shown names. Example: if tv2 shows "B" and entry
							// 1 has that district_name, its district_id is taken and only that
							// entry's townships are searched for tv3's name. With no match, the id
							// stays ""; if names repeat, the last match wins.
							for (int i = 0; i < listmap.size(); i++) {
								if (ac_add_address_tv2.getText().toString().equals(listmap.get(i).get("district_name").toString())) {
									str_district_id=listmap.get(i).get("district_id").toString();
					
									List<Map<String,Object>> listmap_town = (List<Map<String, Object>>) listmap.get(i).get("township");
							
									for (int j = 0; j < listmap_town.size(); j++) {
										if (ac_add_address_tv3.getText().toString().equals(listmap_town.get(j).get("township_name").toString())) {
											str_town_id=listmap_town.get(j).get("township_id").toString();
										}
									}
								}
							}
							
							SharedPreferences sp = FreshConstants.getUserShared(AddAddress.this);
							userid = sp.getString("userid", "");
							token = sp.getString("token", "");
							
							// Shown before sending; both callbacks below dismiss it.
							progressDialog.show();
							// Apart from user input and ids, the values are fixed: the same city
							// name as the single province, district_type "1", region_id "0", and
							// empty company, fax, postcode and is_default.
							Map<String, String> params = new HashMap<String, String>();  
							params.put("city","上海");  
							params.put("company","");  
							params.put("customerid",userid);
							params.put("district_id",str_district_id);
							params.put("district_type","1");
							params.put("fax","");
							params.put("is_default","");
							params.put("postcode","");
							params.put("region_id","0");
							params.put("street",ac_add_address_et_xxadd.getText().toString());
							params.put("telephone",ac_add_address_et_phone.getText().toString());
							params.put("token",token);
							params.put("township_id",str_town_id);
							params.put("username",ac_add_address_et_username.getText().toString());
							
							// Sends the request through executeRequest, which queues it via
							// RequestManager.
							executeRequest(new StringRequest("https://api.grocer.example/mobile/v1/index/uri/customer.account.addAddressInfo", params,new Response.Listener<String>() {

								@Override
								public void onResponse(String arg0) {
									progressDialog.dismiss();
									Log.e("arg0个人信息是多少……………………", arg0);
									// A "result" of "1" means success. The response string is
									// parsed again on every access.
									if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
										String customer_address_id="";
										// If reading customer_address_id throws, an error toast
										// appears, but the flow still continues with an empty id
										// and the success toast.
										try{
											customer_address_id = ((Map<String, Object>)Utils.parseJsonStr(arg0).get("data")).get("customer_address_id").toString();
										}catch(Exception e){
											showToast(AddAddress.this, "请求异常");
										}
										showToast(AddAddress.this, "添加成功");
										Intent intent = new Intent();
										intent.putExtra("addressid", customer_address_id);
										// Result code 236 tells the caller an address was saved;
										// "addressid" carries the new id.
										setResult(236, intent);
										finish();
									}else if (Utils.parseJsonStr(arg0).get("result").toString().equals("0")) {
										//token过期重新登录
										Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
										// For result "0", only the invalid-token errmsg is
										// handled, by opening the token_unused dialog; any other
										// outcome just leaves the screen open.
										if (pointmap.containsKey("errmsg") && pointmap.get("errmsg").equals("invalid customer token.")) {
											FreshConstants.operateDialog(AddAddress.this,getResources().getString(R.string.token_unused));
										}
									}
									
								}
							
							},new Response.ErrorListener() {
			  
								@Override
								public void onErrorResponse(VolleyError arg0) {
									// A network error only dismisses the dialog; no message is
									// shown.
									progressDialog.dismiss();
								}
							}) );
							
						}else {
							
							// Edit mode: the same name-to-id lookup as the add branch.
							String str_district_id ="";
							String str_town_id ="";
							for (int i = 0; i < listmap.size(); i++) {
								if (ac_add_address_tv2.getText().toString().equals(listmap.get(i).get("district_name").toString())) {
									str_district_id=listmap.get(i).get("district_id").toString();
					
									List<Map<String,Object>> listmap_town = (List<Map<String, Object>>) listmap.get(i).get("township");
							
									for (int j = 0; j < listmap_town.size(); j++) {
										if (ac_add_address_tv3.getText().toString().equals(listmap_town.get(j).get("township_name").toString())) {
											str_town_id=listmap_town.get(j).get("township_id").toString();
										}
									}
								}
							}
							
							SharedPreferences sp = FreshConstants.getUserShared(AddAddress.this);
							userid = sp.getString("userid", "");
							token = sp.getString("token", "");
							
							progressDialog.show();
							Map<String, String> params = new HashMap<String, String>();  
							
							// The "addressid" extra identifies the record being updated; the other
							// parameters match the add call.
							params.put("customer_address_id",getIntent().getExtras().getString("addressid"));
							params.put("city","上海");  
							params.put("company","");  
							params.put("customerid",userid);
							params.put("district_id",str_district_id);
							params.put("district_type","1");
							params.put("fax","");
							params.put("is_default","");
							params.put("postcode","");
							params.put("region_id","0");
							params.put("street",ac_add_address_et_xxadd.getText().toString());
							params.put("telephone",ac_add_address_et_phone.getText().toString());
							params.put("token",token);
							params.put("township_id",str_town_id);
							params.put("username",ac_add_address_et_username.getText().toString());
							
							executeRequest(new StringRequest("https://api.grocer.example/mobile/v1/index/uri/customer.account.updateAddressInfo", params,new Response.Listener<String>() {

								@Override
								public void onResponse(String arg0) {
									progressDialog.dismiss();
									Log.e("arg0个人信息是多少……………………", arg0);
									// Only "1" is handled: it returns code 236 with an empty
									// intent and closes. Other results leave the screen as it is.
									if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
										
										showToast(AddAddress.this, "修改成功");
										Intent intent = new Intent();
										setResult(236, intent);
										finish();
									}
								}
							
							},new Response.ErrorListener() {
			  
								@Override
								public void onErrorResponse(VolleyError arg0) {
									progressDialog.dismiss();
								}
							}) );
							
						}
						
					}
				}
			});
				
	}
	

	@Override
	public void onChanged(WheelViewNew wheel, int oldValue, int newValue) {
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
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
		if (event.getAction() == MotionEvent.ACTION_DOWN) {  
	    if (getCurrentFocus() != null  
	            && getCurrentFocus().getWindowToken() != null) {  
	        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  
	                InputMethodManager.HIDE_NOT_ALWAYS);  
	        }  
	    }
	   return super.onTouchEvent(event);  
	}
	
	 /** 
     * 隐藏输入法键盘 
     */  
	 @Override
	 protected void hideInputKeyboard(View v) {  
          InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
          imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
    }  
	 
    protected void showInputKeyboard(View v){
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
    	imm.showSoftInput(v, 0);
    }
	/**
	 * 根据当前的市，更新区WheelView的信息
	 */
	private void updateAreas()
	{
		int pCurrent = mCity.getCurrentItem();
		
		System.out.println("地址管理是多少？"+mCitisDatasMap.get(mCurrentProviceName)[pCurrent]+mCurrentProviceName);
		mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[pCurrent];
		areas = mAreaDatasMap.get(mCurrentCityName);

		// A city with no area entry gets a one-element array holding an empty string, so the wheel
		// has an item and areas[0] is always valid.
		if (areas == null)
		{
			areas = new String[]
			{ "" };
		}
		mArea.setViewAdapter(new ArrayWheelAdapter<String>(this, areas));
		mCurrentAreaName = "";
		mArea.setCurrentItem(0);
	}

	/**
	 * 根据当前的省，更新市WheelView的信息
	 */
	private void updateCities()
	{
		int pCurrent = mProvince.getCurrentItem();
		mCurrentProviceName = mProvinceDatas[pCurrent];
		String[] cities = mCitisDatasMap.get(mCurrentProviceName);
		// Same empty-string fallback as for areas, used when the province has no city array.
		if (cities == null)
		{
			cities = new String[]
			{ "" };
		}
		mCity.setViewAdapter(new ArrayWheelAdapter<String>(this, cities));
		mCity.setCurrentItem(0);
		updateAreas();
	}

	/**
	 * 根据listmap生成省、市、区的数据
	 */
	private void initDatas()
	{
		mProvinceDatas = new String[1];
		String mCitiesDatas[];
		
		for(int i=0;i<1;i++){
			String name="上海";
			mProvinceDatas[i]=name;
			mCitiesDatas=new String[listmap.size()];
			for(int z=0;z<listmap.size();z++){
				String cityName=listmap.get(z).get("district_name").toString();
				mCitiesDatas[z]=listmap.get(z).get("district_name").toString();
				List<Map<String,Object>> listmapss = (List<Map<String, Object>>) listmap.get(z).get("township");
				String []mAreasDatas = new String[listmapss.size()];
				for (int k = 0; k < listmapss.size(); k++) {
					String areaName = listmapss.get(k).get("township_name").toString();
					mAreasDatas[k]=areaName;
				}
				mAreaDatasMap.put(cityName, mAreasDatas);

			}
			mCitisDatasMap.put(name, mCitiesDatas);
		}
	}

	/**
	 * 根据listmap生成省、市、区的数据，并从assets文件夹中读取省市区的json文件，转化为json对象
	 */
	private void initJsonData()
	{
		mProvinceDatas = new String[1];
		String mCitiesDatas[];
		
		for(int i=0;i<1;i++){
			String name="上海";
			mProvinceDatas[i]=name;
			mCitiesDatas=new String[listmap.size()];
			for(int z=0;z<listmap.size();z++){
				String cityName=listmap.get(z).get("district_name").toString();
				mCitiesDatas[z]=listmap.get(z).get("district_name").toString();
				List<Map<String,Object>> listmapss = (List<Map<String, Object>>) listmap.get(z).get("township");
				String []mAreasDatas = new String[listmapss.size()];
				for (int k = 0; k < listmapss.size(); k++) {
					String areaName = listmapss.get(k).get("township_name").toString();
					mAreasDatas[k]=areaName;
				}
				mAreaDatasMap.put(cityName, mAreasDatas);

			}
			mCitisDatasMap.put(name, mCitiesDatas);
		}
		
		try
		{
			// Reads the asset in 1024-byte chunks and decodes each chunk as GBK before joining the
			// text.
			StringBuffer sb = new StringBuffer();
			InputStream is = getAssets().open("city.json");
			int len = -1;
			byte[] buf = new byte[1024];
			while ((len = is.read(buf)) != -1)
			{
				sb.append(new String(buf, 0, len, "gbk"));
			}
			is.close();
			mJsonObj = new JSONObject(sb.toString());
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void showToast(Activity mActivity, String str) {
		Toast.makeText(mActivity, str, Toast.LENGTH_SHORT).show();
	}
	@Override
	protected void executeRequest(Request request) {
		RequestManager.addRequest(request, this);
	}

    @Override
    protected void onResume() {
        super.onResume();
        // TCAgent.onResume here and TCAgent.onPause below are paired with the activity's own
        // resume and pause.
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }
}

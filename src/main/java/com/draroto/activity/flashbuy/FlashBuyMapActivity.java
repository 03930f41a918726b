/*
 * Shows a map screen where the user finds a delivery point and picks a nearby vehicle to order
 * from. The device fix from FlashBDLocationListener fills the address box and mMyLat/mMyLng.
 * Confirming the address geocodes it into lat/lon and draws a circle of radius mRange around it.
 * initCartData then fetches vehicles for that point and drawCart places one marker per vehicle. A
 * marker tap compares the vehicle's distance with its shipping_range and search_range to choose a
 * dialog or open FlashBuyProductActivity. isLocationSuccess is toggled by changeVisibilityView and
 * decides whether the address box can be edited and whether marker taps are accepted.
 */
package com.draroto.activity.flashbuy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMarkerClickListener;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeOption;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.draroto.activity.R;
import com.draroto.utils.DensityUtils;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.AlertDialog;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlashBuyMapActivity extends Activity implements OnClickListener, OnMarkerClickListener {

	private final String TAG = FlashBuyMapActivity.class.getSimpleName();
	private MapView mMapView = null;
	private EditText et_address;
	private View mBtLocation;
	private View mBtHelp;
	private boolean isLocationSuccess;
	private ViewGroup mLine1View;
	private BaiduMap mBaiduMap;
	/**
	 * Markers currently on the map, one per vehicle; each carries its vehicle map as JSON under
	 * "cart" so onMarkerClick can rebuild it.
	 */
	private List<Marker> mMarkerList = new ArrayList<Marker>();
	private List<Map<String, Object>> mCartData;
	/**
	 * Radius in meters of the drawn circle; set once from the first vehicle whose shipping_range
	 * parses, while it is still 0.
	 */
	private int mRange = 0;
	private View mBtOk;
	private Overlay mCircleOverlay;
	/**
	 * Only removed in removeMarker; nothing shown here assigns it, so it stays null.
	 */
	private Overlay mCircleCenterOverlay;

	/**
	 * Device latitude from the last location fix; sent by getNearAddress and commitLocation,
	 * unlike lat/lon which hold the geocoded address.
	 */
	private double mMyLat;

	private double mMyLng;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map SDK must be initialised before setContentView inflates the layout that holds the
		// MapView.
		SDKInitializer.initialize(getApplicationContext());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.ac_flashbuy_map);
		initView();
		mBaiduMap = mMapView.getMap();
		mBaiduMap.setOnMarkerClickListener(this);
		// The map view is made visible 100 ms after creation instead of straight away.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mMapView.setVisibility(View.VISIBLE);
			}
		}, 100);
	}


	/**
	 * 获取当前位置信息
	 * 
	 * @param isRequestCartData 是否重新请求车辆
	 * @param isResume 是否onResume调用
	 */
	private void getLocation(boolean isRequestCartData, boolean isResume) {
		showProgressDialog("正在获取位置信息...");
		if (isRequestCartData) {
			initCartData(false);
		}
		//如果 onResume调用且之前定位过，则移动到这个位置，否则重新定位
		if (isResume && lon != 0 && this.lat != 0) {
			MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(new LatLng(this.lat, this.lon));
			mBaiduMap.animateMapStatus(u);
		} else {
			// Tells the shared listener which kind of call started this fix before the location
			// manager is started.
			mBDLocationListener.isResume = isResume;
			LocationManager.initLocationManager(FlashBuyMapActivity.this).setLocationListener(mBDLocationListener).strat();
		}
	}

	/** 删除车位所有的Marker覆盖物和范围circle */
	private void removeMarker() {
		for (Marker marker : mMarkerList) {
			marker.remove();
		}
		mMarkerList.clear();
		if (mCircleOverlay != null) {
			mCircleOverlay.remove();
			mCircleOverlay = null;
		}
		if (mCircleCenterOverlay != null) {
			mCircleCenterOverlay.remove();
			mCircleCenterOverlay = null;
		}
		mBaiduMap.hideInfoWindow();
	}

	//绘制车位
	private void drawCart() {
		for (Marker marker : mMarkerList) {
			marker.remove();
		}
		mMarkerList.clear();

		for (Map<String, Object> cart : mCartData) {
			double lon = Double.parseDouble(cart.get("def_x").toString());
			double lat = Double.parseDouble(cart.get("def_y").toString());
			Log.i(TAG, lon + "-" + lat);
			LatLng llA = new LatLng(lat, lon);
			BitmapDescriptor bdA = BitmapDescriptorFactory.fromResource(R.drawable.flashbuycaricon);
			// zIndex 12 keeps the markers below the range circle, which drawCircleOverlay adds at
			// zIndex 13.
			OverlayOptions ooA = new MarkerOptions().position(llA).icon(bdA).zIndex(12);
			Marker marker = (Marker) mBaiduMap.addOverlay(ooA);
			Bundle bundle = new Bundle();
			bundle.putString("cart", Utils.map2json(cart));
			marker.setExtraInfo(bundle);
			mMarkerList.add(marker);
		}

	}


	/**
	 * Longitude of the geocoded delivery address, set in drawCircleOverlay; 0 means no address has
	 * been confirmed yet.
	 */
	private double lon;

	private double lat;

	private Dialog noOpenDialog;

	/**
	 * Fetches vehicles around the current lat/lon and redraws them. A result other than "1", or a
	 * network error, only closes the progress dialog and leaves the old markers in place.
	 * isShowDialog lets drawCircleOverlay ask for the "no vehicle nearby" dialog, which
	 * getLocation never asks for.
	 */
	private void initCartData(final boolean isShowDialog) {
		showProgressDialog("正在获取车辆信息...");
		String token = FreshConstants.getUserShared(this).getString("token", "");
		String url = "https://wx.shop.example/sdg/vehiclelist?token=" + token + "&clientType=" + "APP_ANDROID" + "&lng=" + this.lon + "&lat=" + this.lat;
		Log.i(TAG, "获取车辆：lng=" + this.lon + "&lat=" + this.lat);
		StringRequest stringRequest = new StringRequest(url, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				closeProgressDialog();
				Log.i(TAG, "车辆结果:" + response);
				Map<String, Object> resultMap = Utils.parseJsonStr(response);
				if ("1".equals(resultMap.get("result"))) {
					//提交位置
					commitLocation();
					
					mCartData = (List<Map<String, Object>>) resultMap.get("data");
					boolean noCartInRange = true;
					//检测是否在车辆的范围之内
					for (Map<String, Object> cart : mCartData) {
						double lon = Double.parseDouble(cart.get("def_x").toString());
						double lat = Double.parseDouble(cart.get("def_y").toString());
						double distance = DistanceUtil.getDistance(new LatLng(FlashBuyMapActivity.this.lat, FlashBuyMapActivity.this.lon), new LatLng(lat, lon));
						Log.i(TAG, "车辆距离---->" + distance);
						Log.i(TAG, "收货坐标-->" + FlashBuyMapActivity.this.lat + "-" + FlashBuyMapActivity.this.lon);
						Log.i(TAG, "车辆坐标-->" + lat + "-" + lon);
						// If shipping_range is missing or not numeric, range stays 0, so the
						// vehicle counts as in range only when it stands exactly on the point.
						int range = 0;
						try {
							range = Integer.parseInt(cart.get("shipping_range").toString());
							if (mRange==0) {
								mRange = range;
							}
						} catch (Exception e) {
						}
						//如果包含一辆车在范围内，则返回
						if (distance <= range) {
							noCartInRange = false;
							break;
						}
					}
					//如果没有返回车辆数据，则不刷新车辆
					if (mCartData.size() != 0) {
						drawCart();
						if (noCartInRange && isShowDialog) {
							showNearbyNoCartDialog();
						}
					} else {
						Object message = resultMap.get("message");
						if (message != null) {
							showFlashBuyNoOpen(message.toString());
						}
					}
				}

			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				closeProgressDialog();
			}
		});
		executeRequest(stringRequest);
	}

	/**
	 * Every request goes through RequestManager with this activity passed alongside it.
	 */
	protected void executeRequest(Request<?> request) {
		RequestManager.addRequest(request, this);
	}


	/**
	 * Also creates progressDialog, so it must run before any showProgressDialog call.
	 */
	private void initView() {
		et_address = (EditText) findViewById(R.id.flashbuy_et_address);
		mMapView = (MapView) findViewById(R.id.bmapView);
		mBtLocation = findViewById(R.id.flashbuy_getlocation);
		mBtOk = findViewById(R.id.flashbuy_ok);
		mBtHelp = findViewById(R.id.flashbuy_help);
		mLine1View = (ViewGroup) findViewById(R.id.flashbuy_line1);
		// Once isLocationSuccess is true, a touch makes the address box focusable again. Returning
		// false lets the box still handle the touch itself.
		et_address.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (isLocationSuccess) {
					et_address.setFocusable(true);
					et_address.setFocusableInTouchMode(true);
					et_address.requestFocus();
				}
				return false;
			}
		});
		et_address.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining focus while isLocationSuccess is true shows the confirm button;
				// changeVisibilityView then flips the flag to false.
				if (hasFocus && isLocationSuccess) {
					changeVisibilityView();
				}
			}
		});
		mBtLocation.setOnClickListener(this);
		mBtOk.setOnClickListener(this);
		mBtHelp.setOnClickListener(this);
		
		if (progressDialog==null) {
			progressDialog = Utils.createLoadingDialog(this, "数据加载中……");
		}
	}

	private boolean isRequestNearAddress = true;

	/**
	 * Asks the server for known addresses near the device fix. The first entry, if any, replaces
	 * the district and street text written by the location listener. Errors are ignored.
	 */
	private void getNearAddress() {
		Map<String, String> parmas = new HashMap<String, String>();
		String token = FreshConstants.getUserShared(this).getString("token", "");
		parmas.put("token", token);
		parmas.put("clientType", "APP_ANDROID");
		parmas.put("lng", mMyLng + "");
		parmas.put("lat", mMyLat + "");
		String url = "https://wx.shop.example/sdg/nearaddress";
		StringRequest stringRequest = new StringRequest(url, parmas, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				closeProgressDialog();
				Log.i(TAG, "getNearAddress--->" + response);
				Map<String, Object> resultMap = Utils.parseJsonStr(response);
				if ("1".equals(resultMap.get("result"))) {
					List<String> list = (List<String>) resultMap.get("data");
					if (list != null && list.size() != 0) {
						et_address.setText(list.get(0));
					}
				}
			}
		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
		executeRequest(stringRequest);
	}



	/**
	 * 绘制范围方法
	 */
	private void drawCircleOverlay() {
		
		showProgressDialog("正在获取位置信息...");
		OnGetGeoCoderResultListener listener = new OnGetGeoCoderResultListener() {
			public void onGetGeoCodeResult(GeoCodeResult result) {
				closeProgressDialog();
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR || result.getLocation() == null) {
					Toast.makeText(FlashBuyMapActivity.this, "获取位置失败", Toast.LENGTH_SHORT).show();
				} else {
					FlashBuyMapActivity.this.lat = result.getLocation().latitude;
					FlashBuyMapActivity.this.lon = result.getLocation().longitude;
					Log.i(TAG, "drawCircleOverlay-->" + FlashBuyMapActivity.this.lat + "-" + FlashBuyMapActivity.this.lon);
					removeMarker();
					// The circle radius is in meters, matching the distances used in the range
					// checks; if mRange is still 0 the circle has zero size.
					OverlayOptions ooCircle = new CircleOptions().center(new LatLng(result.getLocation().latitude, result.getLocation().longitude)).radius(mRange).fillColor(0x44639fff).zIndex(13);
					mCircleOverlay = mBaiduMap.addOverlay(ooCircle);
					ImageView iv = new ImageView(FlashBuyMapActivity.this);
					iv.setLayoutParams(new LayoutParams(10, 10));
					iv.setImageResource(R.drawable.flashbuy_distributeicon);
					DensityUtils.init(getApplicationContext());
					LatLng ll = result.getLocation();
					// The icon is raised 7 dp above the geocoded point; DensityUtils.init must run
					// before dip2px.
					InfoWindow mInfoWindow = new InfoWindow(iv, ll, DensityUtils.dip2px(7));
					mBaiduMap.showInfoWindow(mInfoWindow);
					initCartData(true);
					changeVisibilityView();
					
					MapStatusUpdate u2 = MapStatusUpdateFactory.newLatLng(new LatLng(FlashBuyMapActivity.this.lat,FlashBuyMapActivity. this.lon));
					mBaiduMap.animateMapStatus(u2);
				}
			}

			public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
				if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
					return;
				}
			}
		};
		GeoCoder mSearch = GeoCoder.newInstance();
		mSearch.setOnGetGeoCodeResultListener(listener);
		mSearch.geocode(new GeoCodeOption().city("上海").address(et_address.getText().toString()));
	}

	/**
	 * Shared dismiss handler: showDialog stores each dialog as its content view's tag, and this
	 * reads it back.
	 */
	private View.OnClickListener mDialogClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Dialog dialog = (Dialog) v.getTag();
			dialog.dismiss();
		}
	};

	/**
	 * Flips isLocationSuccess on every call. From true it shows the confirm button and line and
	 * sets the flag false (editing). From false it hides them, makes the address box unfocusable
	 * and sets the flag true (confirmed).
	 */
	private void changeVisibilityView() {
		if (isLocationSuccess) {
			mBtOk.setVisibility(View.VISIBLE);
			mLine1View.setVisibility(View.VISIBLE);
		} else {
			mLine1View.setVisibility(View.GONE);
			mBtOk.setVisibility(View.GONE);
			et_address.setFocusable(false);
		}

		isLocationSuccess = !isLocationSuccess;
	}

	private void commitLocation() {
		// The request is built and queued on the main thread through a main-looper Handler. The
		// response is only logged and there is no error listener.
		Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Map<String, String> parmas = new HashMap<String, String>();
				String token = FreshConstants.getUserShared(FlashBuyMapActivity.this).getString("token", "");
				parmas.put("token", token);
				parmas.put("clientType", "APP_ANDROID");
				parmas.put("lng", mMyLng+ "");
				parmas.put("lat", mMyLat + "");
				String url = "https://wx.shop.example/sdg/savelocation";
				StringRequest stringRequest = new StringRequest(url,  parmas, new Listener<String>() {
						@Override
						public void onResponse(String response) {
							Log.i(TAG, "上传位置-->" + response);
						}
					}, null);
					executeRequest(stringRequest);
				}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.flashbuy_help:
			showHelpDialog(false);
			break;
		case R.id.flashbuy_getlocation:
			getLocation(false, false);
			break;
		case R.id.flashbuy_ok:
			drawCircleOverlay();
			break;

		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		Bundle extraInfo = marker.getExtraInfo();
		Map<String, Object> cart = Utils.parseJsonStr(extraInfo.getString("cart"));
		if (cart != null) {
			if (!isLocationSuccess) {
				showLocationErrorDialog();
			} else {
				double lon = Double.parseDouble(cart.get("def_x").toString());
				double lat = Double.parseDouble(cart.get("def_y").toString());
				double distance = DistanceUtil.getDistance(new LatLng(this.lat, this.lon), new LatLng(lat, lon));
				// A missing or non-numeric range leaves both values 0. search_range 0 turns off
				// the search-range check, while shipping_range 0 makes almost every tap out of
				// range.
				int range = 0, search_range = 0;
				try {
					range = Integer.parseInt(cart.get("shipping_range").toString());
					search_range = Integer.parseInt(cart.get("search_range").toString());
				} catch (Exception e) {
				}
				Log.i("onMarkerClick", "range:" + range + "-search_range" + search_range + "-distance" + distance);
				if (distance <= range) {
					if (search_range != 0 && search_range < distance) {
						showNearNocart2(cart, (int) distance);
					} else {
						Object is_sale = cart.get("is_sale");
						if ("false".equals(is_sale)) {
							showOrderTooMuchDialog(cart);
						} else {
							startFlashBuyProductActivity(cart);
						}
					}
				} else {
					showCartOutRangeDialog(cart);
				}
			}
		}
		// Returning false leaves the map's own handling of the marker tap in place.
		return false;
	}

	/**
	 * Sends the vehicle, the confirmed point and the address text to the product screen. It
	 * repeats onMarkerClick's range test to set "inhere": 1 when within shipping_range but beyond
	 * a nonzero search_range, 2 when beyond shipping_range, and nothing otherwise.
	 */
	private void startFlashBuyProductActivity(Map<String, Object> cart) {
		String localid = cart.get("localId").toString();
		String driver_name = cart.get("driver_name").toString();
		Intent intent = new Intent(this, FlashBuyProductActivity.class);
		intent.putExtra("localId", localid);
		intent.putExtra("driver_name", driver_name);
		intent.putExtra("selected_cart", Utils.map2json(cart));
		intent.putExtra("lat", this.lat);
		intent.putExtra("lng", this.lon);
		intent.putExtra("address", et_address.getText().toString());
		double lon = Double.parseDouble(cart.get("def_x").toString());
		double lat = Double.parseDouble(cart.get("def_y").toString());
		double distance = DistanceUtil.getDistance(new LatLng(this.lat, this.lon), new LatLng(lat, lon));
		int range = 0, search_range = 0;
		try {
			range = Integer.parseInt(cart.get("shipping_range").toString());
			search_range = Integer.parseInt(cart.get("search_range").toString());
		} catch (Exception e) {
		}
		if (distance <= range) {
			if (search_range != 0 && search_range < distance) {
				intent.putExtra("inhere", 1);
			}
		} else {
			intent.putExtra("inhere", 2);
		}
		startActivity(intent);
	}

	/**
	 * Fills the layout's template text: every "a" becomes the driver name's first character, "b"
	 * the distance in whole meters, "c" the search_range. Tapping anywhere dismisses the dialog
	 * and opens the product screen with "distance2" added to the vehicle map.
	 */
	private void showNearNocart2(final Map<String, Object> cart, final int distance) {
		View contentView = getLayoutInflater().inflate(R.layout.ac_flashbuy_map_nonear2_dialog, null);

		TextView tv = (TextView) contentView.findViewById(R.id.flash_dialog_tv);
		String driverName = "", distance2 = distance + "", searchRange = "";
		try {
			driverName = cart.get("driver_name").toString().substring(0, 1);
			searchRange = cart.get("search_range").toString();
		} catch (Exception e) {
		}
		// String.replace swaps every occurrence of each letter, so the layout text must use a, b
		// and c only as placeholders. A later replace can also change letters brought in by an
		// earlier one.
		tv.setText(tv.getText().toString().replace("a", driverName).replace("b", distance2).replace("c", searchRange));

		final Dialog dialog = showDialog(contentView);

		// This replaces the dismiss-only listener that showDialog set, so the tap also opens the
		// product screen.
		contentView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				cart.put("distance2", distance + "");
				startFlashBuyProductActivity(cart);

			}
		});
	}

	private void showOrderTooMuchDialog(final Map<String, Object> cart) {
		View contentView = getLayoutInflater().inflate(R.layout.ac_flashbuy_map_order_more_dialog, null);

		TextView tv = (TextView) contentView.findViewById(R.id.flash_dialog_tv);
		String driverName = "";
		try {
			driverName = cart.get("driver_name").toString().substring(0, 1);
		} catch (Exception e) {
		}
		// The text is turned into half-width form after the driver name is put in.
		tv.setText(ToDBC(tv.getText().toString().replace("a", driverName)));

		final Dialog dialog = showDialog(contentView);
		contentView.findViewById(R.id.flash_dialog_v1).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		contentView.findViewById(R.id.flash_dialog_v2).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startFlashBuyProductActivity(cart);

			}
		});
		// Removes the dismiss-on-tap listener from showDialog, so only the two inner views react.
		contentView.setOnClickListener(null);
	}

	/**
	 * Maps full-width characters to half-width ones: the ideographic space (12288) becomes an
	 * ASCII space, and 65281..65374 move down by 65248 onto ASCII 33..126. For example, 65313
	 * becomes 65 ('A'). Other characters stay as they are.
	 */
	public String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	/**
	 * Builds the dialog once and reuses it on later calls. The message is split on spaces: "X Y"
	 * puts X in the first line and Y in the second. With no space, the index error is caught and
	 * the second line keeps its old text.
	 */
	private void showFlashBuyNoOpen(String text) {
		View contentView;
		if (noOpenDialog != null) {
			contentView = noOpenDialog.getWindow().getDecorView();
		} else {
			contentView = getLayoutInflater().inflate(R.layout.ac_flashbuy_map_noopen_dialog, null);
		}
		TextView tv1 = (TextView) contentView.findViewById(R.id.tv_no_open_text1);
		TextView tv2 = (TextView) contentView.findViewById(R.id.tv_no_open_text2);
		try {
			String[] texts = text.split(" ");
			tv1.setText(texts[0]);
			tv2.setText(texts[1]);
		} catch (Exception e) {
		}
		if (noOpenDialog == null) {
			noOpenDialog = showDialog(contentView);
		} else {
			noOpenDialog.show();
		}

	}

	private void showNearAddressDialog(final List<String> list) {
		// Offers the first saved address; accepting puts it in the address box and runs the
		// geocode and circle drawing straight away.
		new AlertDialog(this).builder().setTitle("提示").setMsg("推荐使用您的历史收货地址：" + list.get(0)).setNegativeButton("", null).setPositiveButton("", new OnClickListener() {

			@Override
			public void onClick(View v) {
				et_address.setText(list.get(0).toString());
				drawCircleOverlay();
			}
		}).show();
	}

	private void showLocationErrorDialog() {
		ImageView content = new ImageView(this);
		content.setImageResource(R.drawable.flashbuy_nodistributetip);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(params);
		showDialog(content);
	}

	/**
	 * Built without showDialog, so a tap opens the product screen (with "inhere" = 2) instead of
	 * only dismissing.
	 */
	private void showCartOutRangeDialog(final Map<String, Object> cart) {
		ImageView content = new ImageView(this);
		content.setImageResource(R.drawable.flashbuy_outdistributetip);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		content.setLayoutParams(params);
		final Dialog dialog = new Dialog(FlashBuyMapActivity.this, R.style.flashbuyDialog);
		dialog.setContentView(content);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setWindowAnimations(R.style.flashbuyDialogWindowAnim); // 添加动画
		content.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startFlashBuyProductActivity(cart);
			}
		});
		dialog.show();
	}

	/**
	 * When isFrist is true, the tap handler replaces showDialog's listener and both starts a
	 * location fix with a vehicle fetch and dismisses the dialog.
	 */
	private void showHelpDialog(boolean isFrist) {
		View content = getLayoutInflater().inflate(R.layout.ac_flashbuy_map_help_dialog, null);
		LayoutParams params = new LayoutParams(Utils.getScreenWidth(this), Utils.getScreenHeight(this));
		content.setLayoutParams(params);
		showDialog(content);
		if (isFrist) {
			content.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getLocation(true, false);
					Dialog dialog = (Dialog) v.getTag();
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * The tag is set after show, but before any tap can reach mDialogClickListener, so the handler
	 * always finds its dialog. Callers may replace the click listener afterwards.
	 */
	private Dialog showDialog(View contentView) {
		contentView.setOnClickListener(mDialogClickListener);
		final Dialog dialog = new Dialog(FlashBuyMapActivity.this, R.style.flashbuyDialog);
		dialog.setContentView(contentView);
		Window dialogWindow = dialog.getWindow();
		dialogWindow.setWindowAnimations(R.style.flashbuyDialogWindowAnim); // 添加动画
		dialog.show();
		contentView.setTag(dialog);
		return dialog;
	}

	protected void showNearbyNoCartDialog() {
		ImageView content = new ImageView(FlashBuyMapActivity.this);
		content.setImageResource(R.drawable.flashbuy_nocarnearbytip);
		LayoutParams params = new LayoutParams(Utils.getScreenWidth(FlashBuyMapActivity.this), Utils.getScreenHeight(FlashBuyMapActivity.this));
		content.setLayoutParams(params);
		showDialog(content);
	}

	private Dialog progressDialog;

	private FlashBDLocationListener mBDLocationListener = new FlashBDLocationListener();

	/**
	 * The tip text sits in the progress dialog's own window; progressDialog must already exist
	 * from initView.
	 */
	private void showProgressDialog(String dialogText) {
		TextView tipTextView = (TextView) progressDialog.getWindow().findViewById(R.id.tipTextView);
		tipTextView.setText(dialogText);
		progressDialog.show();
	}

	private void closeProgressDialog() {
		progressDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mMapView.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isRequestNearAddress = true;
		// The first-run flag defaults to true. On first entry the help dialog is shown instead of
		// locating, and its tap starts location. Later entries fetch vehicles and reuse or refresh
		// the position.
		if (FreshConstants.getUserShared(this).getBoolean("isFlashFrist", true)) {
			showHelpDialog(true);
			SharedPreferences userShared = FreshConstants.getUserShared(this);
			// commit writes the flag synchronously, so the help dialog appears only once even if
			// the app exits right after.
			userShared.edit().putBoolean("isFlashFrist", false).commit();
		} else {
			getLocation(true, true);
		}
		// The map view follows the activity lifecycle through onResume, onPause and onDestroy.
		mMapView.onResume();
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
		TCAgent.onPause(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("tag", "--" + event.getAction());
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Receives device fixes. Each fix turns on the my-location layer, sets zoom 14 with following
	 * mode, stores mMyLat/mMyLng, writes district, street and number into the address box, then
	 * asks the server for a saved nearby address.
	 */
	public class FlashBDLocationListener implements BDLocationListener {

		public boolean isResume;

		@Override
		public void onReceiveLocation(BDLocation location) {
			double lon = location.getLongitude();
			double lat = location.getLatitude();
			// The parts are joined without separators.
			String address = location.getDistrict() + location.getStreet() + location.getStreetNumber();
			mBaiduMap.setMyLocationEnabled(true);
			float radius = location.getRadius();
			// The direction is fixed at 100 and the accuracy circle uses the fix's radius.
			MyLocationData locData = new MyLocationData.Builder().accuracy(radius).direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().zoom(14).build()));
			mBaiduMap.setMyLocationData(locData);
			MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.FOLLOWING, false, null);
			mBaiduMap.setMyLocationConfigeration(config);
			mMyLat = lat;
			mMyLng = lon;
			et_address.setText(address);

			// Closes the dialog opened by getLocation before getNearAddress, which closes it again
			// when it gets a response.
			closeProgressDialog();
			getNearAddress();
		}
	}
}

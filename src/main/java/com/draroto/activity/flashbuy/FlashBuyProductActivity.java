/*
 * Shows one seller's products for quick ordering, loads them from the product list service and
 * passes the chosen items on to FlashBuyOrderActivity. onCreate must parse the intent, then set up
 * the views, then load, in that order. The header reads the cart map, and loading uses the
 * progress dialog made during view setup. The adapter tracks the count for each row and the
 * running total shown in the sum view. The order button turns rows with a positive count into JSON
 * strings, and pull-to-refresh reloads on the main thread while its background task polls the
 * shared pullSuccess flag.
 */
package com.draroto.activity.flashbuy;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.adapter.FlashBuyProductAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.draroto.view.AlertDialog;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshListView;

/**
 * 快速下单 中的商品选择页面
 *
 */
public class FlashBuyProductActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "FlashBuyProductActivity";
	private Dialog progressDialog;
	private ListView listView;
	private FlashBuyProductAdapter mProductAdapter;
	private TextView mTvSun;	//金额 
	private View mOrderOk;	//下订单按钮
	/**
	 * Parsed from the selected_cart extra and left null if parsing throws; read by the header and
	 * by the seller-not-nearby dialog.
	 */
	private Map<String, Object> mCartData;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_flashbuy_product);
		initIntentData();
		initView();
		initData();
		
	}
	private void initIntentData() {
		try {
			mCartData = Utils.parseJsonStr(getIntent().getStringExtra("selected_cart"));
		} catch (Exception e) {
		}
	}
	private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		listView = (ListView) findViewById(R.id.flashbuy_product_lv);
		mTvSun = (TextView) findViewById(R.id.flashbuy_product_sun);
		mOrderOk = findViewById(R.id.flashbuy_product_ok);
		mOrderOk.setOnClickListener(this);
		
		initTopBar();
		listView.addHeaderView(getHeaderView());
		setPullListListener();
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this, "数据加载中……");
		}
	}
	
	
	private void initTopBar() {
		findViewById(R.id.rel_back).setOnClickListener(this);
		((TextView)findViewById(R.id.tv_title)).setText("选择商品");
	}
	/**
	 * Either response callback sets this true, so the refresh task's wait loop can stop early.
	 */
	private boolean pullSuccess;
	private void initData() {
		showProgressDialog("正在加载");
		String token = FreshConstants.getUserShared(this).getString("token", "");
		// The token and localId are URI-encoded so that reserved characters don't break the query
		// string.
		String url = "https://wx.shop.example/sdg/productlist?token="+Uri.encode(token) + "&clientType=APP_ANDROID&localId="+Uri.encode(getIntent().getStringExtra("localId"));
		Log.i(TAG, "productlist localId=" + getIntent().getStringExtra("localId"));
		StringRequest request = new StringRequest(url, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				closeProgressDialog();
				pullSuccess = true;
				Log.i(TAG, response);
				try {
					Map<String, Object> map = Utils.parseJsonStr(response);
					@SuppressWarnings("unchecked")
					List<Map<String, Object>> dataList = (List<Map<String, Object>>) map.get("data");
					mProductAdapter = new FlashBuyProductAdapter(FlashBuyProductActivity.this,dataList);
					// The sum view's layout text holds the placeholder "a", which becomes 0.00
					// before the adapter starts updating that view.
					mTvSun.setText(mTvSun.getText().toString().replace("a", "0.00"));
					listView.setAdapter(mProductAdapter.setSunView(mTvSun));
					// An empty or missing data list still gets an adapter; only the sold-out
					// dialog tells the user.
					if (dataList == null || dataList.size() ==0) {
						showNoProductDialog();
					}
				} catch (Exception e) {
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failure only closes the dialog and releases the refresh wait, and the list
				// keeps its previous adapter.
				closeProgressDialog();
				pullSuccess = true;
			}
		});
		executeRequest(request);
	}
	private String name;
	private View getHeaderView() {
		ViewGroup layout = (ViewGroup) getLayoutInflater().inflate(R.layout.ac_flashbuy_product_item_header, null);	
		TextView tvShop = (TextView) layout.findViewById(R.id.flashbuy_header_text);
		name = getIntent().getStringExtra("driver_name");
		name = name.substring(0, 1);
		// In the header layout text, "a" becomes the first character of the driver name and "b"
		// becomes the cart's left_shipping_num.
		tvShop.setText(tvShop.getText().toString().replace("a", name).replace("b", mCartData.get("left_shipping_num")+"").trim());
		return layout;
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		case R.id.flashbuy_product_ok:
			 if (check()) {
				 Map<Integer,Integer> intmap = mProductAdapter.getCountMap();
				 List<Map<String, Object>> dataList = mProductAdapter.getDataList();
				 
				 ArrayList<String> list = new ArrayList<String>();
				 
				 int tmpCount = 0;
				 Map<String, Object> tmpMap = null;
				 // Example: counts {0:2, 1:0, 2:1} send rows 0 and 2 with counts 2 and 1; the
				 // count is written into the adapter's own row map.
				 for(int i=0;i<dataList.size();i++){
					 tmpCount = intmap.get(i);
					 if(tmpCount>0){
						 tmpMap = dataList.get(i);
						 tmpMap.put("count", tmpCount);
						 list.add(Utils.map2json(tmpMap));
					 }
				 }
				 
				 
				 // Reusing the incoming intent carries its extras, such as localId, driver_name
				 // and inhere, over to the order screen.
				 Intent intent = getIntent();
				 intent.putStringArrayListExtra("data", list);
				intent.putExtra("total prices", mProductAdapter.getSum());
				intent.setClass(this, FlashBuyOrderActivity.class);
				startActivity(intent);
			 }
			break;
		}
	}
	
	/**
	 * Returns true only for a logged-in user who has made a selection and whose inhere extra is
	 * neither 1 nor 2. In every other case it opens login, a dialog or a toast instead.
	 */
	private boolean check(){
		boolean flag = false;
		if (!FreshConstants.hasLogined(this)) {
			Intent loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);
		}else {
			if (mProductAdapter != null && mProductAdapter.getIsSelected()) {
				int intExtra = getIntent().getIntExtra("inhere", 0);
				if (intExtra == 1) {
					showNearNocart2(mCartData);
				}else if(intExtra==2){
					showCartOutRangeDialog();
				}else {
					flag = true;
				}
			}else {
				Toast.makeText(this, "请先选择商品", Toast.LENGTH_SHORT).show();
			}
		}
		return flag;
	}
	private void setPullListListener() {
		PullToRefreshListView pullListView = (PullToRefreshListView) this.listView;
		pullListView.setOnUpdateTask(new RefreshableListView.OnUpdateTask() {
			@Override
			public void onUpdateStart() {
			}
			@Override
			public void updateBackground() {
				// initData touches views and the dialog, so it is posted to the main thread, and
				// pullSuccess is reset right after the request is queued.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (FreshConstants.hasLogined(FlashBuyProductActivity.this)) {
							initData();
							pullSuccess = false;
						}
					}
				});
				// Polls once per second and gives up after four sleeps, so the background wait
				// lasts at most about four seconds.
				int i=0;
				while (!pullSuccess) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (++i==4) {
						break;
					}
				}
			}

			@Override
			public void updateUI() {
				Toast.makeText(FlashBuyProductActivity.this, "更新数据成功", Toast.LENGTH_SHORT).show();
			}

		});
	}
	private void showProgressDialog(String msg) {
		TextView titleMsgTextView = (TextView) progressDialog.getWindow().findViewById(R.id.tipTextView);
		titleMsgTextView.setText(msg);
		progressDialog.show();
	}
	private void closeProgressDialog() {
		progressDialog.dismiss();
	}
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
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	/**
	 * Each content view carries its dialog as a tag, so a tap anywhere on the content dismisses
	 * that dialog.
	 */
	private View.OnClickListener mDialogClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Dialog dialog = (Dialog)v.getTag();
			dialog.dismiss();
		}
	};
	private void showNoProductDialog() {
		new AlertDialog(this).builder().setMsg("小主们太热情了，"+name+"师傅车上的商品今天都售罄了。请小主们明天请早哦")
		.setNegativeButton("",
				null).setPositiveButton("", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
	}
	/*
	 * 提示“在指定区域内找不到卖家的商品”
	 */
	private void showNearNocart2(Map<String, Object> data) {
		// The layout text's placeholders a, b and c become the first character of driver_name,
		// then distance2, then search_range. If the lookup throws, the name and range stay empty.
		View contentView = getLayoutInflater().inflate(R.layout.ac_flashbuy_map_nonear2_dialog, null);
		TextView msg = (TextView) contentView.findViewById(R.id.flash_dialog_tv);
		String nearName  = "";
		String inhere = getIntent().getIntExtra("inhere",0)+"";
		String range  = "";
		try {
			nearName = data.get("driver_name").toString().substring(0, 1);
			range = data.get("search_range").toString();
		} catch (Exception e) {
		}
		CharSequence sourse = msg.getText().toString();
		sourse = sourse.toString().replace("a", nearName).replace("b", data.get("distance2") + "");
		msg.setText(sourse.toString().replace("c", range));
		showDialog(contentView);
		
	}
	private void showCartOutRangeDialog() {
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.flashbuy_outdistributetip);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			    ViewGroup.LayoutParams.WRAP_CONTENT, 
			    ViewGroup.LayoutParams.WRAP_CONTENT);
		imageView.setLayoutParams(params);
		showDialog(imageView);
	}
	private Dialog showDialog(View contentView) {
		contentView.setOnClickListener(mDialogClickListener);
		Dialog dialog = new Dialog(this,R.style.flashbuyDialog);
		dialog.setContentView(contentView);
		dialog.getWindow().setWindowAnimations(R.style.flashbuyDialogWindowAnim);	//设置窗口弹出动画
		dialog.show();
		// The tag is set right after show, so mDialogClickListener can find the dialog when the
		// content is tapped.
		contentView.setTag(dialog);
		return dialog;
	}
}

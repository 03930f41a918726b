/*
 * Drives the order confirmation screen of a cart checkout. It shows the cart items passed in the
 * launching intent, loads the customer's address, balance, shipping, delivery slots and discounts
 * from the server, and hands the chosen values to PaymentsActivity. Loading runs as a chain:
 * onCreate calls getDefaultAddress, which picks an address and calls getDefaultShip, which always
 * ends in sTime and MyAsyncTime to fill the delivery time. Every server reply that returns cart
 * totals passes through showView, which redraws the totals and stores the returned quoteid in the
 * user preferences that the next request reads. Fields thediscount, thepoints and coup mirror the
 * server's current discounts and are set before toggles change, so the toggle listeners do not
 * send another request.
 */
package com.draroto.activity.shoppingcar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.HttpRequest;
import com.draroto.activity.selfcenter.AddAddress;
import com.draroto.activity.selfcenter.OrderDetailList;
import com.draroto.activity.selfcenter.ShoppingAddressListActivity;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.BadgeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.draroto.view.wheel2.OnWheelChangedListener;
import com.draroto.view.wheel2.OnWheelScrollListener;
import com.draroto.view.wheel2.WheelViewNew;
import com.draroto.view.wheel2.ArrayWheelAdapter;

import org.apache.http.message.BasicNameValuePair;

/**
 * Implements OnWheelChangedListener only with an empty onChanged; the wheels here report their
 * choice when the confirm button reads getCurrentItem.
 */
public class CreateOrderActivity extends BaseActivity implements OnWheelChangedListener{
	TextView tv_subSum, tv_allText,tv_counts;
	RelativeLayout rel_back,lines3,lines_jifen,rel_jifens;
	TextView tv_title;
	/**
	 * Coupon totals returned by the coupon picker under result code 277, drawn through showView.
	 */
	Map<String, Object> cou_data;
	RelativeLayout lines2;
	PullToRefreshScrollView mPullRefreshScrollView;
	 EditText et_deductionAmount, et_liuyan;
	TextView tv_banlanceVel,tv_yhqs,tv_jifent_money,tv_invoicecomname,tv_invoiceinvType,tv_dikou,tv_dijf,et_deductionAmoun2t;
	private ToggleButton tb_coupons;
	TextView tv_couponsName, tv_sendTime, tv_name, tv_tel, tv_address, tv_coups,tv_ship,tv_deductionAmountSure,tv_addefault;
	/**
	 * '1' for a personal invoice and '2' for a company one, set from result code 226 and saved to
	 * the invoice preferences; empty until then.
	 */
	String newType = "";
	/**
	 * Subtotal parsed from the 'price' extra at start-up.
	 */
	float totalprice = 0;
	/**
	 * Sum of the 'qty' values of all cart items, added up while the thumbnails are built.
	 */
	float totalcount = 0;

	
	LinearLayout line_namet,line_typet;
	String token;
	RelativeLayout ll_deductionAmount;
	/**
	 * Account balance from getAccount; together with the order total it caps the balance
	 * deduction.
	 */
	float str_balance;
	/**
	 * Grand total as text: first the sum from getNum, then replaced by base_grand_total on every
	 * showView call. It gates the points and balance deductions and is passed on to payment.
	 */
	String totalPrice = "", address_id = "";
	TextView tv_integralVel, tv_commitOrder, tv_insertAddresss,
			tb_invoice;
	
	RelativeLayout rel_fp;
	Dialog progressDialog;
	/**
	 * Comma-joined sku list of the cart, sent with the delivery-time request.
	 */
	String userid, str_sku = "", orderNo = "";
	ToggleButton tb_balance,tb_score;
	LinearLayout ll_proImg, ll_invoiceItem,line_sfk;
	ImageView ivss;
	ScrollView mScrollView;
	/**
	 * Current server-side deductions: balance used, points discount and coupon discount, the last
	 * two kept negative by showView when non-zero. The toggle listeners read them to decide
	 * whether a cancel request is needed.
	 */
	float thediscount = 0,thepoints=0,coup=0;
	RelativeLayout rl_addressVal;
	private RelativeLayout rl_invoice;
	Dialog progressDialog2 = null;
	/**
	 * Points total from the 'jifenstr' extra; stays '0' only if reading the extra throws before
	 * assignment.
	 */
	String jifenstr="0";
	/**
	 * Static handle to the most recently created instance, assigned in onCreate.
	 */
	public static CreateOrderActivity instances = null;
	// 设置wheel滑动监听器
	OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		public void onScrollingStarted(WheelViewNew wheel) {
		}

		public void onScrollingFinished(WheelViewNew wheel) {

		}
	};
	/**
	 * Becomes 1 on the first pull to refresh and is never reset; from then on the address and
	 * delivery-time replies show success or failure toasts.
	 */
	int refreshs=0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pan mode keeps the focused field, such as the message or deduction amount, above the
		// keyboard without resizing the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setContentView(R.layout.ac_create_order);
		instances = this;
		// initView must run before getDefaultAddress: it creates progressDialog and reads userid
		// and token, which that request uses.
		initView();
		//刷新设置
		initRefresh();
		getDefaultAddress();
	}

	public void initRefresh() {
		// 刷新
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("");
		mPullRefreshScrollView.getLoadingLayoutProxy().setPullLabel("向下拉刷新…");// 刚下拉时，显示的提示
		mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				"正在更新…");// 刷新时
		mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("松开更新…");// 下来达到一定距离时，显示的提示
		// Only a pull from the top of the scroll view triggers a refresh.
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
				@Override
				public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
					// Marks later replies as part of a user refresh so they report success or
					// failure.
					refreshs=1;
					getDefaultAddress();
					// The spinner closes after 100 ms, not when the address chain finishes;
					// progressDialog shows the real progress.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							mPullRefreshScrollView.onRefreshComplete();
						}
					}, 100);
				}
			});

	}

	/**
	 * Binds every view and listener, reads the intent extras and starts the balance request.
	 * getExtras must be non-null and hold a numeric 'price'; 'list', 'jifenstr', 'jifen' and 'yhq'
	 * may be missing and each has a fallback.
	 */
	private void initView() {
		tv_counts=(TextView) findViewById(R.id.tv_counts);
		line_sfk=(LinearLayout) findViewById(R.id.line_sfk);
		tv_dijf=(TextView) findViewById(R.id.tv_dijf);
		tv_jifent_money=(TextView) findViewById(R.id.tv_jifent_money);
		lines_jifen=(RelativeLayout) findViewById(R.id.lines_jifen);
		rel_jifens=(RelativeLayout) findViewById(R.id.rel_jifens);

		et_liuyan=(EditText) findViewById(R.id.et_liuyan);
		et_deductionAmoun2t=(TextView) findViewById(R.id.et_deductionAmoun2t);
		tv_addefault=(TextView) findViewById(R.id.tv_addefault);
		//解决方案：4.3及以下版本隐藏即可
		View viewbanner=findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		//判断是否传入jifenstr
		try
		{
			// Any failure here, such as no extra or a non-numeric value, skips the whole points
			// setup and leaves et_deductionAmoun2t without a click listener.
			jifenstr=getIntent().getExtras().getString("jifenstr");
			et_deductionAmoun2t.setText(jifenstr);
			 // 1000 points count as 1 yuan and wholeCash is the whole-yuan value: '12345' gives
			 // 12.345 and then 12.
			 float pointsCash=Float.parseFloat(jifenstr)/1000;
			 DecimalFormat df1 = new DecimalFormat("0");// 格式化小数   
			 int wholeCash=Integer.parseInt(df1.format(Math.floor(pointsCash)));
			 List<String> list_jifens=new ArrayList<String>();
			 List<String> list_jifensnew=new ArrayList<String>();
			// Offers only multiples of 5 yuan up to wholeCash. With wholeCash 12: i=1 adds the
			// 5000-points-for-5-yuan label with value '1000', i=2 adds 10000 points for 10 yuan
			// with value '2000', and i=3 stops because 15 > 12. MyJifenAsync multiplies each value
			// by 5, so '1000' posts 5000 points.
			for (int i = 1; i <= wholeCash; i++) {
				if (i*5<=wholeCash) {
					list_jifens.add("使用"+i*1000*5+"积分，抵用"+i*5+"元");
					list_jifensnew.add(i*1000+"");
				}else {
					break;
				}
			}
			// Copied into arrays because the wheel adapter takes an array and the listener needs
			// final references; str and strnew stay index-aligned.
			final String []str=new String[list_jifens.size()];
			final String []strnew=new String[list_jifens.size()];
			for (int i = 0; i < list_jifens.size(); i++) {
				str[i]=list_jifens.get(i);
				strnew[i]=list_jifensnew.get(i);
			}
			et_deductionAmoun2t.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					//判断是否达到积分最低要求
					if (wholeCash>=5) {
						
						//判断总金额是否能抵扣
						float the_totalprice=0;
						// An empty or non-numeric totalPrice leaves the_totalprice at 0, which
						// counts as nothing to offset.
						try
						{
							the_totalprice=Float.parseFloat(totalPrice);
						}
						catch (Exception e)
						{
						}
						if (the_totalprice>0) {
							
						showJifenDialog(CreateOrderActivity.this, "选择积分", str,strnew);
						}else {
							// Unchecking hides rel_jifens through the toggle's listener, which
							// sends a cancel only if thepoints is non-zero.
							tb_score.setChecked(false);
							Toast.makeText(CreateOrderActivity.this, "当前金额无法抵扣", Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(CreateOrderActivity.this, "5000积分以上才能使用", Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
		//解析jifenstr end
	
		try {
			// Cart items as maps holding at least 'sku', 'image', 'qty' (an Integer) and
			// 'special_price'. Without the extra the list is empty and the item counter is hidden.
			listmap_shopping = (List<Map<String, Object>>) getIntent().getExtras().getSerializable("list");
			tv_counts.setVisibility(View.VISIBLE);
			SharedPreferences shared = getSharedPreferences("user",
					Context.MODE_PRIVATE);
			// The count shown comes from the 'user' preferences key 'count', default '0', not from
			// the list size.
			String str_count=shared.getString("count", "0");
			tv_counts.setText("共"+str_count+"件");
		} catch (Exception e) {
			listmap_shopping = new ArrayList<Map<String, Object>>();
			tv_counts.setVisibility(View.GONE);
		}
		Log.e("购物车是什么&&&&", JSON.toJSONString(listmap_shopping));
		// Joins the skus with commas, e.g. skus A and B give 'A,B'; an empty cart leaves the
		// string empty.
		for (int i = 0; i < listmap_shopping.size(); i++) {
			str_sku = str_sku + listmap_shopping.get(i).get("sku").toString()
					+ ",";
			Log.e("str_sku这个是什么&&&&", listmap_shopping.get(i).get("sku").toString());
		}
		// 去掉末尾的逗号
		if (str_sku.length() > 0) {
			str_sku = str_sku.substring(0, str_sku.length() - 1);
		}
		Log.e("str_sku是什么&&&&", str_sku);
		tv_integralVel = (TextView) findViewById(R.id.tv_integralVel);
		tv_yhqs = (TextView) findViewById(R.id.tv_yhqs);
		rl_invoice=(RelativeLayout) findViewById(R.id.rl_invoice);
		
		try {
			// The 'yhq' text loses its first three characters and gets '可用' appended; if it is
			// missing or shorter than three, the catch shows the raw values instead.
			tv_integralVel.setText(getIntent().getExtras().getString("jifen"));
			String theText =getIntent().getExtras().getString("yhq");
			String newString=theText.substring(3,theText.length());
			newString=newString+"可用";
			tv_yhqs.setText(newString);
		} catch (Exception e) {
		tv_integralVel.setText(getIntent().getExtras().getString("jifen"));
		tv_yhqs.setText(getIntent().getExtras().getString("yhq"));
		}
		lines2 = (RelativeLayout) findViewById(R.id.lines2);
		lines3=(RelativeLayout) findViewById(R.id.lines3);
		tv_couponsName = (TextView) findViewById(R.id.tv_couponsName);
		ivss = (ImageView) findViewById(R.id.ivss);

		tv_ship = (TextView) findViewById(R.id.tv_ship);
		tv_coups = (TextView) findViewById(R.id.tv_coups);
		tv_dikou=(TextView) findViewById(R.id.tv_dikou);
		tv_subSum = (TextView) findViewById(R.id.tv_subSum);
		
		tv_commitOrder = (TextView) findViewById(R.id.tv_commitOrder);
		tv_allText = (TextView) findViewById(R.id.tv_allText);
		tv_commitOrder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Checks run in order: an address must exist (the add prompt is hidden), a
				// delivery time must be set, tv_allText must hold a total (written only by
				// showView), and line_sfk must not be INVISIBLE, which getDefaultShip sets when
				// shipping could not be applied.
				if (tv_insertAddresss.getVisibility() == View.VISIBLE) {
					Toast.makeText(CreateOrderActivity.this, "请添加地址后，提交订单",
							Toast.LENGTH_SHORT).show();
				} else if ("".equals(tv_sendTime.getText().toString())) {
					Toast.makeText(CreateOrderActivity.this, "请选择送货时间后，提交订单",
							Toast.LENGTH_SHORT).show();
				} else if ("".equals(tv_allText.getText().toString())) {
					Toast.makeText(CreateOrderActivity.this, "请稍后提交订单",Toast.LENGTH_SHORT)
							.show();
				} else if(line_sfk.getVisibility()==View.INVISIBLE){
					Toast.makeText(CreateOrderActivity.this, "请稍后提交订单", Toast.LENGTH_SHORT).show();
				}else {
					Intent intent = new Intent(CreateOrderActivity.this,
							PaymentsActivity.class);
					intent.putExtra("addressid", address_id);
					// subString splits the chosen slot: index 0 is the date part and index 1 the
					// period with its times.
					intent.putExtra("delivery_date",
							subString(tv_sendTime.getText().toString())[0]);
					intent.putExtra("delivery_time",
							subString(tv_sendTime.getText().toString())[1]);
					// Invoice data comes from the saved invoice preferences, not from the
					// on-screen fields.
					intent.putExtra("invoice_info", parseInvoiceToJson());
					intent.putExtra("totalmoney", totalPrice);
					intent.putExtra("liuyan", et_liuyan.getText().toString());
					startActivity(intent);
				}
			}
		});

	et_deductionAmount = (EditText) findViewById(R.id.et_deductionAmount);
	tv_deductionAmountSure = (TextView) findViewById(R.id.tv_deductionAmountSure);
	tv_invoicecomname=(TextView) findViewById(R.id.tv_invoicecomname);
	tv_invoiceinvType=(TextView) findViewById(R.id.tv_invoiceinvType);
	ll_deductionAmount = (RelativeLayout) findViewById(R.id.ll_deductionAmount);
		tb_balance = (ToggleButton) findViewById(R.id.tb_balance);
		tb_score=(ToggleButton)findViewById(R.id.tb_score);
		tv_banlanceVel = (TextView) findViewById(R.id.tv_banlanceVel);
		ll_proImg = (LinearLayout) findViewById(R.id.ll_proImg);
		ll_invoiceItem = (LinearLayout) findViewById(R.id.ll_invoiceItem);
		line_namet=(LinearLayout) findViewById(R.id.line_namet);
		line_typet=(LinearLayout) findViewById(R.id.line_typet);
		tb_invoice = (TextView) findViewById(R.id.tb_invoice);
		rel_fp=(RelativeLayout) findViewById(R.id.rel_fp);
		tv_sendTime = (TextView) findViewById(R.id.tv_sendTime);
		tb_coupons = (ToggleButton) findViewById(R.id.tb_coupons);
		
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_tel = (TextView) findViewById(R.id.tv_tel);
		tv_address = (TextView) findViewById(R.id.tv_address);
		rl_addressVal=(RelativeLayout) findViewById(R.id.rl_addressVal);
		tv_insertAddresss = (TextView) findViewById(R.id.tv_insertAddresss);
		tv_insertAddresss.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Fetches the district list for the fixed region '上海' and, on result '1', opens
				// AddAddress with it as the 'list' extra, name '-1' and empty phone, address and
				// address id (request code 271). Other results only close the dialog.
				progressDialog.show();
				Map<String, String> params = new HashMap<String, String>();
				params.put("region", "上海");
				String theurl = "https://www.grocery-shop.example/mobile/v1/index/uri/cache/catalog.index.getDistrictForIos?region=上海";
				Log.e("地址的url是多少*************", theurl);
				executeRequest(new StringRequest("https://www.grocery-shop.example/mobile/v1/index/uri/cache/catalog.index.getDistrictForIos", params,
						new Listener<String>() {
							@Override
							public void onResponse(String arg0) {
								progressDialog.dismiss();
								Log.e("arg0个人信息是多少……………………", arg0);
								if (Utils.parseJsonStr(arg0).get("result")
										.toString().equals("1")) {
									List<Map<String, Object>> listmap = (List<Map<String, Object>>) ((Map) (Utils
											.parseJsonStr(arg0).get("data")))
											.get("district_list");
									Intent intent = new Intent(
											CreateOrderActivity.this,
											AddAddress.class);
									intent.putExtra("list",
											(Serializable) listmap);
									intent.putExtra("name", "-1");
									intent.putExtra("title", "新建地址");
									intent.putExtra("btn", "确认添加地址");
									intent.putExtra("phone", "");
									intent.putExtra("address", "");
									intent.putExtra("addressid", "");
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

		// Created after the add-address listener that uses it; that listener runs only on a later
		// tap, when the dialog already exists.
		progressDialog = Utils.initProgressDialog(this);
		// userid and token come from the shared user preferences and go with every request.
		SharedPreferences sp = FreshConstants.getUserShared(this);
		userid = sp.getString("userid", "");
		token = sp.getString("token", "");

		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("确认订单");
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);

		// The balance is loaded once here; pull to refresh does not reload it.
		getAccount();
		rel_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				CreateOrderActivity.this.finish();
			}
		});

		rl_addressVal.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(CreateOrderActivity.this,
						ShoppingAddressListActivity.class);
				intent.putExtra("param", "2");
				// The chosen address returns through onActivityResult with result code 233.
				startActivityForResult(intent, 366);
			}
		});

		// Saved invoice choice. It applies only when the stored 'mobile' equals the current
		// userid, so a choice saved under another account is ignored and the default layout stays.
		SharedPreferences spPreferences = getSharedPreferences("invoce",
				Context.MODE_PRIVATE);
		String invoce_inv = spPreferences.getString("invoce_inv", "礼品");
		String invoce_type = spPreferences.getString("invoce_type", "个人");
		final String newType2 = spPreferences.getString("newType", "");
		final String mobile = spPreferences.getString("mobile", "");
		final String need = spPreferences.getString("need", "2");
		final String type = spPreferences.getString("type", "个人");
		System.out.println("发票ss——shouji:————"+mobile+"--liping:-->"+invoce_inv+"--geren:-->"+invoce_type+"--leixin:-->"+newType2+"--shifou:-->"+need);
		// need '1' means an invoice is wanted: type '个人' shows only the invoice kind, '公司' also
		// shows the company name; any other need hides the invoice block.
		if (mobile.equals(userid)) {
			if (need.equals("1")) {
				tb_invoice.setText("需要");
				rl_invoice.setVisibility(View.VISIBLE);
				ll_invoiceItem.setVisibility(View.VISIBLE);
				ivss.setVisibility(View.VISIBLE);
				if (type.equals("个人")) {
					line_namet.setVisibility(View.GONE);
					tv_invoiceinvType.setText(invoce_type);
				}else if(type.equals("公司")){
					line_namet.setVisibility(View.VISIBLE);
					tv_invoicecomname.setText(invoce_inv);
					tv_invoiceinvType.setText(invoce_type);
				}
			} else {
				rl_invoice.setVisibility(View.GONE);
				tb_invoice.setText("不需要");
			}
		}
		rel_fp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens InvoceActivity with request code 255. A saved choice for this user is
				// passed as read at start-up; otherwise the on-screen values are passed, or '0'
				// for each field when no invoice is wanted.
				if (mobile.equals(userid)&& need.equals("1")) {
					
					Intent intent = new Intent(CreateOrderActivity.this,
							InvoceActivity.class);
					intent.putExtra("type", "1");
					intent.putExtra("newType", newType2);
					intent.putExtra("comname", invoce_inv);
					intent.putExtra("invtype", invoce_type);
					startActivityForResult(intent, 255);
				}else {
					
				if (tb_invoice.getText().toString().equals("需要")) {
				
					Intent intent = new Intent(CreateOrderActivity.this,
							InvoceActivity.class);
					intent.putExtra("need", tb_invoice.getText().toString()); // 需要:不需要
					intent.putExtra("type", "1");
					intent.putExtra("newType", newType);
					intent.putExtra("comname", tv_invoicecomname.getText().toString());
					intent.putExtra("invtype", tv_invoiceinvType.getText().toString());
					startActivityForResult(intent, 255);

				} else {
					Intent intent = new Intent(CreateOrderActivity.this,
							InvoceActivity.class);
					intent.putExtra("need", tb_invoice.getText().toString()); // 需要:不需要
					intent.putExtra("type", "0");
					intent.putExtra("comname", "0");
					intent.putExtra("invtype", "0");
					startActivityForResult(intent, 255);
				}}

			}
		});
		//积分抵用
		tb_score.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Checking only reveals the points picker row; points are applied when a value is
				// confirmed in showJifenDialog. Unchecking cancels only while a points discount is
				// active, so a toggle cleared by showView after a zero discount sends nothing.
				if (arg1) {
					rel_jifens.setVisibility(View.VISIBLE);
				}else {
					rel_jifens.setVisibility(View.GONE);
					//判断积分不为0，则取消积分
					if (FreshConstants.isNum(thepoints+"")&&thepoints!=0) {
						new MyCancelJifenAsync().execute("");
					}
				}
			}
		});
		tb_balance.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Checking only shows the amount field; the deduction is sent from the confirm
				// button. Unchecking cancels only while thediscount is positive; showView and
				// cancelDiscount set thediscount before unchecking, so their own unchecking starts
				// no second cancel.
				if (arg1) {
					ll_deductionAmount.setVisibility(View.VISIBLE);

				} else {
					ll_deductionAmount.setVisibility(View.GONE);
					//判断优惠不为0，则取消优惠
					if (FreshConstants.isNum(thediscount+"")&&thediscount>0) {
						cancelDiscount();

					}
				}
			}
		});
	
		tv_deductionAmountSure.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A non-numeric totalPrice leaves the cap at 0.
				float the_totalprice=0;
				try
				{
					the_totalprice=Float.parseFloat(totalPrice);
				}
				catch (Exception e)
				{
				}
				if (et_deductionAmount.getText().toString().trim().equals("")) {
					showToast(CreateOrderActivity.this,"抵扣金额不能为空");
				} else{
					if (totalPrice.equals("")) {
						showToast(CreateOrderActivity.this,"总金额不能为空");
					}else{
						float etmoney = 0;
					
					{ etmoney = Float.parseFloat(et_deductionAmount
								.getText().toString());
						if (etmoney<=0) {
							
						showToast(CreateOrderActivity.this,"抵扣金额不能为0");
						}
						
					}
					// 抵扣金额不能超过余额和总金额中较小者
					if (str_balance>the_totalprice) {
						// Example of the cap: balance 50, total 30 and 40 entered sets the field
						// to 30; balance 20, total 30 and 25 entered sets it to 20. When balance
						// equals total, the else branch caps at that same value.
						if (etmoney>the_totalprice) {
							et_deductionAmount.setText(Utils.getMoney(the_totalprice)+"");
						}
					}else {
						if (etmoney > str_balance) {
							et_deductionAmount.setText(Utils.getMoney(str_balance)+"");
						} 
					}
						// MyAsync reads et_deductionAmount itself, so the clamped value is the one
						// posted.
						new MyAsync().execute("");
					}
				
				}

			}
		});
		// One 100 by 100 dp thumbnail per cart item with a grey quantity badge; tapping a
		// thumbnail or the counter opens OrderDetailList with the whole list.
		for (int i = 0; i < listmap_shopping.size(); i++) {
			ImageView localImageView = new ImageView(this);
			LinearLayout.LayoutParams  localLayoutParams =new LinearLayout.LayoutParams(dp2px(this,100.0F), dp2px(this,100.0F));
			// The 20 left margin is raw pixels, unlike the size, which goes through dp2px.
			localLayoutParams.setMargins(20, 0, 0, 0);
			ImageLoader.getInstance().displayImage(listmap_shopping.get(i).get("image")
					.toString(), localImageView, ImageLoadOptions.getOptions(0));
			localImageView.setLayoutParams(localLayoutParams);
			ll_proImg.addView(localImageView);
			localImageView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(CreateOrderActivity.this,
							OrderDetailList.class);
					intent.putExtra("list", (Serializable) listmap_shopping);
					startActivity(intent);
				}
			});
			// Set inside the loop, so the counter gets its listener only when the cart has at
			// least one item.
			tv_counts.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(CreateOrderActivity.this,
							OrderDetailList.class);
					intent.putExtra("list", (Serializable) listmap_shopping);
					startActivity(intent);
				}
			});
			//徽章视图
			BadgeView mBadgeView = new BadgeView(this, localImageView);
			mBadgeView.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			mBadgeView.setBadgeBackgroundColor(0xFF9A9A9A);
			mBadgeView.setTextColor(Color.WHITE);
			mBadgeView.setText(listmap_shopping.get(i).get("qty")
					.toString());
			mBadgeView.setTextSize(12.0F);
			mBadgeView.toggle();
			//计算商品数量
			int mycount = (Integer) listmap_shopping.get(i).get("qty");
			Float.parseFloat(listmap_shopping.get(i).get("special_price").toString());
			totalcount+=mycount;
		}
		new DecimalFormat("##0.00");
		
		// A missing or non-numeric 'price' throws here and ends initView, so the coupon toggle
		// listener below is never attached.
		totalprice=Float.parseFloat(getIntent().getExtras().getString("price"));
		tv_ship.setText(getIntent().getExtras().getString("shipprice"));
		// getNum adds the two as whole numbers: '30' and '8' give '38', while a decimal such as
		// '30.5' fails the parse and gives '0'. The first showView replaces the value with
		// base_grand_total.
		totalPrice=getNum(getIntent().getExtras().getString("price"),getIntent().getExtras().getString("shipprice"));
		tv_subSum.setText(getIntent().getExtras().getString("price")+"元");

		//选中优惠券
		tb_coupons.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				// Checking with no coupon yet opens CarCouponeActivity for the stored quote
				// (request 281); unchecking with a coupon shown cancels it. showView sets the
				// coupon name before changing the toggle, so its own updates fall into neither
				// branch.
				if (arg1) {
					if (tv_couponsName.getText().toString().trim().equals("")) {
						SharedPreferences share = FreshConstants
								.getUserShared(CreateOrderActivity.this);
						Intent intent = new Intent(CreateOrderActivity.this,
								CarCouponeActivity.class);
						intent.putExtra("quoteid", share.getString("quoteid",""));
						startActivityForResult(intent, 281);
					}
				} else {
					//判断优惠券不为空，则取消优惠
					 if (!tv_couponsName.getText().toString().trim().equals("")) {
						
						cancelCoup();
					}
				}

			}
		});
	}
	 /**
	  * Converts density-independent pixels through the display metrics and truncates: 100 dp at
	  * density 2.0 gives 200 px.
	  */
	 public static int dp2px(Context context, float dpVal)
	 {   
		 return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, context.getResources().getDisplayMetrics());
	 }
	//通过地址获取送货时间
	private void sTime(String id) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		params.put("sku", str_sku);
		// The task gets the current userid, token and sku list as values at call time, plus the
		// address id.
		new MyAsyncTime(userid,token,str_sku,id).execute("");
	}
	//取消余额抵扣
	private void cancelDiscount() {
		// Asks the server to drop the balance deduction. The reply's totals go through showView,
		// then base_customer_balance_amount_used decides: still above 0 means the cancel did not
		// take effect, so the field and toggle are restored.
		progressDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		String ad_url="https://www.grocery-shop.example/mobile/v1/index/uri/checkout.cart.cancelBalanceDiscount";
		Log.e("url是多少…………", ad_url);
		executeRequest(new StringRequest(ad_url, params,
				new Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						Log.e("取消余额抵扣的listmap的……", arg0);
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							Map<String, Object> maps = (Map<String, Object>) Utils
									.parseJsonStr(arg0).get("data");
							showView(maps);
							thediscount=Float.parseFloat(""+maps.get("base_customer_balance_amount_used"));
							if (thediscount>0) {
								Toast.makeText(
										CreateOrderActivity.this,
										"取消抵扣失败",
										Toast.LENGTH_LONG).show();
								ll_deductionAmount.setVisibility(View.VISIBLE);
								et_deductionAmount.setText(thediscount + "");
								tb_balance.setChecked(true);
							}else {
								Toast.makeText(
										CreateOrderActivity.this,
										"取消抵扣成功",
										Toast.LENGTH_LONG).show();
								ll_deductionAmount.setVisibility(View.GONE);
								// thediscount is 0 here, so unchecking starts no second cancel.
								tb_balance.setChecked(false);
							
							}
						} else {
							progressDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						progressDialog.dismiss();
						Toast.makeText(CreateOrderActivity.this, "获取失败", Toast.LENGTH_LONG).show();
					}
				}));
	}
	//取消优惠券
	private void cancelCoup() {
		// Drops the coupon on the server. After showView, an empty coupon name means success and
		// the row stays only if a non-zero coupon amount remains; a remaining name means failure,
		// so the row and toggle are shown again.
		progressDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		String ad_url="https://www.grocery-shop.example/mobile/v1/index/uri/checkout.cart.cancelCouponDiscount";
		Log.e("url是多少…………", ad_url);
		executeRequest(new StringRequest(ad_url, params,
				new Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						Log.e("取消余额抵扣的listmap的……", arg0);
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							Map<String, Object> maps = (Map<String, Object>) Utils
									.parseJsonStr(arg0).get("data");
							showView(maps);
							if (FreshConstants.isNum(""+maps.get("base_subtotal_with_coupon_discount"))) {
								coup=Float.parseFloat(""+maps.get("base_subtotal_with_coupon_discount"));
								if (tv_couponsName.getText().toString().trim().equals("")) {
									lines2.setVisibility(View.GONE);
									tv_couponsName.setVisibility(View.GONE);
									tb_coupons.setChecked(false);
									if (coup!=0) {
										
										lines2.setVisibility(View.VISIBLE);
										tv_coups.setText(""+maps.get("base_subtotal_with_coupon_discount")+"元");
									}
									Toast.makeText(CreateOrderActivity.this, "取消优惠券成功", Toast.LENGTH_LONG).show();
								}else {
									lines2.setVisibility(View.VISIBLE);
									tv_couponsName.setVisibility(View.VISIBLE);
									tb_coupons.setChecked(true);
									tv_coups.setText(""+maps.get("base_subtotal_with_coupon_discount")+"元");
									Toast.makeText(CreateOrderActivity.this, "取消优惠券失败", Toast.LENGTH_LONG).show();
								}
							}
							
						} else {
							progressDialog.dismiss();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						progressDialog.dismiss();
						Toast.makeText(CreateOrderActivity.this, "获取失败", Toast.LENGTH_LONG).show();
					}
				}));
	}
	/**
	 * Builds the invoice JSON for payment from the saved preferences: company type with name X and
	 * kind Y gives {"title":"X","type":"Y"}. A choice saved by this user with need other than '1'
	 * returns an empty string; a choice saved under another account yields both fields empty.
	 */
	private String parseInvoiceToJson() {
		String title = "", type = "";

		SharedPreferences spPreferences = getSharedPreferences("invoce",
				MODE_PRIVATE);
		String invoce_inv = spPreferences.getString("invoce_inv", "礼品");
		String invoce_type = spPreferences.getString("invoce_type", "个人");
		spPreferences.getString("newType", "");
		final String mobile = spPreferences.getString("mobile", "");
		final String need = spPreferences.getString("need", "2");
		final String type2 = spPreferences.getString("type", "个人");
		if (mobile.equals(userid)) {
			if (need.equals("1")) {
				if (type2.equals("个人")) {
					type = invoce_type;
				} else if (type2.equals("公司")) {
					title = invoce_inv;
					type = invoce_type;
				}
			}else {
				return "";
			}
		}
		System.out.println("提交订单时参数：" + title + "   " + type);
		return "{\"title\":\"" + title + "\",\"type\":\"" + type + "\"}";
	}

	/*
	 * 获得用户余额
	 */
	public void getAccount() {
		// Loads the balance into str_balance. Zero disables the balance toggle; any other value
		// shows the formatted amount and enables it. Results other than '1' change nothing.
		progressDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		String ad_url="https://www.grocery-shop.example/mobile/v1/index/uri/customer.account.getCustomerMoney";
		Log.e("新url是多少******","https://www.grocery-shop.example/mobile/v1/index/uri/customer.account.getCustomerMoney"+"?customerid="+userid);
		Log.e("url是多少…………", ad_url);
		executeRequest(new StringRequest(ad_url, params,
				new Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						Log.e("listmap的……", arg0);
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							Map<String, Object> mapnews = (Map<String, Object>) Utils
									.parseJsonStr(arg0).get("data");
							// balance must be numeric text, or parseFloat throws inside the
							// listener.
							str_balance = Float.parseFloat(mapnews.get("balance")
									.toString());
							if (str_balance==0) {
								tv_banlanceVel.setText("0元可用");
								tb_balance.setEnabled(false);
							}else {
								tv_banlanceVel.setText(Utils.getMoney(str_balance)+ "元可用");
								tb_balance.setEnabled(true);
							}
							
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(CreateOrderActivity.this, "获取失败", Toast.LENGTH_LONG).show();
						progressDialog.dismiss();
					}
				}));
	}

	/*
	 * 通过设置地址获取配送方式和配送费用
	 */
	public void getDefaultShip(String arrressId) {
		// Applies the address to the stored quote for shipping. Result '1' shows line_sfk and
		// redraws totals; any other result or an error hides line_sfk with INVISIBLE, which blocks
		// order submission. Every path then calls sTime, so delivery times load even when shipping
		// fails.
		SharedPreferences sh = FreshConstants.getUserShared(this);
		String thequoteid=sh.getString("quoteid", "");
		progressDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		params.put("addressid", arrressId);
		params.put("quoteid", thequoteid);
		String ad_url="https://www.grocery-shop.example/mobile/v1/index/uri/checkout.cart.setCartShipping";
		Log.e("默认价格新url是多少******", ad_url+"?customerid="+userid+"&addressid="+arrressId+"&quoteid="+thequoteid);
		executeRequest(new StringRequest(ad_url, params,
				new Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						Log.e("默认价格listmap的……", arg0);
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							Map<String, Object> maps = (Map<String, Object>) Utils
									.parseJsonStr(arg0).get("data");
							line_sfk.setVisibility(View.VISIBLE);
							showView(maps);
							sTime(arrressId);
						}else {
							sTime(arrressId);
							line_sfk.setVisibility(View.INVISIBLE);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(CreateOrderActivity.this, "获取失败", Toast.LENGTH_LONG).show();
						line_sfk.setVisibility(View.INVISIBLE);
						sTime(arrressId);
					}
				}));
	}

	/**
	 * Cart items from the intent, or an empty list; read by the thumbnails and passed to
	 * OrderDetailList.
	 */
	List<Map<String, Object>> listmap_shopping;

	/*
	 * 获取默认地址
	 */
	List<Map<String, Object>> listmap_address;

	/**
	 * Loads the address list and picks the entry whose is_default_billing is '1', falling back to
	 * the first entry. An empty list shows the add-address prompt instead.
	 */
	public void getDefaultAddress() {

		progressDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		params.put("default", "false");
		String ad_url="https://www.grocery-shop.example/mobile/v1/index/uri/customer.account.getAddressList";
		Log.e("默认地址的url是多少…………", ad_url);
		executeRequest(new StringRequest(ad_url, params,
				new Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						Log.e("listmap默认地址的……", arg0);
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							final Map<String, Object> map = (Map<String, Object>) Utils
									.parseJsonStr(arg0).get("data");
							listmap_address =((List<Map<String, Object>>) map.get("address_list"));
							if (listmap_address.size()==0) {
								tv_insertAddresss.setVisibility(View.VISIBLE);
								rl_addressVal.setVisibility(View.GONE);
							}else {
								tv_insertAddresss.setVisibility(View.GONE);
								rl_addressVal.setVisibility(View.VISIBLE);
								int is_default = 0;
								try {
									// Each entry flagged as default calls getDefaultShip, so
									// several flags start several shipping requests and the last
									// one to answer fills the views.
									for (int i = 0; i <listmap_address.size(); i++) {
										if (listmap_address.get(i).get("is_default_billing").toString().equals("1")){
											is_default = 1;
											tv_addefault.setVisibility(View.VISIBLE);
											Log.e("执行此处****1", "执行此处****1");
											tv_name.setText(listmap_address.get(i).get("username").toString());
											tv_tel.setText(listmap_address.get(i).get("telephone").toString());
											tv_address.setText(listmap_address.get(i).get("region").toString()
													+ listmap_address.get(i).get("district").toString()
													+ listmap_address.get(i).get("township").toString()
													+ listmap_address.get(i).get("street").toString());
											address_id =listmap_address.get(i).get("customer_address_id").toString();
											getDefaultShip(address_id);
										}
									}
									if (is_default == 0) {
										Log.e("执行此处******321", "执行此处*****321");
										tv_addefault.setVisibility(View.GONE);
										tv_name.setText(listmap_address.get(0).get("username").toString());
										tv_tel.setText(listmap_address.get(0).get("telephone").toString());
										tv_address.setText(listmap_address.get(0).get("region").toString()
												+ listmap_address.get(0).get("district").toString()
												+ listmap_address.get(0).get("township").toString()
												+ listmap_address.get(0).get("street").toString());
										address_id =listmap_address.get(0).get("customer_address_id").toString();
										getDefaultShip(address_id);
									}
								} catch (Exception e) {
								if (refreshs==1) {
									Toast.makeText(CreateOrderActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
								}
								}
							}
						}else if(Utils.parseJsonStr(arg0).get("result").toString().equals("0")){
							// Result '0' with the expired-token message opens the shared token
							// dialog; any other errmsg asks the user to add an address.
							final Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
							if (pointmap.containsKey("errmsg")) {
								if (pointmap.get("errmsg").equals("invalid customer token.")) {
									FreshConstants.operateDialog(CreateOrderActivity.this,
											getResources().getString(R.string.token_unused));
							} else {
								operateDialog(CreateOrderActivity.this,"      请添加地址后继续操作       ");
								}
								
							}
						
						}

					}
						
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(CreateOrderActivity.this, "获取失败", Toast.LENGTH_LONG).show();
						progressDialog.dismiss();
					}
				}));
	}

	/**
	 * Single-button message dialog in the flashbuy style; the button only closes it.
	 */
	public void operateDialog(Activity context, String message) {
		final Dialog  dialog = new Dialog(context, R.style.flashbuyDialog);
		View view = (context.getLayoutInflater().inflate(
				R.layout.test_listview_flashbuy_dialog, null));
		TextView Msg = (TextView) view.findViewById(R.id.txt_msg);
		Msg.setText(message);
		((TextView) view.findViewById(R.id.btn_neg))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});

		dialog.setContentView(view);
		dialog.show();
	}

	/**
	 * Branches on the result code the child screen returns, not on the request code, so each child
	 * must return its own code: 225 no invoice, 226 invoice details, 233 chosen address, 236
	 * reload addresses, 277 coupon totals, 278 coupon dismissed. RESULT_OK or RESULT_CANCELED fall
	 * to default and change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println(requestCode + "--->" + resultCode);
		switch (resultCode) {
		case 225:
			// Clears the saved invoice, keeping only the owner and the returned 'need' flag.
			String userid = FreshConstants.getUserShared(this).getString(
					"userid", "");
			
			SharedPreferences sp = getSharedPreferences("invoce",
					Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			editor.putString("invoce_inv", "");
			editor.putString("invoce_type", "");
			editor.putString("type", "");
			editor.putString("mobile", userid);
			editor.putString("need", data.getStringExtra("need"));
			editor.putString("newType", "");
			editor.commit();
			
			rl_invoice.setVisibility(View.GONE);
			tb_invoice.setText("不需要");
			break;
		case 226:
			tb_invoice.setText("需要");
			rl_invoice.setVisibility(View.VISIBLE);
			ll_invoiceItem.setVisibility(View.VISIBLE);
			ivss.setVisibility(View.VISIBLE);
			// '个人' sets newType '1' and hides the company row; '公司' sets '2' and shows it. The
			// choice is then saved under the current userid so the next visit restores it.
			if (data.getStringExtra("type").equals("个人")) {
				newType="1";
				line_namet.setVisibility(View.GONE);
				tv_invoiceinvType.setText(data.getStringExtra("invocetype"));
			}else if(data.getStringExtra("type").equals("公司")){
				newType="2";
				line_namet.setVisibility(View.VISIBLE);
				tv_invoicecomname.setText(data.getStringExtra("companyname"));
				tv_invoiceinvType.setText(data.getStringExtra("invocetype"));
			}
			String userid2 = FreshConstants.getUserShared(this).getString(
					"userid", "");
			SharedPreferences sp2 = getSharedPreferences("invoce",
					Context.MODE_PRIVATE);
			Editor editor2 = sp2.edit();
			editor2.putString("invoce_inv", data.getStringExtra("companyname"));
			editor2.putString("invoce_type", data.getStringExtra("invocetype"));
			editor2.putString("type", data.getStringExtra("type"));
			editor2.putString("mobile", userid2);
			editor2.putString("need", data.getStringExtra("need"));
			editor2.putString("newType", newType);
			editor2.commit();

			break;
		case 233:
			Map<String, Object> map = (Map<String, Object>) data
					.getSerializableExtra("map");
			
			// A missing or blank phone is treated as no usable address and shows the add prompt
			// again; the other fields are still shown and the address is still applied through
			// getDefaultShip.
			if (map.get("telephone") != null) {
				if (!map.get("telephone").toString().trim().equals("")) {
					rl_addressVal.setVisibility(View.VISIBLE);
					tv_insertAddresss.setVisibility(View.GONE);
				} else {
					rl_addressVal.setVisibility(View.GONE);
					tv_insertAddresss.setVisibility(View.VISIBLE);
				}
			} else {
				rl_addressVal.setVisibility(View.GONE);
				tv_insertAddresss.setVisibility(View.VISIBLE);
			}
			tv_name.setText(map.get("username").toString());
			tv_tel.setText(map.get("telephone") != null ? map.get("telephone").toString() : "");
			// Both branches write the same address text; only the default badge differs.
			if (map.get("is_default_billing").toString().equals("1")) {
				tv_addefault.setVisibility(View.VISIBLE);
				tv_address
						.setText(map.get("region").toString()
								+ map.get("district").toString()
								+ map.get("township").toString()
								+ map.get("street").toString());
			} else {
				tv_addefault.setVisibility(View.GONE);
				tv_address
						.setText(map.get("region").toString()
								+ map.get("district").toString()
								+ map.get("township").toString()
								+ map.get("street").toString());
			}
			address_id = map.get("customer_address_id").toString();
			getDefaultShip(address_id);
			break;
		case 236:
			getDefaultAddress();
			break;
		case 277:
			// The coupon picker returns ready totals, so no request is needed; showView also
			// checks tb_coupons when a coupon name is present.
			cou_data = (Map<String, Object>) data.getSerializableExtra("data");
			showView(cou_data);
			break;
		case 278:
			 // The coupon name is still empty here, so unchecking sends no cancel.
			 tb_coupons.setChecked(false);
			break;

		default:
			break;
		}
	}

	// 选择配送时间
	List<String> list_time;
	
	/**
	 * Shows a full-screen popup with a wheel of delivery slots; confirm copies the selected slot
	 * into tv_sendTime, which the submit button later splits with subString.
	 */
	private void showSelectDialog(Context context, final String[] left) {
		View menuview = ((LayoutInflater) getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ac_create_order_wheelview_dialog, null);
			final PopupWindow popupWindow = new PopupWindow(CreateOrderActivity.this);
			popupWindow.setAnimationStyle(R.style.PopupAnimation);
			popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
			popupWindow.setFocusable(true);
			ColorDrawable dw = new ColorDrawable();
			popupWindow.setBackgroundDrawable(dw);
			final WheelViewNew wheelview = (WheelViewNew)menuview.findViewById(R.id.wheelviewnew);
			wheelview.setViewAdapter(new ArrayWheelAdapter<String>(this, left));
		popupWindow.setContentView(menuview);
		popupWindow.showAtLocation((View) findViewById(R.id.ll_create_o), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		menuview.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// A touch ending above the top of line_dialog closes the popup; returning true
			// consumes every touch on the background.
			int height = menuview.findViewById(R.id.line_dialog).getTop();
			int y = (int) event.getY();
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (y < height) {
					popupWindow.dismiss();
				}
			}
			return true;
		}
		});
		menuview.findViewById(R.id.tv_ensure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				tv_sendTime.setText(left[wheelview.getCurrentItem()]);
			}
		});
		menuview.findViewById(R.id.tv_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
	}
	/*
	 * 选择积分
	 */
		private void showJifenDialog(Context context, String title, String[] left,String[] pointValues) {
			// Same popup as showSelectDialog but non-cyclic. left holds the labels and pointValues
			// the values at the same indexes; confirming posts the value at the wheel position
			// through MyJifenAsync.
			for (int i = 0; i < left.length; i++) {
				Log.e("left是多少*****"+i,left[i]);
			}
			for (int i = 0; i < pointValues.length; i++) {
				Log.e("lefts是多少*****"+i, pointValues[i]);
			}
		View menuview = ((LayoutInflater) getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ac_create_order_wheelview_dialog, null);
		final PopupWindow popupWindow = new PopupWindow(CreateOrderActivity.this);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		ColorDrawable dw = new ColorDrawable();
		popupWindow.setBackgroundDrawable(dw);
		final WheelViewNew wheelview = (WheelViewNew)menuview.findViewById(R.id.wheelviewnew);
		wheelview.setViewAdapter(new ArrayWheelAdapter<String>(this, left));
		wheelview.setCyclic(false);
		wheelview.addScrollingListener(scrollListener);
		popupWindow.setContentView(menuview);
		popupWindow.showAtLocation((View) findViewById(R.id.ll_create_o), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		menuview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int height = menuview.findViewById(R.id.line_dialog).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						popupWindow.dismiss();
					}
				}
				return true;
			}
		});
		menuview.findViewById(R.id.tv_ensure).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
				// Closing first and then posting means a failed request leaves the picker closed
				// and only the toast reports it.
				new MyJifenAsync(pointValues[wheelview.getCurrentItem()]).execute("");
				
			}
		});
		menuview.findViewById(R.id.tv_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				popupWindow.dismiss();
			}
		});
	}
//选择积分end
	@Override
	public void onChanged(WheelViewNew wheel, int oldValue, int newValue) {

	}

	
	/**
	 * Splits a slot label at '白天' or '晚上': 'X白天Y' gives ['X', '白天Y']. Each marker is two
	 * characters, hence i + 2. If both markers appear the second check wins; if neither does, both
	 * entries stay null.
	 */
	private String[] subString(String sendTime) {
		String[] dateAndTime = new String[2];
		String period;
		if (sendTime.contains("白天")) {
			period = "白天";
			int i = sendTime.indexOf(period);
			dateAndTime[0] = sendTime.substring(0, i);
			dateAndTime[1] = (period + sendTime.substring(i + 2));
		}
		if (sendTime.contains("晚上")) {
			period = "晚上";
			int i = sendTime.indexOf(period);
			dateAndTime[0] = sendTime.substring(0, i);
			dateAndTime[1] = (period + sendTime.substring(i + 2));
		}

		return dateAndTime;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reports the resume and pause of this screen to TCAgent.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	@Override
	public void showToast(Activity ac, String str) {
		Toast.makeText(ac, str, Toast.LENGTH_SHORT).show();
	}


	@Override
	protected void executeRequest(Request request) {
		// Queues every Volley request through RequestManager, passing this activity along.
		RequestManager.addRequest(request, this);
	}

	
	
	/*
	 * 使用余额抵扣
	 */
	class MyAsync extends AsyncTask<String, String, String> {
		/**
		 * Posts the balance deduction to orderDiscount with points left empty; MyJifenAsync uses
		 * the same endpoint the other way round. Network or parse failures return an empty result.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpRequest request = null;
			String result = "";
			try {
				SharedPreferences share = FreshConstants.getUserShared(CreateOrderActivity.this);
				// Reloads userid and token from preferences on the worker thread, overwriting the
				// activity fields.
				userid = share.getString("userid", "");
				token = share.getString("token", "");
				List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
				postParameters.add(new BasicNameValuePair("balance",et_deductionAmount.getText().toString()));
				postParameters.add(new BasicNameValuePair("quoteid",share.getString("quoteid","")));
				postParameters.add(new BasicNameValuePair("token",token)); 
				postParameters.add(new BasicNameValuePair("customerid",userid));  
				postParameters.add(new BasicNameValuePair("points",""));

				request = new HttpRequest(
						"https://www.grocery-shop.example/mobile/v1/index/uri/checkout.cart.orderDiscount");
				request.setPostBody(postParameters);
				request.execute();
				result = request.getString();
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			Log.e("result是多少*****", result);
			// A reply without a 'result' key changes nothing.
			if (Utils.parseJsonStr(result).containsKey("result")) {
				if (Utils.parseJsonStr(result).get("result").toString().equals("1")) {
					Map<String, Object> maps=(Map<String, Object>) Utils.parseJsonStr(result).get("data");
					showView(maps);
					
					// A zero amount after a successful reply means the server applied nothing, so
					// the field is hidden and the toggle cleared; thediscount is already 0, so no
					// cancel follows.
					thediscount=Float.parseFloat(""+maps.get("base_customer_balance_amount_used"));
					
					if (thediscount>0) {
						showToast(CreateOrderActivity.this, "使用余额抵扣成功");
					}else {
						ll_deductionAmount.setVisibility(View.GONE);
						tb_balance.setChecked(false);
						showToast(CreateOrderActivity.this, "使用余额抵扣失败");
					}
					
				} else if (Utils.parseJsonStr(result).get("result").toString()
						.equals("0")) {
					Map<String, Object> pointmap = (Map<String, Object>) Utils
							.parseJsonStr(result).get("data");
					if (pointmap.containsKey("errmsg")) {
						if (pointmap.get("errmsg").equals(
								"invalid customer token.")) {
							FreshConstants.operateDialog(
									CreateOrderActivity.this, getResources()
											.getString(R.string.token_unused));
						}
					}
				}
			}

		}
	}
/*
 * 获取送货时间Time
 */
	class MyAsyncTime extends AsyncTask<String, String, String> {
		
	
		/**
		 * Hold the values passed in and shadow the activity fields of the same names.
		 */
		public String userid, token, str_sku,ids;
		 public MyAsyncTime(String userid,String token,String str_sku,String ids) {
			this.userid=userid;
			this.token=token;
			this.str_sku=str_sku;
			this.ids=ids;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... arg0) {
			HttpRequest request = null;
			String result = "";
			try {
				SharedPreferences sh = FreshConstants.getUserShared(CreateOrderActivity.this);
				String thequoteid=sh.getString("quoteid", "");
				List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
				postParameters.add(new BasicNameValuePair("customerid", userid));
				postParameters.add(new BasicNameValuePair("token", token));
				postParameters.add(new BasicNameValuePair("sku", str_sku));
				postParameters.add(new BasicNameValuePair("device", "Android"));
				postParameters.add(new BasicNameValuePair("addressid", ids));
				postParameters.add(new BasicNameValuePair("quoteid", thequoteid));
				Log.e("送货时间url是多少***","https://www.grocery-shop.example/mobile/v1/index/uri/catalog.index.getDeliveryDate"+"?customerid="+userid+"&sku="+str_sku+"&device=Android"+"&quoteid="+thequoteid);
				request = new HttpRequest("https://www.grocery-shop.example/mobile/v1/index/uri/catalog.index.getDeliveryDate");
				request.setPostBody(postParameters);
				request.execute();
				result = request.getString();
			} catch (Exception e) {
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			Log.e("result是多少*****", result);
			if (Utils.parseJsonStr(result).containsKey("result")) {
				Log.e("listmap的……", result);
				if (Utils.parseJsonStr(result).get("result").toString()
						.equals("1")) {
					final Map<String, Object> map = (Map<String, Object>) Utils
							.parseJsonStr(result).get("data");
					// 配送时间
					list_time = ((List<String>) map.get("delivery_time"));
					// The first slot becomes the default, so delivery_time must be a non-empty
					// list of strings.
					tv_sendTime.setText(list_time.get(0));
					if (refreshs==1) {
						showToast(CreateOrderActivity.this, "更新成功");
					}
					// The listener is replaced on every load and always reads the latest
					// list_time.
					tv_sendTime.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							final String[] str = new String[list_time.size()];
							for (int i = 0; i < list_time.size(); i++) {
								str[i] = list_time.get(i);
							}
							showSelectDialog(CreateOrderActivity.this, str);
						}
					});
				}else{
					if (refreshs==1) {
						Toast.makeText(CreateOrderActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Sums two whole-number strings; any non-integer or null input returns '0'.
	 */
	public String getNum(String money1,String money2 ){
		int intstr1,intstr2;
		String str="0";
		try
		{
			 intstr1=Integer.parseInt(money1);
			 intstr2=Integer.parseInt(money2);
			str=(intstr2+intstr1)+"";	
		}
		catch (Exception e)
		{
			
		}	
		return str;
	}
	
	/**
	 * Redraws all totals from a cart reply. The keys coupon, base_grand_total, quoteid,
	 * base_subtotal and shipping_price must be present; the three discount keys are used only when
	 * numeric. Discounts are shown negative, so a coupon amount of 10 becomes '-10.0元'.
	 */
	public void showView(Map<String, Object> maps)
	{
		tv_couponsName.setText(maps.get("coupon").toString());
		if (FreshConstants.isNum(""+maps.get("base_subtotal_with_coupon_discount"))) {
			coup=Float.parseFloat(""+maps.get("base_subtotal_with_coupon_discount"));
			// With an empty coupon name the toggle is cleared and the row shows only if a non-zero
			// amount remains.
			if (tv_couponsName.getText().toString().trim().equals("")) {
				if (coup==0) {
					lines2.setVisibility(View.GONE);
					tv_coups.setText(""+maps.get("base_subtotal_with_coupon_discount")+"元");
				}else {
					lines2.setVisibility(View.VISIBLE);
					if (coup>0) {
						//正
						coup=coup*-1;
					}
					tv_coups.setText(coup+"元");
				}
				
				tv_couponsName.setVisibility(View.GONE);
				tb_coupons.setChecked(false);
			}else {
				tb_coupons.setChecked(true);
				lines2.setVisibility(View.VISIBLE);
				tv_couponsName.setVisibility(View.VISIBLE);
				tv_couponsName.setText(maps.get("coupon").toString());
				if (coup>0) {
					//正
					coup=coup*-1;
				}
				tv_coups.setText(coup+"元");
			}
		}
		// A positive balance used shows its row, restores the amount field and checks the toggle;
		// otherwise all three are cleared.
		if (FreshConstants.isNum(""+maps.get("base_customer_balance_amount_used"))) {
			thediscount=Float.parseFloat(""+maps.get("base_customer_balance_amount_used"));
			if (thediscount>0) {
				lines3.setVisibility(View.VISIBLE);
				try
				{
					// initNumber2 formats the raw value before it is negated; a format or parse
					// failure only skips the row text.
					float thedikous=Float.parseFloat(Utils.initNumber2(maps.get("base_customer_balance_amount_used").toString()));
					if (thedikous>0) {
					//正
						thedikous=thedikous*-1;
					}
					tv_dikou.setText(thedikous+"元");
				}
				catch (Exception e)
				{
				}
				
				ll_deductionAmount.setVisibility(View.VISIBLE);
				et_deductionAmount.setText(thediscount + "");
				tb_balance.setChecked(true);
				
			}else {
				lines3.setVisibility(View.GONE);
				ll_deductionAmount.setVisibility(View.GONE);
				tb_balance.setChecked(false);

			}
		}
		// 积分抵扣
		if (FreshConstants.isNum(""+maps.get("base_subtotal_with_points_discount"))) {
			// thepoints ends up negative whenever it is non-zero, so the later thepoints > 0
			// branch is not taken here and the field shows the points count through the -1000
			// factor: a 5-yuan discount gives thepoints -5.0 and 5000 points.
			thepoints=Float.parseFloat(""+maps.get("base_subtotal_with_points_discount"));
			if (thepoints!=0) {
				if(thepoints>0){
					//正
					thepoints=thepoints*-1;
				}
				lines_jifen.setVisibility(View.VISIBLE);
				tv_jifent_money.setText(thepoints+"元");
				rel_jifens.setVisibility(View.VISIBLE);
				// tv_dijf shows the whole-yuan size from the raw value: 5.6 truncates to 5, and -5
				// gives 5.
				int intPoints=Float.valueOf(""+maps.get("base_subtotal_with_points_discount")).intValue();
				int absPoints=Math.abs(intPoints);
				tv_dijf.setText(absPoints+"元");
				if (thepoints>0) {
				et_deductionAmoun2t.setText(Utils.initNumber(thepoints*1000+""));
				}else {
					et_deductionAmoun2t.setText(Utils.initNumber(thepoints*-1000+""));
				}
			tb_score.setChecked(true);
			}else {
				lines_jifen.setVisibility(View.GONE);
				rel_jifens.setVisibility(View.GONE);
				tb_score.setChecked(false);
			}
		}
		
		// The quoteid goes into the user preferences, where shipping, discount and coupon requests
		// read it, so every cart reply must pass through here to keep the quote in step.
		totalPrice= maps.get("base_grand_total").toString();
		SharedPreferences share = FreshConstants
				.getUserShared(CreateOrderActivity.this);
		share.edit().putString("quoteid", maps.get("quoteid").toString()).commit();
		 tv_allText.setText(maps.get("base_grand_total").toString()+"元");
		
		tv_subSum.setText(maps.get("base_subtotal").toString()+"元");
		tv_ship.setText(Utils.initNumber2( maps.get("shipping_price").toString())
				+ "元");
	}
	
	//取消积分抵扣
		class MyCancelJifenAsync extends AsyncTask<String, String, String> {
			/**
			 * Posts cancelPointsDiscount for the stored quote. A reply without 'result' re-checks
			 * the points toggle, showing the picker row again; otherwise the returned points
			 * discount decides success as in cancelDiscount.
			 */
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.show();
			}

			@Override
			protected String doInBackground(String... arg0) {
				HttpRequest request = null;
				String result = "";
				try {
					SharedPreferences share = FreshConstants.getUserShared(CreateOrderActivity.this);
					userid = share.getString("userid", "");
					token = share.getString("token", "");
					
					List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
					postParameters.add(new BasicNameValuePair("quoteid",share.getString("quoteid","")));
					postParameters.add(new BasicNameValuePair("token",token)); 
					postParameters.add(new BasicNameValuePair("customerid",userid));  

					request = new HttpRequest(
							"https://www.grocery-shop.example/mobile/v1/index/uri/checkout.cart.cancelPointsDiscount");
					request.setPostBody(postParameters);
					request.execute();
					result = request.getString();
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				Log.e("积分的内容是多少*****", result);
				if (!Utils.parseJsonStr(result).containsKey("result")) {
					tb_score.setChecked(true);
				}else {
				if (Utils.parseJsonStr(result).get("result").toString().equals("1")) {
					Map<String, Object> maps=(Map<String, Object>) Utils.parseJsonStr(result).get("data");
					showView(maps);
					// Read again after showView: a non-zero value means points are still applied,
					// so the row and toggle are restored.
					thepoints=Float.parseFloat(""+maps.get("base_subtotal_with_points_discount"));
					if (thepoints!=0) {
						Toast.makeText(CreateOrderActivity.this, "取消积分抵扣失败",Toast.LENGTH_LONG).show();
						rel_jifens.setVisibility(View.VISIBLE);
						// Here tv_dijf shows the signed value, such as '-5.0元', unlike the
						// absolute whole number written by showView.
						tv_dijf.setText(thepoints+"元");
						if (thepoints>0) {
						et_deductionAmoun2t.setText(Utils.initNumber(thepoints*1000+""));
						}else {
							et_deductionAmoun2t.setText(Utils.initNumber(thepoints*-1000+""));
						}
						tb_score.setChecked(true);
					}else {
						Toast.makeText(CreateOrderActivity.this, "取消抵扣成功",Toast.LENGTH_LONG).show();
						rel_jifens.setVisibility(View.GONE);
						tb_score.setChecked(false);
					}
				} else if (Utils.parseJsonStr(result).get("result").toString()
						.equals("0")) {
					Map<String, Object> pointmap = (Map<String, Object>) Utils
							.parseJsonStr(result).get("data");
					if (pointmap.containsKey("errmsg")) {
						if (pointmap.get("errmsg").equals(
								"invalid customer token.")) {
							FreshConstants.operateDialog(
									CreateOrderActivity.this, getResources()
											.getString(R.string.token_unused));
						}
					}
				}}

			}
		}
//使用积分抵扣
		class MyJifenAsync extends AsyncTask<String, String, String> {
			
			/**
			 * Value chosen in the picker, such as '1000'; five times it is posted as the points to
			 * use.
			 */
			String points;
			float discount_jifen = 0;
		
			public MyJifenAsync(String points) {
				this.points=points;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.show();
			}

			@Override
			protected String doInBackground(String... arg0) {
				HttpRequest request = null;
				String result = "";
				try {
					SharedPreferences share = FreshConstants.getUserShared(CreateOrderActivity.this);
					userid = share.getString("userid", "");
					token = share.getString("token", "");
					Log.e("points是多少***", points);
					
					// A non-numeric value throws here and the empty result is returned.
					int pos=Integer.parseInt(points);
					List<BasicNameValuePair> postParameters = new ArrayList<BasicNameValuePair>();
					postParameters.add(new BasicNameValuePair("balance", ""));
					postParameters.add(new BasicNameValuePair("quoteid",share.getString("quoteid","")));
					postParameters.add(new BasicNameValuePair("token",token)); 
					postParameters.add(new BasicNameValuePair("customerid",userid));  
					// '1000' becomes 5000 points, matching the label that offered 5000 points for
					// 5 yuan.
					postParameters.add(new BasicNameValuePair("points",5*pos+""));
					Log.e("抵扣多少积分****", 5*pos+"");

					request = new HttpRequest(
							"https://www.grocery-shop.example/mobile/v1/index/uri/checkout.cart.orderDiscount");
					request.setPostBody(postParameters);
					request.execute();
					result = request.getString();
				} catch (Exception e) {
				}
				return result;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				progressDialog.dismiss();
				Log.e("积分的内容是多少*****", result);
				if (Utils.parseJsonStr(result).containsKey("result")) {
					if (Utils.parseJsonStr(result).get("result").toString().equals("1")) {
						Map<String, Object> maps=(Map<String, Object>) Utils.parseJsonStr(result).get("data");
						showView(maps);
						// The toast reports success only when the server's points discount is
						// non-zero after the update.
						if (FreshConstants.isNum(""+maps.get("base_subtotal_with_points_discount"))) {
							thepoints=Float.parseFloat(""+maps.get("base_subtotal_with_points_discount"));
							if (thepoints!=0) {
								Toast.makeText(CreateOrderActivity.this, "积分抵扣成功", Toast.LENGTH_SHORT).show();
							}else {
								Toast.makeText(CreateOrderActivity.this, "积分抵扣失败", Toast.LENGTH_SHORT).show();
							}
						}
					} else if (Utils.parseJsonStr(result).get("result").toString()
							.equals("0")) {
						Map<String, Object> pointmap = (Map<String, Object>) Utils
								.parseJsonStr(result).get("data");
						if (pointmap.containsKey("errmsg")) {
							if (pointmap.get("errmsg").equals(
									"invalid customer token.")) {
								FreshConstants.operateDialog(
										CreateOrderActivity.this, getResources()
												.getString(R.string.token_unused));
							}
						}
					}
				}

			}
		}
}

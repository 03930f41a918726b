/*
 * Shows the signed-in customer's account summary: balance, points, coupon count, nickname, avatar,
 * VIP icon, pending-review badge and a strip of favourite product thumbnails. Taps on its rows
 * open other screens, and a logged-out user is sent to LoginActivity first. Each of the three
 * loads (user info, favourites, coupon count) first renders the last reply cached in the
 * "fenlei_cache" preferences, then posts a Volley StringRequest whose listener overwrites that
 * cache and renders again. Two broadcast receivers keep the views in step with logout and with
 * user preferences written elsewhere. onResume re-runs the loads when the "refresh" or "userlogin"
 * preference flags call for it.
 */
package com.draroto.activity.selfcenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseApplication;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.AlertDialog;
import com.draroto.view.db.DBManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 个人中心
 */
public class SelfCenterActivity extends Activity implements OnClickListener {
	/**
	 * Views are bound once in initView, and the receivers and network listeners below write to
	 * them, so none of those may run before initView.
	 */
	private ImageView iv_head_photo = null;
	private TextView tv_ac_user_center_blance = null;
	private TextView tv_ac_user_center_coupon = null;
	private TextView tv_ac_user_center_score = null;
	private TextView tv_ac_user_center_nickname = null;
	private ImageView iv_ac_user_center_calling2 = null;
	private LinearLayout ll_personal_information = null;
	private LinearLayout ll_address_manager = null;
	private LinearLayout lljifen = null;
	private LinearLayout line_account = null;
	/**
	 * These four order-status rows are handled by the activity's own onClick switch rather than by
	 * anonymous listeners.
	 */
	private LinearLayout ll_pay, ll_shouhuo, ll_pingj, ll_shands;
	private LinearLayout line_coupon = null;
	private LinearLayout ll_favourite = null;
	private ImageView iv_setup = null;
	private String customerid;
	private String token;
	private RelativeLayout rl_favorite;
	private TextView tv_shopping_car_num;
	RelativeLayout rel_recharge;
	RelativeLayout rel_sd;
	/**
	 * Last avatar URL applied, taken from user preferences in upsrc or from a user-info reply.
	 */
	String headurl;
	private LinearLayout ll_favourite2;
	private View view_xian3;
	private LinearLayout ll_my_order;
	/**
	 * The loaders only ever set it VISIBLE; only br hides it again, on logout.
	 */
	ImageView iv_vips;// vip会员图标
	/**
	 * Created in initView; getUserInfo shows it, and both the success and the error listener of
	 * its request dismiss it.
	 */
	Dialog progressDialog;

	private String[] adapterData;

	/**
	 * Handles the "logout" broadcast. If FreshConstants no longer reports a login, it resets every
	 * account view to the signed-out look: default avatar, zero balance, points and coupons, and
	 * hidden favourites, badge and VIP icon. If the user is still logged in, nothing changes.
	 */
	private BroadcastReceiver br = new BroadcastReceiver() {
		public void onReceive(Context arg0, Intent arg1) {
			if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
				iv_head_photo.setImageResource(R.drawable.login_icon);
				tv_ac_user_center_blance.setText("0.00");
				tv_ac_user_center_score.setText("0");
				tv_ac_user_center_coupon.setText("0张");
				rl_favorite.setVisibility(View.GONE);
				view_xian3.setVisibility(View.GONE);
				tv_ac_user_center_nickname.setText("");
				iv_vips.setVisibility(View.GONE);
				tv_shopping_car_num.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Handles "LOGINUPS2". It re-renders the header from user preferences and rebuilds the
	 * favourites strip from a Serializable "list" extra of product maps, each of which needs
	 * image, product_id, sku and categories entries.
	 */
	private BroadcastReceiver upsrc = new BroadcastReceiver() {
		@SuppressWarnings({ "null", "unchecked" })
		public void onReceive(Context arg0, Intent arg1) {
			SharedPreferences shared = FreshConstants
					.getUserShared(SelfCenterActivity.this);
			// A missing balance is read as an empty string and passed through Utils.initNumber2
			// like any stored value.
			tv_ac_user_center_blance.setText(Utils.initNumber2(shared.getString(
					"balance", "")));
			tv_ac_user_center_score.setText(shared
					.getString("point", ""));
			// The nickname is used when it is present; an empty or missing nickname falls back to
			// the stored mobile number.
			if (!shared.getString("nikename", "").equals("")) {
				tv_ac_user_center_nickname.setText(shared.getString("nikename",
						""));
			} else {
				tv_ac_user_center_nickname.setText(shared.getString("mobile",
						""));
			}

			// This only ever shows the VIP icon; any value other than "1" leaves its visibility as
			// it was.
			if (shared.getString("is_vip", "").equals("1")) {
				iv_vips.setVisibility(View.VISIBLE);
			}
			// Pending-review badge: hidden when the stored value is "0" or missing (the default is
			// "0"), otherwise it shows the stored text as is, e.g. "2".
			if (!shared.getString("need_review", "0").equals("0")) {
				tv_shopping_car_num.setVisibility(View.VISIBLE);
				tv_shopping_car_num.setText(shared
						.getString("need_review", "0") + "");
			} else {
				tv_shopping_car_num.setVisibility(View.GONE);
			}

			if (shared.getString("head_url", "") != null) {
				headurl = shared.getString("head_url", "");
				ImageLoader
						.getInstance()
						.displayImage(
								shared.getString("head_url", ""),
								iv_head_photo,
								ImageLoadOptions
										.getOptions(R.drawable.login_icon));
			}
			// A missing extra, or one whose toString is empty, hides the favourites block; the
			// divider view_xian3 is left as it was in that branch.
			if (arg1.getSerializableExtra("list") == null
					|| arg1.getSerializableExtra("list").toString().equals("")) {
				rl_favorite.setVisibility(View.GONE);

			} else {
				List<Map<String, Object>> productlist = (List<Map<String, Object>>) arg1
						.getSerializableExtra("list");
				rl_favorite.setVisibility(View.VISIBLE);
				view_xian3.setVisibility(View.VISIBLE);
				// Clearing first keeps repeated broadcasts from stacking duplicate thumbnails.
				ll_favourite2.removeAllViews();
				for (int i = 0; i < productlist.size(); i++) {
					ImageView imageview = new ImageView(SelfCenterActivity.this);
					// Each thumbnail is 100 dp square, converted by dp2px, e.g. 200 px at density
					// 2.0. The 25 left margin is raw pixels, because setMargins takes px.
					LayoutParams params = new LayoutParams(
							SelfCenterActivity.dp2px(SelfCenterActivity.this,
									100), SelfCenterActivity.dp2px(
									SelfCenterActivity.this, 100));
					params.setMargins(25, 0, 0, 0);
					ImageLoader
							.getInstance()
							.displayImage(
									productlist.get(i).get("image").toString(),
									imageview,
									ImageLoadOptions
											.getOptions(0));
					imageview.setLayoutParams(params);
					ll_favourite2.addView(imageview);
					// The tag packs three ids joined by the full-width stop "。", e.g. product_id
					// 12, sku A1 and categories 5 give "12。A1。5". The click handler splits the tag
					// back, so none of the values may contain that character or the fields shift.
					imageview.setTag(productlist.get(i).get("product_id")
							.toString()
							+ "。"
							+ productlist.get(i).get("sku")
									.toString()
							+ "。"
							+ productlist.get(i).get("categories")
									.toString());
					imageview.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							String str = (String) v.getTag();
							String[] strings = str.split("。");
							Intent intent = new Intent(SelfCenterActivity.this,
									MyFavoriteActivity.class);
							// strings[2] needs a non-empty categories value, because String.split
							// drops trailing empty strings and the array would then have only two
							// entries.
							intent.putExtra("productid", strings[0]);
							intent.putExtra("sku", strings[1]);
							intent.putExtra("categoryid", strings[2]);
							startActivity(intent);
						}
					});
				}
			}
		}
	};

	/**
	 * Receivers registered this way get their broadcasts on the main thread, so none can arrive
	 * before initView has bound the views later in this same call.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		BaseApplication.getInstance().addActivity(this);
		setContentView(R.layout.ac_user_center);

		// Both receivers are unregistered in onDestroy, so they stay live for the whole activity
		// lifetime.
		this.registerReceiver(br, new IntentFilter("logout"));
		this.registerReceiver(upsrc, new IntentFilter("LOGINUPS2"));
		initView();
		// Data loads only for a logged-in user. Otherwise the views keep their layout defaults
		// until the userlogin flag triggers a reload in onResume.
		if (FreshConstants.hasLogined(this)) {
			getUserInfo();
			getFavoriteData();
			getCouponeNum();
		}
	}

	/**
	 * 取得代金劵数量缓存数据
	 */
	public void getCacheCouponeNum() {
		// Renders the coupon count from the cached reply with no network call. Only a cached
		// result of "1" is applied, and the count is also copied to the user preference "coup".
		SharedPreferences shared = FreshConstants.getUserShared(this);
		String couponenum_cache = this.getSharedPreferences("fenlei_cache", MODE_PRIVATE)
				.getString("couponenum_cache", "");
		if (!couponenum_cache.equals("")) {
			if (Utils.parseJsonStr(couponenum_cache).get("result").toString()
					.equals("1")) {
				String num = Utils.parseJsonStr(couponenum_cache).get("data")
						.toString();
				// parseInt needs an integer string in data: "3" shows as 3 followed by 张, while a
				// value such as "3.0" throws NumberFormatException.
				int couponenum = Integer.parseInt(num);
				shared.edit()
						.putString("coup",
								couponenum + "").commit();
				tv_ac_user_center_coupon.setText(couponenum + "张");
			}
		}
	}

	/**
	 * 取得代金劵数量
	 */
	private void getCouponeNum() {
		// The cached value is shown first, so the screen is filled before the request returns.
		getCacheCouponeNum();
		SharedPreferences theshared = this.getSharedPreferences("userlogin", MODE_PRIVATE);
		// Setting the userlogin flag to "0" here stops onResume from starting this load again on
		// the next resume.
		theshared.edit().putString("userlogin", "0").commit();
		final SharedPreferences shared = FreshConstants.getUserShared(this);
		String customerid = shared.getString("userid", "");
		String mobile = shared.getString("mobile", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerId", customerid);
		params.put("mobile", mobile);
		params.put("clientType", "APP_ANDROID");

		// The error listener is null, so a failed request leaves the cached count on screen.
		executeRequest(new StringRequest(
				"https://wx.shop.example/couponcode/count", params,
				new Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						// The raw reply is cached before parsing, whatever its result, so the next
						// getCacheCouponeNum replays exactly this reply.
						SharedPreferences share_fenlei = getSharedPreferences(
								"fenlei_cache", MODE_PRIVATE);
						share_fenlei.edit()
								.putString("couponenum_cache", arg0).commit();

						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							String num = Utils.parseJsonStr(arg0).get("data")
									.toString();
							int couponenum = Integer.parseInt(num);
							shared.edit()
									.putString("coup",
											couponenum + "").commit();
							tv_ac_user_center_coupon.setText(couponenum + "张");
							System.out
									.println(couponenum
											+ "++++++++++++++++++++++++++");
						}
					}
				}, null));

	}

	/**
	 * Binds every view and attaches click handlers. Each protected row checks the login first;
	 * when the user is logged out it opens LoginActivity for a result with that row's request code
	 * instead of the target screen.
	 */
	public void initView() {
		// Created once here and reused by every getUserInfo call.
		progressDialog = Utils.createLoadingDialog(this, "正在加载……");
		ll_pay = (LinearLayout) findViewById(R.id.ll_pay);
		ll_shouhuo = (LinearLayout) findViewById(R.id.ll_shouhuo);
		ll_pingj = (LinearLayout) findViewById(R.id.ll_pingj);
		ll_shands = (LinearLayout) findViewById(R.id.ll_shands);
		ll_pay.setOnClickListener(this);
		ll_shouhuo.setOnClickListener(this);
		ll_pingj.setOnClickListener(this);
		ll_shands.setOnClickListener(this);

		iv_vips = (ImageView) findViewById(R.id.iv_vips);
		view_xian3 = findViewById(R.id.view_xian3);
		tv_shopping_car_num = (TextView) findViewById(R.id.tv_shopping_car_num);
		rel_recharge = (RelativeLayout) findViewById(R.id.rel_recharge);
		iv_setup = (ImageView) findViewById(R.id.iv_setup);
		line_coupon = (LinearLayout) findViewById(R.id.line_coupon);
		rel_sd = (RelativeLayout) findViewById(R.id.rel_sd);
		ll_my_order = (LinearLayout) findViewById(R.id.ll_my_order);
		lljifen = (LinearLayout) findViewById(R.id.lljifen);
		ll_address_manager = (LinearLayout) findViewById(R.id.ll_address_manager);
		line_account = (LinearLayout) findViewById(R.id.line_account);
		iv_ac_user_center_calling2 = (ImageView) findViewById(R.id.iv_ac_user_center_calling2);
		tv_ac_user_center_nickname = (TextView) findViewById(R.id.tv_ac_user_center_nickname);
		ll_personal_information = (LinearLayout) findViewById(R.id.ll_personal_information);
		ll_favourite = (LinearLayout) findViewById(R.id.ll_favourite);
		tv_ac_user_center_score = (TextView) findViewById(R.id.tv_ac_user_center_score);
		tv_ac_user_center_blance = (TextView) findViewById(R.id.tv_ac_user_center_blance);
		tv_ac_user_center_coupon = (TextView) findViewById(R.id.tv_ac_user_center_coupon);
		iv_head_photo = (ImageView) findViewById(R.id.iv_head_photo);
		ll_favourite2 = (LinearLayout) findViewById(R.id.ll_favourite2);
		rl_favorite = (RelativeLayout) findViewById(R.id.rl_favorite);
		// Tapping the avatar acts only when the user is logged out; a tap while logged in does
		// nothing.
		iv_head_photo.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
					Intent intent = new Intent(SelfCenterActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 250);
				}
			}
		});
		ll_my_order.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
					Intent intent = new Intent(SelfCenterActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 237);
				} else {
					// orderid picks the order filter in TestListView. 0 goes with the all-orders
					// label, and onClick uses 1 to 4 for the other tabs.
					Intent intent = new Intent(SelfCenterActivity.this,
							TestListView.class);
					intent.putExtra("orderid", 0);
					intent.putExtra("name", "全部订单");
					startActivity(intent);
				}
			}
		});
		rel_sd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
					Intent intent = new Intent(SelfCenterActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 239);
				} else {
					Intent intent = new Intent(SelfCenterActivity.this,
							TestListView.class);
					// This row opens the same list as ll_pingj in onClick, orderid 3 with the same
					// label.
					intent.putExtra("orderid", 3);
					intent.putExtra("name", "待评价");
					startActivity(intent);
				}
			}
		});

		// 充值
		rel_recharge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
					Intent intent = new Intent(SelfCenterActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 251);
				} else {

					Intent intent = new Intent(
							SelfCenterActivity.this,
							RechargeActivity.class);
					// Started for a result. onActivityResult reads a "money" extra only for result
					// code 276, whichever screen sends it.
					startActivityForResult(intent, 266);
				}
			}
		});
			// 收藏夹
		ll_favourite.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
					Intent intent = new Intent(SelfCenterActivity.this,
							LoginActivity.class);
					// Several rows reuse request code 251 for their login redirect, so the code
					// alone does not tell which row started the login.
					startActivityForResult(intent, 251);
				} else {
					Intent intent = new Intent(SelfCenterActivity.this,
							MyFavoriteActivity.class);
					startActivity(intent);
				}
			}
		});
		// 我的优惠劵
		line_coupon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
					Intent intent = new Intent(SelfCenterActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 251);
				} else {
					// 我的代金券
					Intent intent = new Intent(SelfCenterActivity.this,
							MyCouponeListActivity.class);
					startActivity(intent);
				}
			}
		});
		// 设置
		iv_setup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
					Intent intent = new Intent(SelfCenterActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 251);
				} else {
					Intent intent = new Intent(SelfCenterActivity.this,
							MoreInfoActivity.class);
					startActivity(intent);
				}
			}
		});

		// 我的余额
		line_account.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
					Intent intent = new Intent(SelfCenterActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 252);
				} else {
					Intent intent = new Intent(SelfCenterActivity.this,
							MyBalanceActivity.class);
					startActivity(intent);
				}
			}
		});

		// 个人信息设置
		ll_personal_information.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
					Intent intent = new Intent(SelfCenterActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 252);
				} else {
					Intent intent = new Intent(SelfCenterActivity.this,
							UserInfoActivity.class);
					// Passes the avatar URL read fresh from user preferences, not the headurl
					// field.
					intent.putExtra("headurl", FreshConstants
							.getUserShared(SelfCenterActivity.this).getString(
									"head_url", ""));
					// Started for a result; onActivityResult updates the avatar when result code
					// 205 comes back with a "url" extra.
					startActivityForResult(intent,
							123);
				}
			}
		});

		iv_ac_user_center_calling2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirmation dialog has an unlabeled negative button with no listener; only
				// the positive button has an action.
				new AlertDialog(SelfCenterActivity.this)
						.builder()
						.setMsg(
								"是否拨打优品热线:"
										+ getResources().getString(
												R.string.liangxian_tel))
						.setNegativeButton("", null)
						.setPositiveButton("拨打", new OnClickListener() {
							@Override
							public void onClick(View v) {
								// ACTION_DIAL only opens the dialer with the number filled in. It
								// needs no call permission, and the user still places the call.
								Intent intent = new Intent(Intent.ACTION_DIAL,
										Uri.parse("tel:"
												+ getResources()
														.getString(
																R.string.liangxian_tel)));
								startActivity(intent);
							}
						}).show();
			}
		});
		// 地址管理
		ll_address_manager.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
					Intent intent = new Intent(SelfCenterActivity.this,
							LoginActivity.class);
					startActivityForResult(intent, 259);
				} else {
					Intent intent = new Intent(SelfCenterActivity.this,
							AddressListActivity.class);
					// param "0" is passed on to AddressListActivity unchanged.
					intent.putExtra("param", "0");
					startActivity(intent);
				}
			}
		});
		lljifen.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
					Intent intent = new Intent(SelfCenterActivity.this,
							LoginActivity.class);
					startActivityForResult(intent,
							253);
				} else {
					Intent intent = new Intent(SelfCenterActivity.this,MemberPointsActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	/**
	 * 取得我的收藏缓存数据
	 */
	public void getCacheFavoriteData() {
		// Applies the cached "favoritedata_cache" reply the same way the network listener in
		// getFavoriteData applies a fresh one. Nothing happens when no cache exists.
		String favoritedata_cache = this.getSharedPreferences("fenlei_cache", MODE_PRIVATE)
				.getString("favoritedata_cache", "");
		if (!favoritedata_cache.equals("")) {
			if (Utils.parseJsonStr(favoritedata_cache).get("result").toString()
					.equals("1")) {
				// data must hold product_total, and also product_list.product_info when the total
				// is positive, or the casts and toString calls throw.
				Map<String, Object> data = (Map<String, Object>) (Utils
						.parseJsonStr(favoritedata_cache).get("data"));
				String product_total = data.get("product_total").toString();
				int pro_total = Integer.parseInt(product_total);
				// With a total of 0, the strip is neither rebuilt nor hidden, so whatever was
				// shown stays.
				if (pro_total > 0) {
					final List<Map<String, Object>> productlist = (List<Map<String, Object>>) (((Map<String, Object>) data
							.get("product_list")).get("product_info"));

					ll_favourite2.removeAllViews();
					for (int i = 0; i < productlist.size(); i++) {
						ImageView imageview = new ImageView(
								SelfCenterActivity.this);
						LayoutParams params = new LayoutParams(dp2px(
								SelfCenterActivity.this, 100), dp2px(
								SelfCenterActivity.this, 100));
						params.setMargins(25, 0, 0, 0);
						ImageLoader.getInstance().displayImage(
								productlist.get(i).get("image").toString(),
								imageview,
								ImageLoadOptions.getOptions(0));
						imageview.setLayoutParams(params);
						// Visibility is set inside the loop, so a positive total with an empty
						// product_info list leaves the block as it was.
						rl_favorite.setVisibility(View.VISIBLE);
						view_xian3.setVisibility(View.VISIBLE);
						ll_favourite2.addView(imageview);
						imageview.setTag(productlist.get(i).get("product_id")
								.toString()
								+ "。"
								+ productlist.get(i).get("sku").toString()
								+ "。"
								+ productlist.get(i).get("categories")
										.toString());
						// Unlike upsrc's handler, this one forwards only productid and sku; the
						// categories part of the tag is ignored.
						imageview.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								String str = (String) v.getTag();
								String[] strings = str.split("。");
								Intent intent = new Intent(
										SelfCenterActivity.this,
										MyFavoriteActivity.class);
								intent.putExtra("productid", strings[0]);
								intent.putExtra("sku", strings[1]);
								startActivity(intent);
							}
						});
					}
				}
			} else {
				// Any cached result other than "1" hides the favourites block and its divider.
				view_xian3.setVisibility(View.GONE);
				rl_favorite.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 取得我的收藏
	 */
	public void getFavoriteData() {
		// Cached render first, then the request below replaces it.
		getCacheFavoriteData();
		SharedPreferences theshared = this.getSharedPreferences("userlogin", MODE_PRIVATE);
		theshared.edit().putString("userlogin", "0").commit();
		SharedPreferences shared = FreshConstants.getUserShared(this);
		String customerid = shared.getString("userid", "");
		String token = shared.getString("token", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("customerid", customerid);
		// topsize and sortType are sent as empty strings.
		params.put("topsize", "");
		params.put("sortType", "");
		// There is no error listener, so on failure the cached strip stays.
		executeRequest(new StringRequest("https://www.shop.example/mobile/v1/index/uri/customer.account.getWishList",
				params, new Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						SharedPreferences share_fenlei = getSharedPreferences(
								"fenlei_cache", MODE_PRIVATE);
						// The raw reply is cached before result is checked, the same as in the
						// coupon load.
						share_fenlei.edit()
								.putString("favoritedata_cache", arg0).commit();

						// This repeats getCacheFavoriteData's rendering. The two copies must stay
						// in step for the cached and fresh renders to match.
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							Map<String, Object> data = (Map<String, Object>) (Utils
									.parseJsonStr(arg0).get("data"));
							String product_total = data.get("product_total")
									.toString();
							int pro_total = Integer.parseInt(product_total);
							if (pro_total > 0) {
								final List<Map<String, Object>> productlist = (List<Map<String, Object>>) (((Map<String, Object>) data
										.get("product_list")).get("product_info"));
								ll_favourite2.removeAllViews();
								for (int i = 0; i < productlist.size(); i++) {
									ImageView imageview = new ImageView(
											SelfCenterActivity.this);
									LayoutParams params = new LayoutParams(
											dp2px(SelfCenterActivity.this, 100),
											dp2px(SelfCenterActivity.this, 100));
									params.setMargins(25, 0, 0, 0);
									ImageLoader
											.getInstance()
											.displayImage(
													productlist.get(i)
															.get("image")
															.toString(),
													imageview,
													ImageLoadOptions
															.getOptions(0));
									imageview.setLayoutParams(params);
									rl_favorite.setVisibility(View.VISIBLE);
									view_xian3.setVisibility(View.VISIBLE);
									ll_favourite2.addView(imageview);
									imageview
											.setTag(productlist.get(i)
													.get("product_id")
													.toString()
													+ "。"
													+ productlist.get(i)
															.get("sku")
															.toString()
													+ "。"
													+ productlist.get(i)
															.get("categories")
															.toString());
									imageview
											.setOnClickListener(new OnClickListener() {
												public void onClick(View v) {
													String str = (String) v
															.getTag();
													String[] strings = str
															.split("。");
													Intent intent = new Intent(
															SelfCenterActivity.this,
															MyFavoriteActivity.class);
													intent.putExtra(
															"productid",
															strings[0]);
													intent.putExtra("sku",
															strings[1]);
													startActivity(intent);
												}
											});
								}
							}
						} else {
							view_xian3.setVisibility(View.GONE);
							rl_favorite.setVisibility(View.GONE);
						}
					}
				}, null));

	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int dp2px(Context context, float dpValue) {
		// applyDimension multiplies by the display density and the cast truncates. For example,
		// 100 dp at density 1.5 gives 150, and 10.5 dp at density 1.5 gives 15.75, which becomes
		// 15.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpValue, context.getResources().getDisplayMetrics());
	}

	/**
	 * 取得个人信息缓存数据
	 */
	public void getCacheUserInfo() {
		// Replays the cached "userinfo" reply. On result "1" it fills the header, writes balance,
		// point, head_url, sex and birthday to user preferences in one commit, and broadcasts
		// "LOGINUPS". On result "0" with errmsg "invalid customer token." it opens the
		// expired-token dialog.
		String userinfo_cache = this.getSharedPreferences("fenlei_cache", MODE_PRIVATE)
				.getString("userinfo", "");
		if (!userinfo_cache.equals("")) {
			SharedPreferences theshared = this.getSharedPreferences("user", MODE_PRIVATE);
			// Setting refresh to "-1" stops onResume from calling getUserInfo again.
			theshared.edit().putString("refresh", "-1").commit();
			final SharedPreferences shared = FreshConstants.getUserShared(this);
			// Edits are collected here and committed once, after all fields have been read.
			final SharedPreferences.Editor editor = shared.edit();
			if (Utils.parseJsonStr(userinfo_cache).get("result").toString()
					.equals("1")) {
				Map<String, Object> pointmap = (Map<String, Object>) (Utils
						.parseJsonStr(userinfo_cache).get("data"));
				// Each field is shown and stored only when present; a missing one keeps its
				// earlier view text and preference value.
				if (pointmap.get("balance") != null) {
					tv_ac_user_center_blance.setText(Utils
							.initNumber2(pointmap.get("balance").toString()));
					// balance is stored already formatted by initNumber2, and upsrc formats that
					// stored value again when it reads it back.
					editor.putString("balance", Utils.initNumber2(pointmap
							.get("balance").toString()));
				}
				if (pointmap.get("current_point") != null) {
					tv_ac_user_center_score.setText(pointmap.get(
							"current_point").toString());
					editor.putString("point", pointmap.get("current_point")
							.toString());
				}

				// The nickname branch is guarded by mobile, not by nikename, so nikename must be
				// present whenever mobile is.
				if (pointmap.get("mobile") != null) {
					if (!pointmap.get("nikename").toString().equals("")) {
						tv_ac_user_center_nickname.setText((pointmap.get(
								"nikename").toString()));
					} else {
						tv_ac_user_center_nickname.setText((pointmap.get(
								"mobile").toString()));
					}
				}
				if (pointmap.get("is_vip").equals("1")) {
					iv_vips.setVisibility(View.VISIBLE);
				}

				if (pointmap.get("head_url") != null) {
					headurl = pointmap.get("head_url").toString();
					editor.putString("head_url", headurl);
					ImageLoader.getInstance().displayImage(
							pointmap.get("head_url").toString(), iv_head_photo,
							ImageLoadOptions.getOptions(R.drawable.login_icon));
				}

				if (pointmap.get("sex") != null) {
					editor.putString("sex", pointmap.get("sex").toString());
				}
				if (pointmap.get("birthday") != null) {
					editor.putString("birthday", pointmap.get("birthday")
							.toString());
				}

				// String.valueOf turns a missing value into "null", so the null test is made on
				// the map entry itself. For example, need_review 2 shows the badge with 2, while
				// an absent value or "0" hides it.
				String review = String.valueOf(pointmap.get("need_review"));
				System.out.println("晒单数量是：" + review);
				if (pointmap.get("need_review") == null
						|| (pointmap.get("need_review") != null && review
								.equals("0"))) {
					tv_shopping_car_num.setVisibility(View.GONE);
				} else {
					tv_shopping_car_num.setVisibility(View.VISIBLE);
					tv_shopping_car_num.setText(review + "");
				}

				editor.commit();
				// "LOGINUPS" is a different action from the "LOGINUPS2" this activity listens for,
				// so this broadcast does not reach upsrc.
				final Intent intentss = new Intent("LOGINUPS");
				sendBroadcast(intentss);
			} else if (Utils.parseJsonStr(userinfo_cache).get("result")
					.toString().equals("0")) {
				Map<String, Object> pointmap = (Map<String, Object>) (Utils
						.parseJsonStr(userinfo_cache).get("data"));
				// Only this exact errmsg text opens the dialog; other failure replies change
				// nothing on screen.
				if (pointmap.containsKey("errmsg")) {
					if (pointmap.get("errmsg").equals(
							"invalid customer token.")) {
						operateDialog(SelfCenterActivity.this, getResources()
								.getString(R.string.token_unused));
					}
				}
			}
		}
	}

	/**
	 * 获取个人信息的接口
	 */
	private void getUserInfo() {
		// Cached data is rendered before the loading dialog opens and the request is posted.
		getCacheUserInfo();
		progressDialog.show();
		SharedPreferences theshared = this.getSharedPreferences("userlogin", MODE_PRIVATE);
		theshared.edit().putString("userlogin", "0").commit();
		final SharedPreferences shared = FreshConstants.getUserShared(this);
		final String customerid = shared.getString("userid", "");
		final String token = shared.getString("token", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", customerid);
		params.put("token", token);

		executeRequest(new StringRequest("https://www.shop.example/mobile/v1/index/uri/customer.account.getCustomerInfo", params,
				new Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						// The raw reply is cached first, so even an error reply replaces the
						// cached one, and getCacheUserInfo replays it next time.
						SharedPreferences share_fenlei = getSharedPreferences(
								"fenlei_cache", MODE_PRIVATE);
						share_fenlei.edit()
								.putString("userinfo", arg0)
								.commit();
						progressDialog.dismiss();
						Log.e("customerid个人信息是多少123……………………", customerid);
						Log.e("arg0个人信息是多少123……………………", arg0);
						SharedPreferences theshared = getSharedPreferences(
								"user", MODE_PRIVATE);
						// The refresh flag is cleared as soon as any reply arrives, before result
						// is checked.
						theshared.edit().putString("refresh", "-1").commit();
						final SharedPreferences shared = FreshConstants
								.getUserShared(SelfCenterActivity.this);
						final SharedPreferences.Editor editor = shared.edit();
						// From here on, the handling repeats getCacheUserInfo on the fresh reply;
						// keep both branches alike.
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							Map<String, Object> pointmap = (Map<String, Object>) (Utils
									.parseJsonStr(arg0).get("data"));
							if (pointmap.get("balance") != null) {
								tv_ac_user_center_blance.setText(Utils
										.initNumber2(pointmap.get("balance")
												.toString()));
								editor.putString(
										"balance",
										Utils.initNumber2(pointmap.get(
												"balance").toString()));
							}
							if (pointmap.get("current_point") != null) {
								tv_ac_user_center_score.setText(pointmap.get(
										"current_point").toString());
								editor.putString("point", pointmap.get(
										"current_point").toString());
							}
							if (pointmap.get("mobile") != null) {
								if (!pointmap.get("nikename").toString()
										.equals("")) {
									tv_ac_user_center_nickname
											.setText((pointmap.get("nikename")
													.toString()));
								} else {
									tv_ac_user_center_nickname.setText((pointmap
											.get("mobile").toString()));
								}
							}
							if (pointmap.get("is_vip").equals("1")) {
								iv_vips.setVisibility(View.VISIBLE);
							}
							if (pointmap.get("head_url") != null) {
								headurl = pointmap.get("head_url").toString();
								editor.putString("head_url", headurl);
								ImageLoader.getInstance().displayImage(
										pointmap.get("head_url").toString(),
										iv_head_photo,
										ImageLoadOptions
												.getOptions(R.drawable.login_icon));
							}
							if (pointmap.get("sex") != null) {
								editor.putString("sex", pointmap.get("sex")
										.toString());
							}
							if (pointmap.get("birthday") != null) {
								editor.putString("birthday",
										pointmap.get("birthday").toString());
							}
							String review = String.valueOf(pointmap
									.get("need_review"));
							System.out.println("晒单数量是：" + review);
							if (pointmap.get("need_review") == null
									|| (pointmap.get("need_review") != null && review
											.equals("0"))) {
								tv_shopping_car_num.setVisibility(View.GONE);
							} else {
								tv_shopping_car_num.setVisibility(View.VISIBLE);
								tv_shopping_car_num.setText(review + "");
							}

							editor.commit();
							final Intent intentss = new Intent("LOGINUPS");
							sendBroadcast(intentss);
						} else if (Utils.parseJsonStr(arg0).get("result")
								.toString().equals("0")) {
							Map<String, Object> pointmap = (Map<String, Object>) (Utils
									.parseJsonStr(arg0).get("data"));
							if (pointmap.containsKey("errmsg")) {
								if (pointmap.get("errmsg").equals(
										"invalid customer token.")) {
									operateDialog(SelfCenterActivity.this,
											getResources().getString(
													R.string.token_unused));
								}
							}
						}
					}
				}, new Response.ErrorListener() {
					// On network failure only the loading dialog is closed. The cached render
					// stays, and the refresh flag keeps whatever value it had.
					@Override
					public void onErrorResponse(VolleyError arg0) {
						progressDialog.dismiss();
					}
				}));
	}

	/**
	 * 弹出toke过期对话框
	 */
	public void operateDialog(Activity context, String msg) {
		// Builds a custom dialog whose only wired control is btn_neg; tapping it signs the user
		// out locally and opens the login screen.
		final Dialog dialog = new Dialog(context, R.style.flashbuyDialog);
		LayoutInflater inflater = context.getLayoutInflater();
		View dialogview = inflater.inflate(
				R.layout.test_listview_flashbuy_dialog, null);
		TextView Msg = (TextView) dialogview.findViewById(R.id.txt_msg);
		Msg.setText(msg);
		dialogview.findViewById(R.id.btn_neg).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						// 进入登录页面
						String sql = "DELETE FROM fresh_shoppingcar;";
						// Empties the fresh_shoppingcar table before clearing user preferences, so
						// no cart rows outlive the cleared session.
						DBManager.getDBconnection(context).execSQL(sql);
						FreshConstants.getUserShared(context).edit().clear()
								.commit();
						// context is the Activity passed in, so startActivity needs no new-task
						// flag.
						Intent i = new Intent(context, LoginActivity.class);
						context.startActivity(i);
					}
				});
		dialog.setContentView(dialogview);
		dialog.show();
	}

	protected void executeRequest(Request<?> request) {
		// Every network call in this screen goes through RequestManager, with this activity passed
		// along.
		RequestManager.addRequest(request, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("---------------->", requestCode + "-" + resultCode);
		// Branches on resultCode, not requestCode, so any launched screen that returns 205 or 276
		// is handled the same way.
		switch (resultCode) {
		// 205 expects a "url" extra holding the new avatar address.
		case 205:
			// 修改头像回调Uri
			ImageLoader.getInstance().displayImage(data.getStringExtra("url"),
					iv_head_photo,
					ImageLoadOptions.getOptions(R.drawable.login_icon));

			break;
		case 276: {
			// Any exception while reading "money", such as missing extras, is swallowed, and the
			// balance text stays unchanged.
			try {
				String money = data.getExtras().getString("money");
				tv_ac_user_center_blance.setText(money);
			} catch (Exception e) {
			}
			break;
		}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);
		// A refresh value other than "-1" forces a user-info reload; a missing key counts as "-1".
		SharedPreferences theshared = this.getSharedPreferences("user", MODE_PRIVATE);
		String refresh = theshared.getString("refresh", "-1");
		if (!refresh.equals("-1")) {
			getUserInfo();
		}
		if (FreshConstants.hasLogined(this)) {
			SharedPreferences shared_order = getSharedPreferences("userlogin",
					MODE_PRIVATE);
			String userlogin = shared_order.getString("userlogin", "");
			// userlogin "1" reloads all three sections. Each load resets the flag to "0", so it
			// fires once each time it is set.
			if (userlogin.equals("1")) {
				getUserInfo();
				getFavoriteData();
				getCouponeNum();
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registrations in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterReceiver(br);
		unregisterReceiver(upsrc);
	}

	/**
	 * Handles the four order-status rows registered in initView. Each opens TestListView with
	 * orderid 1 to 4 and a matching label, or opens LoginActivity with request code 239 when the
	 * user is logged out.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_pay:
			if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
				Intent intent = new Intent(SelfCenterActivity.this,
						LoginActivity.class);
				startActivityForResult(intent, 239);
			} else {
				Intent intent = new Intent(this, TestListView.class);
				intent.putExtra("orderid", 1);
				intent.putExtra("name", "待付款");
				startActivity(intent);
			}
			break;
		case R.id.ll_shouhuo:
			if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
				Intent intent = new Intent(SelfCenterActivity.this,
						LoginActivity.class);
				startActivityForResult(intent, 239);
			} else {
				Intent intent = new Intent(this, TestListView.class);
				intent.putExtra("orderid", 2);
				intent.putExtra("name", "待收货");
				startActivity(intent);
			}
			break;
		case R.id.ll_pingj:
			if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
				Intent intent = new Intent(SelfCenterActivity.this,
						LoginActivity.class);
				startActivityForResult(intent, 239);
			} else {
				Intent intent = new Intent(this, TestListView.class);
				intent.putExtra("orderid", 3);
				intent.putExtra("name", "待评价");
				startActivity(intent);
			}
			break;
		case R.id.ll_shands:
			if (!FreshConstants.hasLogined(SelfCenterActivity.this)) {
				Intent intent = new Intent(SelfCenterActivity.this,
						LoginActivity.class);
				startActivityForResult(intent, 239);
			} else {
				Intent intent = new Intent(this, TestListView.class);
				intent.putExtra("orderid", 4);
				intent.putExtra("name", "闪电送");
				startActivity(intent);
			}
			break;
		default:
			break;
		}

	}

}

/*
 * Loads one product from the server and renders it. showProduct fills the image pager, text and
 * price layout, and picks a standard through setStandard, which sets the fields used when adding
 * to the cart. getSaleStatus then decides which bottom bar initBottomBar inflates. Cart adds go to
 * the server for logged-in users or to the local fresh_shoppingcar table otherwise. Both paths
 * update the shared "count" preference and broadcast so other screens refresh. Wish state starts
 * from the intent, is confirmed by checkWish after the detail arrives, and is toggled through
 * addWish and deleteWish, which then refresh the wish list through onWishChanged.
 */
package com.draroto.activity.classification;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.activity.shoppingcar.ShoppingCarNewActivity;
import com.draroto.adapter.GuigeAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.UrlConstants;
import com.draroto.utils.Utils;
import com.draroto.view.autoscroll.TagViewPager;
import com.draroto.view.db.DBManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品详情: 图片, 名称, 价格, 规格, 库存; 选择数量后加入购物车 (登录用户加入服务器购物车, 未登录加入本地
 * fresh_shoppingcar, 与 GridAdapter 相同); 收藏与取消收藏; 图文详情, 评价和大图.
 */
public class ProductDetailsActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "ProductDetailsActivity";
	/** 田园蔬菜的分类 id (ExclusiveActivity 中的 cids), 以蔬菜的价格样式显示 */
	private static final String CATEGORY_VEGETABLES = "15";

	/**
	 * Taken from intent extras. productid and categoryid may be replaced with server values in
	 * showProduct, sku is updated by setStandard, and wishid comes from the intent, checkWish or
	 * addWish and is what deleteWish sends.
	 */
	private String productid, categoryid, sku, wishid;
	/**
	 * Null until the detail request succeeds; onClick checks it before opening the details page or
	 * changing the wish.
	 */
	private Map<String, Object> productMap;
	/**
	 * Image URLs shown in the pager; the same list is passed to the large-picture screen.
	 */
	private List<String> images;
	private boolean isWish = false;

	private TagViewPager myviewpager;
	private ImageView iv_nationalFlag;
	private TextView tv_proName, tv_proDescribe, tv_standard1, tv_addressFrom, tv_consultPrice,
			tv_proSaleStatus, tv_marketPrice, tv_yushou, tv_vegetables_product_price,
			tv_vegetables_product_market_price, iv_wish;
	private LinearLayout ll_product_vegetables, ll_product_details_normal, rg_dialog_xuanze, line_yushou,
			line_bottombar;
	private GridView gvs_type;
	private TextView tv_shopping_car_product_num, tv_buyNums;
	private Dialog progressDialog;

	/** 购买数量 */
	int buyCount = 1;
	/** 当前规格的限购数量 */
	int limitCount = 0;
	/** 当前规格 (加入购物车的商品) */
	String str_productid = "";
	/**
	 * The product's main image: the pager uses it as a fallback, and the local cart stores it as
	 * picurl.
	 */
	String str_image = "";
	String str_name = "";
	/**
	 * Set to "缺货" or "现货" from is_in_stock in setStandard; any other value leaves the previous
	 * text in place.
	 */
	String str_stock = "";
	/**
	 * The price used for display and for the local cart: special_price when it is non-empty,
	 * otherwise price.
	 */
	String str_special_price = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_product_details);
		productid = getIntent().getStringExtra("productid");
		categoryid = getIntent().getStringExtra("categoryid");
		sku = getIntent().getStringExtra("sku");
		wishid = getIntent().getStringExtra("wishid");
		// Missing extras become "" so that the later equals and split calls, and the request
		// parameters, never see null.
		if (productid == null) {
			productid = "";
		}
		if (categoryid == null) {
			categoryid = "";
		}
		if (sku == null) {
			sku = "";
		}
		initView();
		// 从收藏夹进来的商品已收藏
		if (!TextUtils.isEmpty(wishid)) {
			isWish = true;
		}
		// Drawn before any network call so the button reflects the intent's wish state at once;
		// checkWish corrects it later.
		showWish();
		// Starts the detail request, which calls showProduct and then checkWish once it succeeds.
		initData();
	}

	private void initView() {
		// The banner view is hidden on versions before KitKat (API 19).
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		myviewpager = (TagViewPager) findViewById(R.id.myviewpager);
		iv_nationalFlag = (ImageView) findViewById(R.id.iv_nationalFlag);
		tv_proName = (TextView) findViewById(R.id.tv_proName);
		tv_proDescribe = (TextView) findViewById(R.id.tv_proDescribe);
		ll_product_vegetables = (LinearLayout) findViewById(R.id.ll_product_vegetables);
		tv_vegetables_product_price = (TextView) findViewById(R.id.tv_vegetables_product_price);
		tv_vegetables_product_market_price = (TextView) findViewById(R.id.tv_vegetables_product_market_price);
		rg_dialog_xuanze = (LinearLayout) findViewById(R.id.rg_dialog_xuanze);
		tv_standard1 = (TextView) findViewById(R.id.tv_standard1);
		gvs_type = (GridView) findViewById(R.id.gvs_type);
		ll_product_details_normal = (LinearLayout) findViewById(R.id.ll_product_details_normal);
		tv_addressFrom = (TextView) findViewById(R.id.tv_addressFrom);
		tv_consultPrice = (TextView) findViewById(R.id.tv_consultPrice);
		tv_proSaleStatus = (TextView) findViewById(R.id.tv_proSaleStatus);
		tv_marketPrice = (TextView) findViewById(R.id.tv_marketPrice);
		line_yushou = (LinearLayout) findViewById(R.id.line_yushou);
		tv_yushou = (TextView) findViewById(R.id.tv_yushou);
		iv_wish = (TextView) findViewById(R.id.iv_wish);
		line_bottombar = (LinearLayout) findViewById(R.id.line_bottombar);

		// 市场价划线
		tv_marketPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		tv_vegetables_product_market_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

		// 图片为正方形
		ViewGroup.LayoutParams params = myviewpager.getLayoutParams();
		// Both sides take the screen width, e.g. a 1080 px wide screen gives a 1080 x 1080 pager.
		params.width = Utils.getScreenWidth(this);
		params.height = Utils.getScreenWidth(this);
		myviewpager.setLayoutParams(params);

		findViewById(R.id.rl_backd).setOnClickListener(this);
		findViewById(R.id.tv_tuwen).setOnClickListener(this);
		findViewById(R.id.tv_pinl).setOnClickListener(this);
		iv_wish.setOnClickListener(this);

		// One loading dialog is shared by the detail load, the server cart add and both wish
		// requests; each of their callbacks dismisses it.
		progressDialog = Utils.createLoadingDialog(this, "正在加载...");
	}

	private void initData() {
		progressDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("productid", productid);
		params.put("sku", sku);
		executeRequest(new StringRequest(UrlConstants.product_detail_url, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.e("商品详情……", response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				// Only a result of "1" counts as success; its data map becomes productMap.
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					productMap = (Map<String, Object>) result.get("data");
					// showProduct runs first because it may replace productid with the server's
					// product_id, which checkWish then sends.
					showProduct();
					checkWish();
				} else {
					Toast.makeText(ProductDetailsActivity.this, "获取商品信息失败", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(ProductDetailsActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	private void showProduct() {
		if (productMap.get("product_id") != null) {
			// The server's product_id replaces the intent value, so the comment screen and wish
			// requests use it.
			productid = productMap.get("product_id").toString();
		}
		// The server's categories are used only when the intent supplied no category id.
		if (productMap.get("categories") != null && categoryid.equals("")) {
			categoryid = productMap.get("categories").toString();
		}
		if (productMap.get("image") != null) {
			str_image = productMap.get("image").toString();
		}

		// 商品图片
		images = new ArrayList<String>();
		// Each element of the server's images list is stored through toString.
		if (productMap.get("images") != null) {
			List<Object> list = (List<Object>) productMap.get("images");
			for (Object image : list) {
				images.add(image.toString());
			}
		}
		// With no image list, the single main image is used. When both are empty, the pager gets a
		// count of 0.
		if (images.size() == 0 && !str_image.equals("")) {
			images.add(str_image);
		}
		myviewpager.init(R.drawable.indicator_focused, R.drawable.indicator, 20, 5, 2, 20);
		myviewpager.setAutoNext(true, 4000);
		// Each page builds its own ImageView, adds it to the container and returns it; tapping it
		// opens the large picture at that position.
		myviewpager.setOnGetView(new TagViewPager.OnGetView() {

			@Override
			public View getView(ViewGroup container, final int position) {
				ImageView iv = new ImageView(ProductDetailsActivity.this);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageLoader.getInstance().displayImage(images.get(position), iv,
						ImageLoadOptions.getOptions(R.drawable.lodding));
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showPicture(position, v);
					}
				});
				container.addView(iv);
				return iv;
			}
		});
		// The page count is set after setOnGetView so that pages can be built through the
		// callback.
		myviewpager.setAdapter(images.size());

		// The flag image is hidden when the value is missing or empty.
		if (productMap.get("national_flag") != null && !productMap.get("national_flag").toString().equals("")) {
			ImageLoader.getInstance().displayImage(productMap.get("national_flag").toString(), iv_nationalFlag,
					ImageLoadOptions.getOptions(0));
		} else {
			iv_nationalFlag.setVisibility(View.GONE);
		}
		if (productMap.get("name") != null) {
			tv_proName.setText(productMap.get("name").toString());
		}
		if (productMap.get("short_description") != null) {
			tv_proDescribe.setText(productMap.get("short_description").toString());
		}
		if (productMap.get("origin") != null && !productMap.get("origin").toString().equals("")) {
			tv_addressFrom.setText("产地：" + productMap.get("origin").toString());
		}

		// 蔬菜与其他商品的价格样式
		boolean isVegetables = false;
		// categoryid may hold several ids separated by commas, and each is trimmed. For example,
		// "3, 15" splits into "3" and " 15", and the second matches, so the vegetable layout is
		// shown.
		for (String cid : categoryid.split(",")) {
			if (cid.trim().equals(CATEGORY_VEGETABLES)) {
				isVegetables = true;
			}
		}
		if (isVegetables) {
			ll_product_vegetables.setVisibility(View.VISIBLE);
			ll_product_details_normal.setVisibility(View.GONE);
		} else {
			ll_product_vegetables.setVisibility(View.GONE);
			ll_product_details_normal.setVisibility(View.VISIBLE);
		}

		// 规格
		if (productMap.get("type") != null && productMap.get("type").toString().equals("bundle")) {
			// A bundle product shows the standard grid instead of the single standard row, and
			// each entry of bundle_list is a map that setStandard accepts.
			rg_dialog_xuanze.setVisibility(View.GONE);
			gvs_type.setVisibility(View.VISIBLE);
			final List<Map<String, Object>> listmap_guige = (List<Map<String, Object>>) productMap.get("bundle_list");
			// A missing or empty bundle_list never calls setStandard, so the cart fields keep
			// their initial values and limitCount stays 0.
			if (listmap_guige != null && listmap_guige.size() > 0) {
				final GuigeAdapter adapters = new GuigeAdapter(this, listmap_guige);
				gvs_type.setAdapter(adapters);
				// 规格 默认第一个
				setStandard(listmap_guige.get(0));
				// A tap highlights the chosen cell through setSeclection, redraws the grid and
				// switches the standard, which re-renders the prices and stock.
				gvs_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						adapters.setSeclection(position);
						adapters.notifyDataSetChanged();
						setStandard(listmap_guige.get(position));
					}
				});
			}
		} else {
			// For a non-bundle product, the product map itself serves as the only standard, and
			// standard2 fills the standard label.
			rg_dialog_xuanze.setVisibility(View.VISIBLE);
			gvs_type.setVisibility(View.GONE);
			if (productMap.get("standard2") != null) {
				tv_standard1.setText(productMap.get("standard2").toString());
			}
			setStandard(productMap);
		}

		// 预售
		if (productMap.get("delay_delivery_day") != null && productMap.get("delay_delivery_day").toString().length() > 5) {
			// A delay_delivery_day text longer than 5 characters marks a pre-sale item, the same
			// test that getSaleStatus uses. A 6-character text shows the row; an empty one hides
			// it.
			line_yushou.setVisibility(View.VISIBLE);
			tv_yushou.setText(productMap.get("delay_delivery_day").toString());
		} else {
			line_yushou.setVisibility(View.GONE);
		}

		// The bar depends on the sale status of the whole product, not of the selected standard.
		initBottomBar(getSaleStatus(productMap));
	}

	/**
	 * 选定规格: 商品 id, 名称, 价格, 库存和限购数量, 加入购物车时使用
	 */
	private void setStandard(Map<String, Object> entity) {
		// product_id, name and is_in_stock must be present in the map, because toString is called
		// on them directly.
		str_productid = entity.get("product_id").toString();
		if (entity.get("sku") != null) {
			sku = entity.get("sku").toString();
		}
		str_name = entity.get("name").toString();
		// For example, special_price "" and price "59" give "59", while special_price "49" gives
		// "49".
		if (entity.get("special_price") == null || entity.get("special_price").toString().equals("")) {
			str_special_price = entity.get("price").toString();
		} else {
			str_special_price = entity.get("special_price").toString();
		}
		// The parsed limit is cast straight to Integer. Without the key, 10000 serves as the cap
		// that the add and reduce buttons check.
		if (entity.containsKey("limit")) {
			limitCount = (Integer) entity.get("limit");
		} else {
			limitCount = 10000;
		}
		if (entity.get("is_in_stock").toString().equals("0")) {
			str_stock = "缺货";
		} else if (entity.get("is_in_stock").toString().equals("1")) {
			str_stock = "现货";
		}

		String price = Utils.initNumber(str_special_price);
		String msrp = "";
		// With no msrp the market-price text becomes empty.
		if (entity.get("msrp") != null && !entity.get("msrp").toString().equals("")) {
			msrp = "市场参考价￥" + Utils.initNumber2(entity.get("msrp").toString());
		}
		// Both price layouts are always filled, so they stay correct whichever one showProduct
		// made visible.
		tv_consultPrice.setText("￥" + price);
		tv_marketPrice.setText(msrp);
		tv_vegetables_product_price.setText("￥" + price);
		tv_vegetables_product_market_price.setText(msrp);
		tv_proSaleStatus.setText(str_stock);
	}

	/**
	 * 能否购买, 与 GridAdapter 的判断相同: 预售, 禁用 (status 为 2) 和缺货的商品不能加入购物车
	 * 
	 * @return 不能购买时的提示, 能购买时为 null
	 */
	private String getSaleStatus(Map<String, Object> entity) {
		// Checks run in order: pre-sale first, then status "2", then stock, so a pre-sale item
		// reports "预售" even when it is out of stock.
		if (entity.get("delay_delivery_day") != null && entity.get("delay_delivery_day").toString().length() > 5) {
			return "预售";
		}
		if (entity.get("status") != null && entity.get("status").toString().equals("2")) {
			return "禁用";
		}
		// A missing is_in_stock becomes the text "null" and counts as in stock. can_sale must be
		// exactly "1". For example, is_in_stock true with can_sale missing gives "null" for
		// can_sale and returns "缺货".
		String thestr = String.valueOf(entity.get("is_in_stock"));
		String str_is_in_stock;
		if (thestr.equals("false") || thestr.equals("0")) {
			str_is_in_stock = "0";
		} else {
			str_is_in_stock = "1";// 默认设置为有货
		}
		if (str_is_in_stock.equals("1") && String.valueOf(entity.get("can_sale")).equals("1")) {
			return null;
		}
		return "缺货";
	}

	/**
	 * 底部栏: 能购买时为数量和加入购物车 (shoppingcart_bar), 否则显示不能购买的原因 (shoppingfoot)
	 */
	private void initBottomBar(String saleStatus) {
		// Old views are removed so that repeated calls do not stack bars.
		line_bottombar.removeAllViews();
		View bar;
		if (saleStatus == null) {
			bar = getLayoutInflater().inflate(R.layout.shoppingcart_bar, line_bottombar, false);
			// tv_buyNums and the add, reduce and add-to-cart clicks exist only in this buyable
			// bar.
			tv_buyNums = (TextView) bar.findViewById(R.id.tv_buyNums);
			tv_buyNums.setText(buyCount + "");
			bar.findViewById(R.id.iv_shopping_add).setOnClickListener(this);
			bar.findViewById(R.id.iv_shopping_reduction).setOnClickListener(this);
			bar.findViewById(R.id.rel_jrgwc).setOnClickListener(this);
		} else {
			bar = getLayoutInflater().inflate(R.layout.shoppingfoot, line_bottombar, false);
			((TextView) bar.findViewById(R.id.tv_info_shopping)).setText(saleStatus);
		}
		// Both layouts provide the cart badge and the cart entry, so these lookups run for either
		// bar.
		tv_shopping_car_product_num = (TextView) bar.findViewById(R.id.tv_shopping_car_product_num);
		bar.findViewById(R.id.ll_main_shoppingcar).setOnClickListener(this);
		line_bottombar.addView(bar);
		showCartCount();
	}

	// 购物车中的商品数量
	private void showCartCount() {
		// The badge exists only after initBottomBar, while onResume can run before the detail
		// response arrives.
		if (tv_shopping_car_product_num == null) {
			return;
		}
		// The "count" preference is written after each cart add; "" or "0" hides the badge.
		String count = FreshConstants.getUserShared(this).getString("count", "0");
		if (count.equals("") || count.equals("0")) {
			tv_shopping_car_product_num.setVisibility(View.GONE);
		} else {
			tv_shopping_car_product_num.setVisibility(View.VISIBLE);
			tv_shopping_car_product_num.setText(count);
		}
	}

	private void showWish() {
		if (isWish) {
			iv_wish.setText("已收藏");
			iv_wish.setBackgroundResource(R.drawable.shoucang);
		} else {
			iv_wish.setText("收藏");
			iv_wish.setBackgroundResource(R.drawable.xqshoucang);
		}
	}

	// 大图
	private void showPicture(int position, View view) {
		// The tapped view's screen position and size go with the image list and position, and the
		// default transition is switched off.
		Intent intent = new Intent(this, SpaceImageDetailActivity.class);
		intent.putExtra("images", (Serializable) images);
		intent.putExtra("position", position);
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		intent.putExtra("locationX", location[0]);
		intent.putExtra("locationY", location[1]);
		intent.putExtra("width", view.getWidth());
		intent.putExtra("height", view.getHeight());
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_backd:
			finish();
			break;
		case R.id.tv_tuwen:
			// Does nothing until the detail has loaded; only info_url and name are passed on.
			if (productMap != null) {
				Map<String, Object> mapdata = new HashMap<String, Object>();
				mapdata.put("info_url", productMap.get("info_url"));
				mapdata.put("name", productMap.get("name"));
				Intent intent = new Intent(this, ProductWebViewActivity.class);
				intent.putExtra("mapdata", (Serializable) mapdata);
				startActivity(intent);
			}
			break;
		case R.id.tv_pinl: {
			Intent intent = new Intent(this, ProductCommentActivity.class);
			intent.putExtra("productid", productid);
			startActivity(intent);
			break;
		}
		case R.id.iv_wish:
			// Guests are sent to login. A logged-in user who taps before the detail has loaded
			// gets no action.
			if (!FreshConstants.hasLogined(this)) {
				startActivity(new Intent(this, LoginActivity.class));
			} else if (productMap != null) {
				if (isWish) {
					deleteWish();
				} else {
					addWish();
				}
			}
			break;
		case R.id.ll_main_shoppingcar:
			startActivity(new Intent(this, ShoppingCarNewActivity.class));
			break;
		case R.id.iv_shopping_add:
			// The count cannot pass the limit. For example, with a limit of 3 and a count of 3, a
			// tap keeps 3 and shows the toast.
			if (buyCount >= limitCount) {
				buyCount = limitCount;
				Toast.makeText(this, "此商品最多可购买" + limitCount + "件", Toast.LENGTH_SHORT).show();
			} else {
				buyCount = buyCount + 1;
			}
			tv_buyNums.setText(buyCount + "");
			break;
		case R.id.iv_shopping_reduction:
			// The count never drops below 1; from 1, a tap restores 1 and shows the toast.
			buyCount = buyCount - 1;
			if (buyCount < 1) {
				buyCount = 1;
				Toast.makeText(this, "该商品至少购买一件", Toast.LENGTH_SHORT).show();
			}
			tv_buyNums.setText(buyCount + "");
			break;
		case R.id.rel_jrgwc:
			addToShoppingcar();
			break;
		default:
			break;
		}
	}

	/**
	 * 加入购物车 (与 GridAdapter 规格对话框的确定相同)
	 */
	private void addToShoppingcar() {
		// Rechecks the count against the current standard's limit, e.g. a count of 5 with a limit
		// of 3 shows "库存不足" and adds nothing.
		if (buyCount > limitCount) {
			Toast.makeText(this, "库存不足", Toast.LENGTH_SHORT).show();
			return;
		}
		// Logged-in users add to the server cart; everyone else adds to the local table.
		if (FreshConstants.hasLogined(this)) {
			progressDialog.show();
			Map<String, String> map = new HashMap<String, String>();
			map.put("product_id", str_productid);
			map.put("bundle_id", "");
			map.put("qty", buyCount + "");
			// The single item map is wrapped in brackets to form a one-element JSON array for
			// productsdata.
			String str_listmap = "[" + Utils.map2json(map) + "]";
			SharedPreferences share = FreshConstants.getUserShared(this);
			Map<String, String> params = new HashMap<String, String>();
			// 请求参数
			params.put("store", "1");
			// An empty quoteid is always sent; the quoteid the server returns is stored for later
			// use.
			params.put("quoteid", "");
			params.put("token", share.getString("token", ""));
			params.put("customerid", share.getString("userid", ""));
			params.put("productsdata", str_listmap);
			executeRequest(new StringRequest(UrlConstants.AddShoppingCar, params, new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					progressDialog.dismiss();
					Log.e("加入购物车……", response);
					Map<String, Object> result = Utils.parseJsonStr(response);
					// On success the stored count is the sum of every item's qty, e.g. items with
					// qty 2 and 3 store "5". Then "shoppingcarnum" and "add_server_shoppingcar"
					// are broadcast with the cart totals and lists.
					if (result.get("result").toString().equals("1")) {
						Map<String, Object> map = (Map<String, Object>) result.get("data");
						SharedPreferences share = FreshConstants.getUserShared(ProductDetailsActivity.this);
						// 把quoteid存储在本地，供后面调用
						share.edit().putString("quoteid", map.get("quoteid").toString()).commit();
						List<Map<String, Object>> listmap_serve = (List<Map<String, Object>>) map.get("product_info");
						// 用以计算商品总数量
						int totalcount = 0;
						for (int j = 0; j < listmap_serve.size(); j++) {
							// Each qty from the parsed map is cast straight to Integer.
							totalcount += (Integer) listmap_serve.get(j).get("qty");
						}
						share.edit().putString("count", totalcount + "").commit();
						sendBroadcast(new Intent("shoppingcarnum"));
						// 发广播到购物车中显示
						Intent intent = new Intent("add_server_shoppingcar");
						intent.putExtra("ship", map.get("shipping_price").toString());// 邮费
						intent.putExtra("count", map.get("product_total").toString());// 总数量
						intent.putExtra("tprice", map.get("base_grand_total").toString());// 总花费
						intent.putExtra("tprices", map.get("base_subtotal").toString());// 总花费
						intent.putExtra("mapgift", (Serializable) map);// 赠品
						intent.putExtra("list", (Serializable) listmap_serve);// 商品
						sendBroadcast(intent);
						Toast.makeText(ProductDetailsActivity.this, "添加购物车成功", Toast.LENGTH_LONG).show();
						// Refreshes the badge from the count that was just saved.
						showCartCount();
					} else if (result.get("result").toString().equals("0")) {
						// 用户的token失效和错误的token情况
						Map<String, Object> pointmap = (Map<String, Object>) result.get("data");
						// Only the invalid-token message opens the token dialog; results other
						// than "0" and "1" only close the loading dialog.
						if (pointmap.containsKey("errmsg") && pointmap.get("errmsg").equals("invalid customer token.")) {
							FreshConstants.operateDialog(ProductDetailsActivity.this, getResources().getString(R.string.token_unused));
						} else {
							Toast.makeText(ProductDetailsActivity.this, "添加失败", Toast.LENGTH_LONG).show();
						}
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					progressDialog.dismiss();
					Toast.makeText(ProductDetailsActivity.this, "添加失败", Toast.LENGTH_LONG).show();
				}
			}));
		} else {
			// 先从本地数据库查询，如果有该商品则改变数量，没有则加入新的商品到购物车
			SQLiteDatabase db = DBManager.getDBconnection(this);
			// Column names are used exactly as the fresh_shoppingcar table defines them, including
			// categotyid.
			String[] columns = { "product_id", "categotyid", "sku", "picurl", "name", "stock", "price", "count" };
			// The table is looked up by product_id alone, so each product id has at most one row.
			Cursor cursor = db.query("fresh_shoppingcar", columns, "product_id=?", new String[] { str_productid }, null, null, null);
			ContentValues values = new ContentValues();
			values.put("product_id", str_productid);
			values.put("categotyid", categoryid);
			values.put("sku", sku);
			values.put("picurl", str_image);
			values.put("name", str_name);
			values.put("stock", str_stock);
			values.put("price", str_special_price);
			// A product not yet in the table is inserted with this count, and "local_shoppingcar"
			// is broadcast.
			if (cursor == null || cursor.moveToFirst() == false) {
				values.put("count", buyCount + "");
				db.insert("fresh_shoppingcar", null, values);
				sendBroadcast(new Intent("local_shoppingcar"));
			} else {
				// 已经有该商品了, 数量加上本次的数量
				int newcount = Integer.parseInt(cursor.getString(cursor.getColumnIndex("count"))) + buyCount;
				// An existing row adds the new count to the stored one, e.g. stored "2" plus 3
				// gives "5". All other columns are overwritten with the current standard's values,
				// and "local_shoppingcarupdate" is broadcast.
				values.put("count", newcount + "");
				db.update("fresh_shoppingcar", values, "product_id=?", new String[] { str_productid });
				sendBroadcast(new Intent("local_shoppingcarupdate"));
			}
			if (cursor != null) {
				cursor.close();
			}
			Toast.makeText(this, "添加购物车成功", Toast.LENGTH_SHORT).show();
			// 保存本地购物车的商品数量, 利用广播去更新购物车数量
			FreshConstants.getUserShared(this).edit().putString("count", queryAllLocal(db) + "").commit();
			// The saved count is the total quantity over all local rows, not the number of rows.
			sendBroadcast(new Intent("shoppingcarnum"));
			showCartCount();
			// 数量重置为1
			buyCount = 1;
			// Only the local path resets the count; after a server add the chosen count stays.
			tv_buyNums.setText(buyCount + "");
		}
	}

	/** 本地购物车中所有商品的数量 */
	private int queryAllLocal(SQLiteDatabase db) {
		// Each stored count is parsed as a float and the compound += narrows the sum back to int,
		// e.g. "2" and "3.0" give 5.
		int totalcount = 0;
		Cursor cursor = db.query("fresh_shoppingcar", new String[] { "count" }, null, null, null, null, null);
		while (cursor.moveToNext()) {
			totalcount += Float.parseFloat(cursor.getString(cursor.getColumnIndex("count")));
		}
		cursor.close();
		return totalcount;
	}

	/** 是否已收藏 */
	private void checkWish() {
		// Runs only for logged-in users. Errors are ignored, so the button keeps the state drawn
		// in onCreate.
		if (!FreshConstants.hasLogined(this)) {
			return;
		}
		SharedPreferences share = FreshConstants.getUserShared(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", share.getString("token", ""));
		params.put("customerid", share.getString("userid", ""));
		params.put("productid", productid);
		executeRequest(new StringRequest(UrlConstants.getWish, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Log.i(TAG, "checkCustomerWish " + response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					// A non-empty wishid marks the product as wished and is kept for deleteWish;
					// anything else clears the mark.
					if (data != null && data.get("wishid") != null && !data.get("wishid").toString().equals("")) {
						wishid = data.get("wishid").toString();
						isWish = true;
					} else {
						isWish = false;
					}
					showWish();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}));
	}

	/** 收藏 */
	private void addWish() {
		progressDialog.show();
		SharedPreferences share = FreshConstants.getUserShared(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", share.getString("token", ""));
		params.put("customerid", share.getString("userid", ""));
		params.put("productid", productid);
		executeRequest(new StringRequest(UrlConstants.addWishList, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Map<String, Object> result = Utils.parseJsonStr(response);
				if (result.get("result").toString().equals("1")) {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					// The new wishid is kept so that a later tap can delete this wish.
					wishid = data.get("wishid").toString();
					isWish = true;
					showWish();
					Toast.makeText(ProductDetailsActivity.this, "收藏成功", Toast.LENGTH_SHORT).show();
					// Tells the caller and the user center that the wish list has changed.
					onWishChanged();
				} else {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					if (data != null && data.containsKey("errmsg") && data.get("errmsg").equals("invalid customer token.")) {
						FreshConstants.operateDialog(ProductDetailsActivity.this, getResources().getString(R.string.token_unused));
					} else {
						Toast.makeText(ProductDetailsActivity.this, "收藏失败，请稍候再试", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(ProductDetailsActivity.this, "收藏失败，请稍候再试", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	/** 取消收藏 */
	private void deleteWish() {
		progressDialog.show();
		SharedPreferences share = FreshConstants.getUserShared(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", share.getString("token", ""));
		params.put("customerid", share.getString("userid", ""));
		// Sends the wishid obtained from the intent, checkWish or addWish.
		params.put("wishid", wishid);
		executeRequest(new StringRequest(UrlConstants.deleteWishListProduct, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				if (Utils.parseJsonStr(response).get("result").toString().equals("1")) {
					// Cleared so the state matches a product that is no longer wished.
					wishid = "";
					isWish = false;
					showWish();
					Toast.makeText(ProductDetailsActivity.this, "收藏已取消", Toast.LENGTH_SHORT).show();
					onWishChanged();
				} else {
					Toast.makeText(ProductDetailsActivity.this, "取消收藏失败，请稍候再试", Toast.LENGTH_SHORT).show();
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(ProductDetailsActivity.this, "取消收藏失败，请稍候再试", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	/**
	 * 收藏改变后: 返回 302 让收藏列表 (MyFavoriteActivity) 重新加载, 并把新的收藏列表以 "LOGINUPS2"
	 * 广播给个人中心
	 */
	private void onWishChanged() {
		// The result code is set before the list request, so it applies even if that request
		// fails.
		setResult(302);
		SharedPreferences share = FreshConstants.getUserShared(this);
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", share.getString("token", ""));
		params.put("customerid", share.getString("userid", ""));
		// topsize and sortType are sent empty.
		params.put("topsize", "");
		params.put("sortType", "");
		executeRequest(new StringRequest(UrlConstants.getWishList, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Map<String, Object> result = Utils.parseJsonStr(response);
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					Intent intent = new Intent("LOGINUPS2");
					// The list extra is added only when product_total is above 0; otherwise the
					// broadcast goes out without it.
					if (Integer.parseInt(data.get("product_total").toString()) > 0) {
						Map<String, Object> product_list = (Map<String, Object>) data.get("product_list");
						intent.putExtra("list", (Serializable) product_list.get("product_info"));
					}
					sendBroadcast(intent);
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The count may have changed on other screens, so the badge is refreshed each time the
		// activity comes back.
		showCartCount();
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}

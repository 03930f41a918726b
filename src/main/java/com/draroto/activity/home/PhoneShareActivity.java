/*
 * Requests a category's products, using the id passed in the intent, and pages through their
 * pictures, showing under the pager the name, description and price of the selected product.
 * listmap, filled by the response, is shared by the adapter, the page listener and the detail
 * button, which does nothing until products have loaded. Tapping a picture or the right-hand
 * button opens the details of that product.
 */
package com.draroto.activity.home;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.UrlConstants;
import com.draroto.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 手机专享: 分类 id 的商品大图, 左右滑动切换, 下方显示当前商品的名称, 描述和价格, 点击进入商品详情.
 */
public class PhoneShareActivity extends BaseActivity {

	private ViewPager my_pager;
	private TextView tv_title, phone_share_title, phone_share_des, phone_share_price;
	/**
	 * Product maps from data.product_list.product_info; null until the first successful response.
	 */
	private List<Map<String, Object>> listmap;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_share);
		initView();
		initData();
	}

	private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText(getIntent().getStringExtra("name"));
		findViewById(R.id.rel_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		my_pager = (ViewPager) findViewById(R.id.my_pager);
		phone_share_title = (TextView) findViewById(R.id.phone_share_title);
		phone_share_des = (TextView) findViewById(R.id.phone_share_des);
		phone_share_price = (TextView) findViewById(R.id.phone_share_price);
		findViewById(R.id.line_right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Guarded because listmap is null before loading and empty when there are no
				// products.
				if (listmap != null && listmap.size() > 0) {
					goProductDetails(listmap.get(my_pager.getCurrentItem()));
				}
			}
		});
		// onPageSelected does not fire for the page shown first, which is why initData calls
		// showProduct(0) itself.
		my_pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				showProduct(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		progressDialog = Utils.createLoadingDialog(this, "数据加载中……");
	}

	private void initData() {
		progressDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		// Sent as categoryid; the intent extra is named "id".
		params.put("categoryid", getIntent().getStringExtra("id"));
		executeRequest(new StringRequest(UrlConstants.phone_share, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.e("手机专享……", response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				// Only result "1" is handled; any other result just dismisses the dialog. The
				// nested data maps are then cast without null checks.
				if (result.containsKey("result") && result.get("result").toString().equals("1")) {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					Map<String, Object> product_list = (Map<String, Object>) data.get("product_list");
					listmap = (List<Map<String, Object>>) product_list.get("product_info");
					// Set after listmap is assigned, since getCount reads it.
					my_pager.setAdapter(new BigPictureAdapter());
					if (listmap.size() > 0) {
						showProduct(0);
					} else {
						Toast.makeText(PhoneShareActivity.this, "暂无商品", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(PhoneShareActivity.this, "获取失败", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	// 显示当前页商品的名称, 描述和价格
	private void showProduct(int position) {
		Map<String, Object> entity = listmap.get(position);
		// A missing name keeps the previous product's title, while a missing description clears
		// the text.
		if (entity.get("name") != null) {
			phone_share_title.setText(entity.get("name").toString());
		}
		if (entity.get("short_description") != null) {
			phone_share_des.setText(entity.get("short_description").toString());
		} else {
			phone_share_des.setText("");
		}
		// special_price wins when present and non-empty, otherwise price, which must then exist.
		// Example: price "39.9" and special_price "" show ￥ plus initNumber("39.9").
		if (entity.get("special_price") == null || entity.get("special_price").toString().equals("")) {
			phone_share_price.setText("￥" + Utils.initNumber(entity.get("price").toString()));
		} else {
			phone_share_price.setText("￥" + Utils.initNumber(entity.get("special_price").toString()));
		}
	}

	private void goProductDetails(Map<String, Object> entity) {
		Intent intent = new Intent(this, ProductDetailsActivity.class);
		// Missing fields go out as empty strings, so the detail screen always gets non-null
		// extras.
		intent.putExtra("productid", entity.get("product_id") == null ? "" : entity.get("product_id").toString());
		intent.putExtra("categoryid", entity.get("categories") == null ? "" : entity.get("categories").toString());
		intent.putExtra("sku", entity.get("sku") == null ? "" : entity.get("sku").toString());
		startActivity(intent);
	}

	class BigPictureAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return listmap.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			ImageView iv = new ImageView(PhoneShareActivity.this);
			// FIT_CENTER keeps the whole picture visible with its aspect ratio.
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// A product without an image gets an empty view that can still be tapped.
			if (listmap.get(position).get("image") != null) {
				ImageLoader.getInstance().displayImage(listmap.get(position).get("image").toString(), iv,
						ImageLoadOptions.getOptions(R.drawable.lodding));
			}
			iv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// position is captured per page, so the tap opens the product of this page
					// rather than the current item.
					goProductDetails(listmap.get(position));
				}
			});
			container.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TalkingData page tracking, paired with the call in onPause.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}

/*
 * Builds the home screen list, where the row type is fixed by position rather than by the data: 0
 * is the banner carousel, 1 the quick-entry block, 2 a native item, 3 the H5 image list, 4 and 5
 * IndexListItem rows, 6 to 8 IndexListThreeItem rows, and every later position an
 * IndexListLastNewItem row. convertView is never reused; each call builds a fresh view, and any
 * exception while building it yields an empty View. getCount follows data.size(), so data needs
 * entries for the first four positions even though their content comes from urlBeans, html5Data or
 * the Activity.
 */
package com.draroto.adapter;

import android.content.Intent;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.draroto.activity.R;
import com.draroto.activity.WebViewActivity;
import com.draroto.activity.classification.ExclusiveActivity;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.activity.home.HomeActivity;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.view.autoscroll.TagViewPager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class FirstListViewAdapter extends BaseAdapter {
	private HomeActivity ac;
	private List<Map<String, Object>> data;
	/**
	 * urlBeans feed the banner and html5Data feeds position 3; with the three-argument constructor
	 * html5Data stays null, and the H5 item then adds no images.
	 */
	private List<Map<String, Object>> urlBeans,html5Data;
	View cView;

	public FirstListViewAdapter(HomeActivity homeActivity, List<Map<String, Object>> data, List<Map<String, Object>> urlBeans) {
		this.ac = homeActivity;
		this.data = data;
		this.urlBeans = urlBeans;
	}
	
	public FirstListViewAdapter(HomeActivity homeActivity, List<Map<String, Object>> data, List<Map<String, Object>> urlBeans, List<Map<String, Object>> html5Data) {
		this.ac = homeActivity;
		this.data = data;
		this.urlBeans = urlBeans;
		this.html5Data = html5Data;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try {
			if (position == 0) {
				convertView = getBannerView();
			} else if (position == 1) {
				convertView = new IndexFourQuick().getView(ac);
			} else if (position == 2) {
				convertView = new FirstListViewAdapterNativeItem(ac);
			} else if (position == 3) {// h5商品轮播图
				convertView = new FirstListViewAdapterHtmlItem(ac, true, html5Data);
			} else if (position < 6) {
				// Rows 4 and 5 need both a product_list map and a product_info key inside it; a
				// product_list that is not a Map throws ClassCastException, which the catch below
				// turns into an empty View.
				if (!getItem(position).containsKey("product_list")) {
					convertView = new View(ac);
				} else if (!((Map<?, ?>) getItem(position).get("product_list")).containsKey("product_info"))
					convertView = new View(ac);
				else {
					convertView = new IndexListItem().getView(ac, getItem(position));
				}
			} else if (position < 9) {
				if (!getItem(position).containsKey("product_list")) {
					convertView = new View(ac);
				} else {
					convertView = new IndexListThreeItem().getView(ac, getItem(position));
				}

			} else {
				ac.getLayoutInflater().inflate(R.layout.index_list_item3, null);

				if (!getItem(position).containsKey("product_list")) {
					convertView = new View(ac);
				} else {
					convertView = new IndexListLastNewItem().getView(ac, getItem(position));
				}
			}
		} catch (Exception e) {
			convertView = new View(ac);
		}

		return convertView;
	}

	public View getBannerView() {
		DisplayMetrics metric = new DisplayMetrics();
		ac.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕分辨率宽（像素）
		int heightPixels = metric.heightPixels;

		View vv;
		FrameLayout query_frames;
		RelativeLayout.LayoutParams titlrel;
		// A null and an empty urlBeans both produce the placeholder layout, sized the same way as
		// the carousel.
		if (this.urlBeans == null) {
			vv = ac.getLayoutInflater().inflate(R.layout.homebannernull, null);

			query_frames = (FrameLayout) vv.findViewById(R.id.query_frames);
			titlrel = (RelativeLayout.LayoutParams) query_frames.getLayoutParams();
			titlrel.width = width;
			// The banner height is always 7/16 of the screen width, e.g. 1080 px wide gives 7560 /
			// 16 = 472 px after integer division.
			titlrel.height = width * 7 / 16;
			query_frames.setLayoutParams(titlrel);
		} else {
			if (this.urlBeans != null && this.urlBeans.size() == 0) {
				vv = ac.getLayoutInflater().inflate(R.layout.homebannernull, null);
				query_frames = (FrameLayout) vv.findViewById(R.id.query_frames);
				titlrel = (RelativeLayout.LayoutParams) query_frames.getLayoutParams();
				titlrel.width = width;
				titlrel.height = width * 7 / 16;
				query_frames.setLayoutParams(titlrel);
			} else {
				vv = ac.getLayoutInflater().inflate(R.layout.xichehome, null);
				final TagViewPager viewPager = (TagViewPager) vv.findViewById(R.id.myviewpager);
				FrameLayout.LayoutParams titl = (FrameLayout.LayoutParams) viewPager.getLayoutParams();
				titl.width = width;
				titl.height = width * 7 / 16;
				viewPager.setLayoutParams(titl);

				viewPager.init(R.drawable.indicator_focused, R.drawable.indicator, 20, 5, 2, 20);
				viewPager.setAutoNext(true, 4000);
				viewPager.setOnGetView(new TagViewPager.OnGetView() {
					@Override
					public View getView(ViewGroup container, int position) {
						ImageView iv = new ImageView(ac);
						iv.setScaleType(ImageView.ScaleType.FIT_XY);
						ImageLoader.getInstance().displayImage(urlBeans.get(position).get("banner_url").toString(), iv,
								ImageLoadOptions.getOptions(R.drawable.banner_default));
						final int pos = position;
						iv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// 1 轮播图点击去向H5
								Map<String, Object> data = urlBeans.get(pos);
								// The click target is chosen in priority order: a non-empty
								// app_url opens WebViewActivity, else a non-empty productid opens
								// ProductDetailsActivity, else non-empty categories open
								// ExclusiveActivity, else the tap does nothing.
								if (data.get("app_url") != null && !TextUtils.isEmpty(data.get("app_url").toString())) {// app_url!=null则跳转
																														// h5
									Intent intent = new Intent(ac, WebViewActivity.class);
									intent.putExtra("url", data.get("app_url").toString());
									// share_title must be present whenever app_url is, since
									// toString on a missing value throws NullPointerException.
									intent.putExtra("share_title", data.get("share_title").toString());
									ac.startActivity(intent);
								} else {
									// 2 轮播图点击去向商品
									if (data.get("productid") != null && !TextUtils.isEmpty(data.get("productid").toString())) {
										Intent intent = new Intent(ac, ProductDetailsActivity.class);
										intent.putExtra("productid", urlBeans.get(pos).get("productid").toString());
										// The product branch also requires a categories value, and
										// it sends an empty sku.
										intent.putExtra("categoryid", urlBeans.get(pos).get("categories").toString());
										intent.putExtra("sku", "");
										ac.startActivity(intent);
									} else {
										// 3 轮播图点击去向分类
										if (data.get("categories") != null && !TextUtils.isEmpty(data.get("categories").toString())) {
											Intent intent = new Intent(ac, ExclusiveActivity.class);
											intent.putExtra("id", data.get("categories").toString());
											intent.putExtra("name", "两鲜");
											ac.startActivity(intent);
										}
									}
								}
							}
						});
						container.addView(iv);
						return iv;
					}
				});
				// The page count is the banner list size, so the position passed to getView ranges
				// over urlBeans indexes.
				viewPager.setAdapter(urlBeans.size());
			}
		}
		return vv;
	}
}

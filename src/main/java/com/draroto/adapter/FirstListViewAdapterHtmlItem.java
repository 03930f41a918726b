/*
 * A vertical LinearLayout that stacks one full-width image per map in data, each loaded from its
 * thumb URL, and opens WebViewActivity with the map's link and share fields when an image is
 * tapped. Each image keeps its map as the view tag, which onClick reads back to build the intent.
 * Sizing needs the screen width, so only the Activity constructor builds content; the other two
 * leave the layout empty.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.draroto.activity.R;
import com.draroto.activity.WebViewActivity;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class FirstListViewAdapterHtmlItem extends LinearLayout implements
		View.OnClickListener {
	private int height = 0;
	private int marginTop = 0;
	private List<Map<String, Object>> data;
	int width;

	public FirstListViewAdapterHtmlItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FirstListViewAdapterHtmlItem(Context context) {
		this(context, null);
	}

	public FirstListViewAdapterHtmlItem(final Activity context,
			final boolean isShow, List<Map<String, Object>> data) {

		this(context, null);
		this.data = data;
		if (data != null) {
			// When isShow is false nothing is added and height stays at 130dp.
			height = Utils.dp2px(context, 130);
			if (isShow) {
				addItemView(data);
				DisplayMetrics metric = new DisplayMetrics();
				context.getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
				width = metric.widthPixels; // 屏幕分辨率宽（像素）
				// Each image is 13/32 of the screen width high, e.g. 1080 px gives 14040 / 32 =
				// 438 px.
				height = width * 13/32;
				marginTop = Utils.dp2px(context, 5);
				addItemView(data);
				if (!isShow) {
					height = 0;
				}
				setOrientation(LinearLayout.VERTICAL);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int h;
		if (data != null) {
			try {
				h = height * data.size() + (data.size() - 1) * marginTop  ;
			} catch (Exception e) {
				h = width * 13/32;
			}
		}
		
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	private void addItemView(List<Map<String, Object>> data) {
		if (data != null) {
			int size = data.size();
			for (int i = 0; i < size; i++) {
				ImageView imageView = new ImageView(getContext());
				int newheight = width * 13/32;
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						width, newheight);
				// Images are separated by 5dp: each image after the first gets a top margin and
				// the last also gets a bottom margin, so with three images the gaps fall between 1
				// and 2, between 2 and 3, and below 3.
				if (i > 0) {
					params.topMargin = marginTop;
				}
				if (i == size - 1) {
					params.bottomMargin = marginTop;
				}
				imageView.setLayoutParams(params);
				imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
				// thumb must be present in every map, since toString on a missing value throws
				// NullPointerException.
				ImageLoader.getInstance().displayImage(data.get(i).get("thumb").toString(), imageView, ImageLoadOptions.getOptions(R.drawable.banner_default));
				imageView.setOnClickListener(this);
				imageView.setTag(data.get(i));
				addView(imageView);
			}
		}
	}

	@Override
	public void onClick(View view) {
		Map<String, Object> itemData = (Map<String, Object>) view.getTag();
		String s = (String) itemData.get("appurl");
		goWebViewActivity(itemData);
	}

	@SuppressWarnings("unused")
	private void goWebViewActivity(Map<String, Object> map) {
		Intent intent = new Intent(getContext(), WebViewActivity.class);
		// Each value is cast as it is read; a failed cast jumps to the empty catch, keeping the
		// extras already put, and the activity still starts.
		try {
			intent.putExtra("url", (String) map.get("appurl"));
			intent.putExtra("share_url", (String) map.get("h5url"));
			intent.putExtra("share_title", (String) map.get("sharetitle"));
			intent.putExtra("share_content", (String) map.get("sharedes"));
			intent.putExtra("share_id", (String) map.get("id"));
			intent.putExtra("issendcoupon", (Boolean) map.get("issendcoupon"));
		} catch (Exception e) {
		}
		getContext().startActivity(intent);
	}

}

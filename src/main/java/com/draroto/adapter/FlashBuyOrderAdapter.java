/*
 * Binds a list of flash-buy orders, each a map with string keys, to list rows and opens the order
 * detail screen on a tap. getView reuses rows through a ViewHolder kept in the view tag and fills
 * five text fields from the order map. It also rebuilds a strip of at most two product thumbnails
 * loaded through the image loader. The row and every thumbnail get click listeners that start
 * FlashBuyOrderDetailActivity with the order's "orderName" passed as "orderNo". toString is called
 * on each text value, so every text key needs a non-null value.
 */
package com.draroto.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draroto.activity.R;
import com.draroto.activity.selfcenter.FlashBuyOrderDetailActivity;
import com.draroto.utils.DensityUtils;
import com.draroto.utils.ImageLoadOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class FlashBuyOrderAdapter extends BaseAdapter {
	private Context context;
	private List<Map<String, Object>> dataList;

	public FlashBuyOrderAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.dataList = data;
		DensityUtils.init(context.getApplicationContext());
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns the order name string rather than the map, so callers get the same value the row
		// shows in tv_ddbh.
		return dataList.get(pos).get("orderName").toString();
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}
	/**
	 * Caches the row's child views so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		LinearLayout ll_test_list;
		TextView tv_ddbh;
		TextView tv_dqr;
		TextView tv_ddate;
		TextView tv_count;
		TextView tv_money;
	}
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ac_flashbuy_order_list_item, null);
			holder.ll_test_list = (LinearLayout) convertView
					.findViewById(R.id.ll_test_list);

			holder.tv_ddbh = (TextView) convertView.findViewById(R.id.tv_ddbh);
			holder.tv_dqr = (TextView) convertView.findViewById(R.id.tv_dqr);
			holder.tv_ddate = (TextView) convertView.findViewById(R.id.tv_ddate);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Declared final so the listeners below capture the order bound on this call. A recycled
		// row gets new listeners on its next bind, so a tap opens the order the row currently
		// shows.
		final Map<String, Object> data = dataList.get(pos);

		holder.tv_ddbh.setText(data.get("orderName").toString());
		holder.tv_dqr.setText(data.get("shipping_state").toString());
		holder.tv_ddate.setText(data.get("tradeDate").toString());
		holder.tv_count.setText(data.get("product_num").toString());
		holder.tv_money.setText(data.get("amount").toString());
		
		List<String> urls = (List<String>) data.get("product_img_urls");
		// A recycled row still holds the thumbnails of the order it showed before, so the strip is
		// emptied before this order's images are added.
		holder.ll_test_list.removeAllViews();
		if (urls != null) {
			// Caps the thumbnails at two: five urls show two, one url shows one, and an empty list
			// shows none.
			int max = 2;
			if (urls.size() < 2) {
				max = urls.size();
			}
			for (int i = 0; i < max; i++) {
				ImageView iv = new ImageView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						dp2px(context, 100), dp2px(context, 100));
				ImageLoader.getInstance().displayImage(urls.get(i), iv,
						ImageLoadOptions.getOptions(0));
				layoutParams.setMargins(25, 0, 0, 0);
				iv.setLayoutParams(layoutParams);
				holder.ll_test_list.addView(iv);
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(context,
								FlashBuyOrderDetailActivity.class);
						intent.putExtra("orderNo", data.get("orderName")
								.toString());
						context.startActivity(intent);
					}
				});
			}
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context,
						FlashBuyOrderDetailActivity.class);
				intent.putExtra("orderNo", data.get("orderName").toString());
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	/**
	 * Multiplies the dp value by the screen density and truncates to int. At density 1.5, 100 dp
	 * gives 150 px, and 15 dp gives 22.5, which is cut to 22.
	 */
	public static int dp2px(Context context, float dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpVal, context.getResources().getDisplayMetrics());
	}

}

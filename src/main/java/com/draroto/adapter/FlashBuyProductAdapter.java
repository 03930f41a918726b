/*
 * Lists flash-buy products with a quantity picker on each row and keeps a running total of the
 * chosen items. The constructor seeds countMap with a zero count for every row position. getView
 * binds a row's image, name, standard and stock, hands the CountView its limits, price and saved
 * count, and listens for changes. Each change is written back into countMap, and notifySunChange
 * recomputes the total from all rows and writes it into the view given through setSunView. Callers
 * read getCountMap, getSum and getIsSelected to learn what was picked.
 */
package com.draroto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draroto.activity.R;
import com.draroto.activity.flashbuy.CountView;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlashBuyProductAdapter extends BaseAdapter {
	private Context context;
	private boolean isSelected;
	private double sum;

	private List<Map<String, Object>> data;

	// 保存每条数量的数据
	private Map<Integer, Integer> countMap; // countView count

	/**
	 * Must be set through setSunView before any count changes, because every change writes the
	 * total into it.
	 */
	private TextView sunView;

	public Map<Integer, Integer> getCountMap() {
		return countMap;
	}

	public List<Map<String, Object>> getDataList() {
		return data;
	}

	/**
	 * Returns this so the call can be chained onto the constructor.
	 */
	public FlashBuyProductAdapter setSunView(TextView sunView) {
		this.sunView = sunView;
		return this;
	}

	public boolean getIsSelected() {
		return isSelected;
	}

	public double getSum() {
		return sum;
	}

	public FlashBuyProductAdapter(Context context, List<Map<String, Object>> data) {
		this.context = context;
		this.data = data;
		// With null data, countMap stays null and getCount reports zero, so no row is ever built.
		if(this.data != null){
			countMap = new HashMap<Integer, Integer>();
			for (int i = 0; i < this.data.size(); i++) {
				countMap.put(i, 0);
			}
		}
	}

	@Override
	public int getCount() {
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int pos) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.ac_flashbuy_product_item, null);
			holder.tv_name = (TextView) convertView
					.findViewById(R.id.flashbuy_tv_product_name);
			holder.tv_standard = (TextView) convertView
					.findViewById(R.id.flashbuy_tv_product_standard);
			holder.tv_qty = (TextView) convertView
					.findViewById(R.id.flashbuy_tv_product_qty);
			holder.countView = (CountView) convertView
					.findViewById(R.id.flashbuy_countview);

			holder.iv = (ImageView) convertView
					.findViewById(R.id.flashbuy_product_icon);
			holder.ll_qty = (LinearLayout) convertView
					.findViewById(R.id.flashbuy_ll_product_qty);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Map<String, Object> itemData = data.get(position);

		ImageLoader.getInstance().displayImage(
				itemData.get("image_url").toString(), holder.iv,
				ImageLoadOptions.getOptions(0));

		holder.tv_name.setText(itemData.get("productName").toString());

		Object standard = itemData.get("product_standard");
		if (standard == null || "".equals(standard.toString())) {
			holder.tv_standard.setVisibility(View.GONE);
		} else {
			holder.tv_standard.setVisibility(View.VISIBLE);
			holder.tv_standard.setText(itemData.get("product_standard")
					.toString());
		}

		// Shows the stock line only when three or fewer remain: a qty of 2 shows "2", and a qty of
		// 10 hides the line.
		int qty = Integer.parseInt(itemData.get("qty").toString());
		if (qty > 3) {
			holder.ll_qty.setVisibility(View.GONE);
		} else {
			holder.ll_qty.setVisibility(View.VISIBLE);
			holder.tv_qty.setText(qty + "");
		}

		holder.countView.setMax(Integer.parseInt(itemData.get("qty").toString()));
		holder.countView.setRestrictedQty(itemData.get("restricted_qty"));
		holder.countView.setPrice(Utils.initNumber2(itemData.get("lst_price")
				.toString()));
		// Restores the count saved for this position, so a row scrolled away and back keeps what
		// the user picked.
		holder.countView.setCount(countMap.get(position));
		holder.countView.setMarketPrice(itemData.get("market_price").toString());

		// The listener is replaced on each bind, so a recycled CountView reports into the position
		// it now shows, not the one it showed before.
		holder.countView.setOnCountChangeListener(new CountView.OnCountChangeListener() {

			@Override
			public void onCountChange(int count) {
				countMap.put(position, count);
				notifySunChange();
			}
		});
		return convertView;
	}

	/**
	 * Recomputes the total over every row instead of adjusting it by the change, so it stays right
	 * whichever row changed. Take one row at price 12.5 with count 2 and another at 3.0 with count
	 * 0: sum becomes 25.0, and isSelected is true because one count is nonzero.
	 */
	private void notifySunChange() {
		sum = 0;
		boolean selected = false;
		for (int h = 0; h < data.size(); h++) {
			double price = Double.parseDouble(data.get(h).get("lst_price")
					.toString());
			sum += countMap.get(h) * price;
			if (countMap.get(h) != 0) {
				selected = true;
			}
		}
		isSelected = selected;

		String temp_sum = "" + sum;

		temp_sum = Utils.initNumber2(temp_sum);
		sunView.setText("¥" + temp_sum + "元");
	}

	static class ViewHolder {
		TextView tv_name;
		TextView tv_qty;
		TextView tv_standard;
		CountView countView;
		ImageView iv;
		LinearLayout ll_qty;
	}
	
	/**
	 * Drops every reference the adapter holds. Afterwards getCount returns zero, so the adapter is
	 * not meant to be bound or used again.
	 */
	public void clear (){
		context = null;
		sunView = null;
		countMap = null;
		data = null;
		System.gc();
	}

}

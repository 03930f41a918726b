/*
 * Binds parcel maps to recycled rows, keeping a ViewHolder in the row tag. Each bind sets the two
 * text fields and rebuilds the goods container by inflating one small layout for each goods name.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draroto.activity.R;

import java.util.List;
import java.util.Map;

/**
 * Parcels of an order on the tracking screen (data.track.Packages of getOrderTrack). Each row
 * shows the waybill number (No), the carrier (Type) and one line per goods name (Goods, a list of
 * strings, may be absent).
 */
public class WuliuListAdapter extends BaseAdapter {
	Activity context;
	List<Map<String, Object>> apk_list;
	LayoutInflater inflater;

	public WuliuListAdapter(Activity context, List<Map<String, Object>> apk_list) {
		this.context = context;
		this.apk_list = apk_list;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return apk_list.size();
	}

	@Override
	public Object getItem(int position) {
		return apk_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> entity = apk_list.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.wuliu_items, null);
			holder.tv_orders = (TextView) convertView.findViewById(R.id.tv_orders);
			holder.tv_types = (TextView) convertView.findViewById(R.id.tv_types);
			holder.line_tain = (LinearLayout) convertView.findViewById(R.id.line_tain);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A missing No or Type shows as empty text rather than the text "null".
		holder.tv_orders.setText(entity.get("No") == null ? "" : entity.get("No").toString());
		holder.tv_types.setText(entity.get("Type") == null ? "" : entity.get("Type").toString());

		// 复用的行先清掉上一个包裹的商品
		holder.line_tain.removeAllViews();
		// The cast assumes Goods holds strings. When it is null, the container stays empty after
		// the clearing above.
		List<String> goods = (List<String>) entity.get("Goods");
		if (goods != null) {
			for (int i = 0; i < goods.size(); i++) {
				// A new child is inflated for every goods name on every bind. For example, a
				// parcel with 3 names gets 3 child views, added in list order.
				View vv = inflater.inflate(R.layout.wuliu_itemlx2, null);
				TextView tv_wlname = (TextView) vv.findViewById(R.id.tv_wlname);
				tv_wlname.setText(goods.get(i));
				holder.line_tain.addView(vv);
			}
		}
		return convertView;
	}

	/**
	 * Holds the two text views and the goods container, found once per inflated row.
	 */
	class ViewHolder {
		TextView tv_orders;
		TextView tv_types;
		LinearLayout line_tain;
	}
}

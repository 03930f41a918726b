/*
 * Shows recharge offers as a single-choice list. maps records which position is selected, starting
 * with position 0. Clicking a row marks it alone as selected and redraws, and getMaps lets the
 * caller read the choice. Each row's text combines the paid and credited amounts with their
 * difference from getNum.
 */
package com.draroto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draroto.activity.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RechargeAdapter extends BaseAdapter {
	private Context context;
	List<Map<String, Object>> apk_list;
	LayoutInflater inflater;
	Map<String, Object> entity;
	protected OnCustomListener listener;
	/**
	 * Selection flag per position. getView unboxes maps.get(position), so every displayed position
	 * needs an entry.
	 */
	Map<Integer, Boolean> maps;

	public RechargeAdapter(Context context,
			List<Map<String, Object>> apk_list) {
		this.context = context;
		this.apk_list = apk_list;
		inflater = LayoutInflater.from(context);
		maps = new HashMap<Integer, Boolean>();
		for (int i = 0; i < apk_list.size(); i++) {
			if (i == 0) {
				maps.put(i, true);
			} else {
				maps.put(i, false);
			}
		}
	}

	public void onDateChange(List<Map<String, Object>> apk_list) {
		this.apk_list = apk_list;
		// Only positions at or past the current map size are added, which keeps earlier
		// selections. For example, with 3 entries and a new list of 5, positions 3 and 4 are added
		// as false. Position 0 becomes true only when the map was empty.
		for (int i = maps.size(); i < apk_list.size(); i++) {
			maps.put(i, i == 0);
		}
		notifyDataSetChanged();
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		entity = apk_list.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.recharge_item, null);
			holder.tv_recharge = (TextView) convertView
					.findViewById(R.id.tv_recharge);
			holder.radiob4 = (RadioButton) convertView
					.findViewById(R.id.radiob4);
			holder.iv_vip = (ImageView) convertView.findViewById(R.id.iv_vip);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (maps.get(position)) {
			holder.radiob4.setBackgroundResource(R.drawable.recharge);
		} else {
			holder.radiob4.setBackgroundResource(R.drawable.noselect);
		}
		holder.tv_recharge.setText("充值"
				+ entity.get("rechargeMoney").toString()
				+ "得"
				+ entity.get("totalRechargeMoney").toString()
				+ "元"
				+ "\n立省"
				+ getNum(entity.get("rechargeMoney").toString(),
						entity.get("totalRechargeMoney").toString()) + "元");
		try {
			// A missing value leaves the badge visibility as the recycled row had it. A value that
			// is not an Integer throws on the cast and is swallowed the same way.
			if (entity.get("isSendVip") != null) {
				if ((Integer) entity.get("isSendVip") == 1) {
					holder.iv_vip.setVisibility(View.VISIBLE);
				} else {
					holder.iv_vip.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
		}
		convertView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Rewrites the flag for every position so that exactly this one is true.
				for (int i = 0; i < apk_list.size(); i++) {
					if (i == position) {
						maps.put(i, true);
					} else {
						maps.put(i, false);
					}
				}
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	class ViewHolder {
		TextView tv_recharge;
		RadioButton radiob4;
		ImageView iv_vip;
	}

	/**
	 * Returns money2 minus money1 as text; for example, "100" and "120" give "20". If either is
	 * not a plain integer, such as "100.5", the parse throws and "0" is returned.
	 */
	public String getNum(String money1, String money2) {
		String str = "0";
		try {
			int intstr1 = Integer.parseInt(money1);
			int intstr2 = Integer.parseInt(money2);
			str = intstr2 - intstr1 + "";
		} catch (Exception e) {
		}
		return str;
	}

	public Map<Integer, Boolean> getMaps() {
		return maps;
	}
}

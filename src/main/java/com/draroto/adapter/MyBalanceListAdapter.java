/*
 * Lists balance records in a ListView, where each row shows a map's amount, formatted by
 * Utils.initNumber2, together with its balance_datetime and balance_type. getView reuses recycled
 * rows through a ViewHolder kept in the row's tag, so findViewById runs only when a row is first
 * inflated.
 */
package com.draroto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draroto.activity.R;
import com.draroto.utils.Utils;

import java.util.List;
import java.util.Map;

public class MyBalanceListAdapter extends BaseAdapter {
	
	/**
	 * Held by reference; getCount reads its size on each call, so the list must be non-null.
	 */
	private List<Map<String, Object>> balanceBeans;
	
	LayoutInflater inflater;
	
	private Context context;
	public MyBalanceListAdapter(Context context,List<Map<String, Object>> balanceBeans){
		this.context=context;
		this.notifyDataSetChanged();
		
		this.balanceBeans=balanceBeans;
		inflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return balanceBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return balanceBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id follows the row's place in the list, not the record.
		return position;   
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		final Map<String, Object> bean=balanceBeans.get(position);
		
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.my_balance_listview_item, null);
			holder.tv_amount = (TextView) convertView.findViewById(R.id.tv_amount);
			holder.tv_balance_datetime = (TextView) convertView.findViewById(R.id.tv_balance_datetime);
			holder.tv_balance_type = (TextView) convertView.findViewById(R.id.tv_balance_type);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// All three keys must be present in every map; a missing one throws on toString.
		holder.tv_amount.setText(Utils.initNumber2(bean.get("amount").toString()));
		holder.tv_balance_datetime.setText(bean.get("balance_datetime").toString());
		holder.tv_balance_type.setText(bean.get("balance_type").toString());
		
		return convertView;
	}
	
	/**
	 * Caches the three TextViews of one inflated row so they are looked up only once.
	 */
	class ViewHolder {
		TextView tv_amount,tv_balance_datetime,tv_balance_type;
	}

}

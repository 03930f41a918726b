/*
 * Lists point-history entries, one row per map, showing time, points and type in a recycled row
 * layout. onDateChange swaps the list and redraws.
 */
package com.draroto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draroto.activity.R;

import java.util.List;
import java.util.Map;

public class PointsDetailAdapter extends BaseAdapter{

	private Context context;
	/**
	 * Each entry needs non-null "points" and "points_type" values, since both branches call
	 * toString on them. "points_datetime" may be missing.
	 */
	private List<Map<String, Object>> pointsDetailBeans;
	LayoutInflater inflater;
	
	public PointsDetailAdapter(Context context, List<Map<String, Object>> pointsDetailBeans) {
		this.context = context;
		this.pointsDetailBeans = pointsDetailBeans;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public int getCount() {
		return pointsDetailBeans.size();
	}
	
	/**
	 * Replaces the list reference with the given one and notifies the list view to rebuild its
	 * rows.
	 */
	public void onDateChange(List<Map<String, Object>> apk_list) {
		this.pointsDetailBeans = apk_list;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return pointsDetailBeans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertview, ViewGroup parent) {
		ViewHolder viewHolder = null;
		Map<String, Object> entity = pointsDetailBeans.get(position);
		// A new row is inflated only when no recycled view is offered. Otherwise the holder stored
		// in its tag is reused.
		if (convertview == null) {
			viewHolder = new ViewHolder();
			convertview = LayoutInflater.from(context).inflate(
					R.layout.activity_points_detail_item, null);
			viewHolder.tv_time = (TextView) convertview
					.findViewById(R.id.tv_time);
			viewHolder.tv_points_count = (TextView) convertview
					.findViewById(R.id.tv_points_count);
			viewHolder.tv_points_type = (TextView) convertview
					.findViewById(R.id.tv_points_type);
			convertview.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertview.getTag();
		}
		// Entries without a timestamp show the placeholder text in the time field instead of
		// failing on toString.
		if(entity.get("points_datetime") != null){
			viewHolder.tv_time.setText(entity.get("points_datetime").toString());
			viewHolder.tv_points_count.setText(entity.get("points").toString());
			viewHolder.tv_points_type.setText(entity.get("points_type").toString());
		}else{
			viewHolder.tv_time.setText("无");
			viewHolder.tv_points_count.setText(entity.get("points").toString());
			viewHolder.tv_points_type.setText(entity.get("points_type").toString());
		}
		
		return convertview;
	}

	/**
	 * Caches the three text views found at inflation time.
	 */
	class ViewHolder {
		TextView tv_time, tv_points_count, tv_points_type;
	}

}

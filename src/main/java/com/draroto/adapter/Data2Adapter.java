/*
 * Binds order line items (image, name, spec, price and quantity) to list rows, reusing views
 * through a ViewHolder. onDateChange swaps in a new list and asks the list to redraw. The
 * constructor prepares a loading dialog, and executeRequest hands Volley requests to
 * RequestManager with this adapter as the second argument.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.draroto.activity.R;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class Data2Adapter extends BaseAdapter {
	
	List<Map<String, Object>> apk_list;
	LayoutInflater inflater ;
	Activity context;
	Dialog      progressDialog;

	public Data2Adapter(Activity context,List<Map<String, Object>> apk_list) {
		this.apk_list = apk_list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		
		if (progressDialog == null) {
			// The field is always null at this point in the constructor, so one dialog is created
			// per adapter.
			progressDialog = Utils.createLoadingDialog(context, "数据加载中……");
	    }
	}
	
	/**
	 * Replaces the reference rather than copying the list, then notifyDataSetChanged makes the
	 * ListView call getCount and getView again on the new list.
	 */
	public void onDateChange(List<Map<String, Object>> apk_list){
		this.apk_list = apk_list;
		this.notifyDataSetChanged();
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
	public View getView(int position, View convertView, ViewGroup parent) {
		
		final Map<String, Object> entity = apk_list.get(position);
		
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.order_list_item2, null);
			
			holder.iv2_sp1 = (ImageView) convertView.findViewById(R.id.iv2_sp1);
			holder.tv_titles = (TextView) convertView.findViewById(R.id.tv_titles);
			holder.tv_bz = (TextView) convertView.findViewById(R.id.tv_bz);
			holder.tv_mons = (TextView) convertView.findViewById(R.id.tv_mons);
			holder.tv_num = (TextView) convertView.findViewById(R.id.tv_num);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (entity.get("image") != null) {
			ImageLoader.getInstance().displayImage(entity.get("image").toString(), holder.iv2_sp1, ImageLoadOptions.getOptions(0));
		}
		// name, standard2 and special_price are required, since toString on a missing value throws
		// NullPointerException.
		holder.tv_titles.setText(entity.get("name").toString());
		holder.tv_bz.setText(entity.get("standard2").toString());
		
		
		String tv_mons_text = Utils.initNumber2(entity.get("special_price").toString());
		
		// Every bound row writes its full map as JSON to the log under the tag "tag".
		Log.i("tag", Utils.map2json(entity));
		
		
		holder.tv_mons.setText(tv_mons_text);
		
		// containsKey rather than a null check: a row whose qty_ordered key holds null throws
		// below instead of falling back to qty. Either way the count gets an x prefix, e.g. 3
		// becomes "x3".
		boolean qty_order =entity.containsKey("qty_ordered");
		
		if (qty_order) {
			holder.tv_num.setText("x"+entity.get("qty_ordered").toString());
		} else {
			holder.tv_num.setText("x"+entity.get("qty").toString());
		}
		
		return convertView;
	}


	class ViewHolder {
		public ImageView iv2_sp1;
		public TextView tv_titles;
		public TextView tv_bz;
		public TextView tv_mons;
		public TextView tv_num;
	}


	protected void executeRequest(Request<?> request){
		RequestManager.addRequest(request, this);
	}


}

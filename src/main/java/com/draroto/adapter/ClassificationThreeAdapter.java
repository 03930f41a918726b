/*
 * Feeds the grid of child items under the "热卖产品" row of ClassificationTwoAdapter. Each cell shows
 * the child's "text" and loads its "appimage" through Universal Image Loader. Views are recycled
 * through a ViewHolder kept in the view's tag.
 */
package com.draroto.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draroto.activity.R;
import com.draroto.activity.classification.ClassificationActivity;
import com.draroto.utils.ImageLoadOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class ClassificationThreeAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Used as given; a null list fails in getCount.
	 */
	List<Map<String,Object>> listmaList;
	private ViewHolder holder;

	public ClassificationThreeAdapter(ClassificationActivity classificationActivity,
			List<Map<String, Object>> listmaList) {
		this.context = classificationActivity;
		this.listmaList = listmaList;
		inflater = LayoutInflater.from(this.context);
	}


	public int getCount() {
		return listmaList.size();
	}

	
	public Object getItem(int position) {
		return listmaList.get(position);
	}

	
	public long getItemId(int position) {
		return position;
	}

	
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			holder = new ViewHolder(); 
			convertView = inflater.inflate(R.layout.ac_ca_three, null);
			holder.iv_fresh_img = (ImageView) convertView
					.findViewById(R.id.iv_fresh_img);
			holder.tv_fresh_text = (TextView) convertView
					.findViewById(R.id.tv_fresh_text);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A missing "text" throws inside the try and is ignored, so a recycled cell keeps its
		// earlier text.
		try {
			String text = listmaList.get(position).get("text").toString();
			holder.tv_fresh_text.setText(text);
		} catch (Exception e) {
		}
		try {
			String url = listmaList.get(position).get("appimage").toString();
			// Empty or missing image URLs are skipped, so a recycled cell keeps its earlier image.
			if (!TextUtils.isEmpty(url)) {
				ImageLoader.getInstance().displayImage(url, holder.iv_fresh_img,
						ImageLoadOptions.getOptions(0));
			}
		} catch (Exception e) {
		}
		
		return convertView;
	}
	
	class ViewHolder {
		public ImageView iv_fresh_img;
		public TextView tv_fresh_text;
	}

}

/*
 * Feeds a grid of fixed product categories, each cell showing an icon and a title. getView
 * recycles cells through a holder kept in the view tag and takes both the icon and the title from
 * the two arrays by position.
 */
package com.draroto.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.draroto.activity.R;

import java.util.List;
import java.util.Map;

public class GridTypeAdapter extends BaseAdapter{
	
	List<Map<String, Object>> apk_list ;
	LayoutInflater inflater ;
	
	public GridTypeAdapter(Context context ,List<Map<String, Object>> apk_list) {
		super() ;
		this.apk_list = apk_list ;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Holds the cell icons, matched by index to strs. It needs at least as many entries as strs,
	 * because getCount follows strs.length and getView reads ids at the same position.
	 */
	private int[] ids=new int[]{
			R.drawable.type_footer_icon_4,R.drawable.type_footer_icon_5
			,R.drawable.type_footer_icon_6,R.drawable.type_footer_icon_7
			,R.drawable.type_footer_icon_8,R.drawable.type_footer_icon_1
	};
	
	// 与 ExclusiveActivity 的 cids/strs 同序: 点第 position 格打开 cids[position]
	String strs[] = {"新鲜水果", "精选海鲜", "肉类家禽", "鸡蛋牛奶", "田园蔬菜", "速食零食" };

	@Override
	public int getCount() {
		return strs.length ;
	}
	
	public void notifyData(List<Map<String, Object>> apk_list ){
		
	}
	
	@Override
	public Object getItem(int position) {
		// Returns the category title, and getItemId returns the position itself, so the position
		// alone identifies the category.
		return strs[position];
	}

	@Override
	public long getItemId(int position) {
		return position ;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderGt holder ;
		if( convertView == null ){
			holder = new ViewHolderGt();
			convertView = inflater.inflate(R.layout.it_search , null) ;
			holder.tv_icon = (ImageView) convertView.findViewById(R.id.tv_icon);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				
			convertView.setTag(holder);
		}else{
			holder = (ViewHolderGt) convertView.getTag();
		}
		
		holder.tv_icon.setImageResource(ids[position]);
		holder.tv_title.setText(strs[position] );
		return convertView;
	}
	
	/**
	 * Caches the icon and title views of a cell so a recycled cell skips the lookups.
	 */
	class ViewHolderGt{
		ImageView tv_icon ;
		TextView tv_title ;
	}

}

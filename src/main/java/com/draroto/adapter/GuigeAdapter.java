/*
 * Shows product specification choices in a grid, with one cell highlighted as the current pick.
 * Each cell shows the map's "standard2" value. setSeclection records which position is
 * highlighted. notifyData swaps in a new list and refreshes the grid.
 */
package com.draroto.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draroto.activity.R;

import java.util.List;
import java.util.Map;

public class GuigeAdapter extends BaseAdapter{
	
	List<Map<String, Object>> apk_list ;
	LayoutInflater inflater ;
	
	public GuigeAdapter(Context context ,List<Map<String, Object>> apk_list) {
		super() ;
		this.apk_list = apk_list ;
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Starts at 0, so the first cell is highlighted until another selection is made.
	 */
	private int clickTemp = 0 ;
	/**
	 * Only stores the position. The highlight moves on the next getView pass, for example after
	 * notifyDataSetChanged or notifyData.
	 */
	public void setSeclection(int position) { 
		clickTemp = position; 
	}
	
	@Override
	public int getCount() {
		return apk_list.size() ;
	}
	
	public void notifyData(List<Map<String, Object>> apk_list ){
		this.apk_list = apk_list ;
		this.notifyDataSetChanged() ;
	}
	
	@Override
	public Object getItem(int position) {
		return apk_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position ;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> entity = apk_list.get(position) ;
		ViewHolderGuige holder ;
		if( convertView == null ){
			holder = new ViewHolderGuige();
			convertView = inflater.inflate(R.layout.guige_grid_item, null);
			holder.guige_standard1 = (TextView) convertView.findViewById(R.id.guige_standard1);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolderGuige) convertView.getTag();
		}
			
		if( entity.get("standard2") != null )
			holder.guige_standard1.setText(entity.get("standard2").toString()) ;
		
		// Both branches set a background, so a recycled cell never keeps the highlight of the
		// position it showed before.
		if (clickTemp == position) {
			holder.guige_standard1.setBackgroundResource( R.drawable.chose3 );
		}else{
			holder.guige_standard1.setBackgroundResource(R.drawable.nochose);
		}
		
		return convertView;
	}
	
	/**
	 * Caches the single text view of a cell so a recycled cell skips the lookup.
	 */
	class ViewHolderGuige{
		TextView guige_standard1 ;
	}

}

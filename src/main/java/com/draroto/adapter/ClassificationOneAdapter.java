/*
 * Feeds the first-level category list: each row shows a category's "text" and loads its "appimage"
 * through Universal Image Loader. The row at selectedPosition is drawn selected, with a white
 * background and its right divider hidden; every other row gets a tinted background and a visible
 * divider. setSelectedPosition only stores the index, so the caller must refresh the list for the
 * change to show.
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
import com.draroto.activity.classification.ClassificationActivity;
import com.draroto.utils.ImageLoadOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class ClassificationOneAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater; 
	// ---数据源，一维
	private List<Map<String, Object>> list;
	private ViewHorld holder;

	/**
	 * -1 matches no position, so no row is highlighted until a position is set.
	 */
	private int selectedPosition = -1;

	/**
	 * 设置选中的position,对其进行更改背景，或者图标的改变
	 */
	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public ClassificationOneAdapter(ClassificationActivity classificationActivity,
			List<Map<String, Object>> listcategory) {
		this.context = classificationActivity;
		inflater = LayoutInflater.from(this.context);
		// ---数据源
		this.list = listcategory;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is made on every call, but when a row is recycled it is replaced by the one
		// stored in the view's tag.
		holder = new ViewHorld(); 
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ac_ca_one, null);
			holder.iv_cation_img = (ImageView)convertView.findViewById(R.id.iv_cation_img);
			holder.tv_cation_text = (TextView)convertView.findViewById(R.id.tv_cation_text);
			holder.ll_action_one = (LinearLayout)convertView.findViewById(R.id.ll_action_one);
			holder.v_rightline = convertView.findViewById(R.id.v_ac_ca_one_item_rightline);
			convertView.setTag(holder);
		} else {
			holder = (ViewHorld) convertView.getTag();
		}
		//---取text对应的值，再赋值
		if (list.get(position).get("text")!=null) {
			holder.tv_cation_text.setText(list.get(position).get("text").toString());
		}
		//---取appimage对应的值，再赋值
		if (list.get(position).get("appimage")!=null) {
			ImageLoader.getInstance().displayImage(list.get(position).get("appimage").toString(), holder.iv_cation_img,ImageLoadOptions.getOptions(0));
			
		}
		// Both branches set all four states, so a recycled row never carries an old highlight.
		if (selectedPosition == position ) { 		// 如果是当前选中的行，则变成白色背景
			holder.tv_cation_text.setSelected(true);
			holder.tv_cation_text.setPressed(true);
			holder.ll_action_one.setBackgroundResource(R.color.white);
			holder.v_rightline.setVisibility(View.INVISIBLE);
		} else {
			holder.tv_cation_text.setSelected(false);
			holder.tv_cation_text.setPressed(false);
			holder.ll_action_one.setBackgroundColor(0xfff7faf3);
			holder.v_rightline.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	class ViewHorld {
		public ImageView iv_cation_img;
		public TextView tv_cation_text;
		public LinearLayout ll_action_one;
		public View v_rightline;
	}

}

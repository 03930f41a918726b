/*
 * Fills a popup grid or list with eight category cells, each an icon and a label. Without a data
 * list it uses the fixed drawable and label arrays. With one, it takes the label and image URL
 * from the map at the same position, but the row count still comes from the label array.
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
import com.draroto.utils.ImageLoadOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class PopAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * ids must stay at least as long as strs, since getCount uses strs.length and getView indexes
     * both arrays with the same position.
     */
    private int[] ids = { R.drawable.a_category,R.drawable.e_category,R.drawable.b_category,R.drawable.nai,R.drawable.f_category,
	    R.drawable.ling,R.drawable.you,R.drawable.li };
    String[] strs = new String[] { "新鲜水果", "精选海鲜", "肉类家禽", "鸡蛋牛奶", "田园蔬菜", "速食零食", "粮油杂货",
	    "礼盒卡券" };
    private List<Map<String, Object>> listData;

    public PopAdapter(Context context, List<String> paramList) {
	this.mLayoutInflater = LayoutInflater.from(context);
	this.mContext = context;
    }

    public PopAdapter(Context context, List<String> paramList,
	    List<Map<String, Object>> list) {
	this.mLayoutInflater = LayoutInflater.from(context);
	this.mContext = context;
	this.listData = list;
    }

    /**
     * Always the length of strs, whether or not listData is set.
     */
    public int getCount() {
	return strs.length;
    }

    /**
     * Returns the built-in label even when listData supplies the displayed text.
     */
    public Object getItem(int position) {
	return strs[position];
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
	ViewHoldPop mViewHoldPop;
	if (convertView == null) {
	    mViewHoldPop = new ViewHoldPop();
	    convertView = mLayoutInflater.inflate(R.layout.item_pop_layout,
		    null);
	    mViewHoldPop.tv_item_content = (TextView) convertView
		    .findViewById(R.id.tv_item_content);
	    mViewHoldPop.iv_item_img = (ImageView) convertView
		    .findViewById(R.id.iv_item_img);
	    convertView.setTag(mViewHoldPop);
	} else {
	    mViewHoldPop = (ViewHoldPop) convertView.getTag();
	}
	if (listData != null) {
	    // A missing key or a position beyond the end of listData throws here and is ignored, so
	    // the recycled cell keeps whatever it showed before.
	    try {
		Map<String, Object> map = listData.get(position);
		mViewHoldPop.tv_item_content.setText(map.get("text").toString());
		ImageLoader.getInstance().displayImage(
			map.get("appimage").toString(), mViewHoldPop.iv_item_img,
			ImageLoadOptions.getOptions(0));
	    } catch (Exception e) {
	    }
	} else {
	    mViewHoldPop.iv_item_img.setImageResource(ids[position]);
	    mViewHoldPop.tv_item_content.setText(strs[position]);
	}
	return convertView;
    }

    class ViewHoldPop {
	ImageView iv_item_img;
	TextView tv_item_content;
    }
}

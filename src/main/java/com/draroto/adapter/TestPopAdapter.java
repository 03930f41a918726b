/*
 * Supplies a fixed set of five labels, one per popup row. Each row keeps its holder in the view
 * tag and shows only the label text.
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

/**
 * Rows of the order-list title popup. Row i is the filter code i of TestListView, so the order
 * of strs must stay the same as there.
 */
public class TestPopAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    private Context mContext;
    /**
     * The count and the items both come from this array, so adding or removing a label changes the
     * number of rows. getItem(i) returns strs[i].
     */
    String[] strs = new String[] { "全部订单", "待付款", "待收货", "待评价", "闪电送" };

    public TestPopAdapter(Context context, List<String> paramList) {
	this.mLayoutInflater = LayoutInflater.from(context);
	this.mContext = context;
    }

    public int getCount() {
	// This is always the array length, whatever list the constructor received.
	return strs.length;
    }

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
	    convertView = mLayoutInflater.inflate(R.layout.test_pop_layout,
		    null);
	    mViewHoldPop.tv_item_content = (TextView) convertView
		    .findViewById(R.id.tv_item_content);
	    convertView.setTag(mViewHoldPop);
	} else {
	    mViewHoldPop = (ViewHoldPop) convertView.getTag();
	}
	// Only the text changes on each bind, and the inflated row is reused.
	mViewHoldPop.tv_item_content.setText(strs[position]);
	return convertView;
    }

    class ViewHoldPop {
	TextView tv_item_content;
    }
}

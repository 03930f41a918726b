/*
 * Binds address maps to recycled rows, keeping a ViewHolder in the row tag. The address line joins
 * region, district, township and street with no separator.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.draroto.activity.R;

import java.util.List;
import java.util.Map;

/**
 * Address rows of the address picker (ShoppingAddressListActivity): name, phone and the full
 * address. The tap is handled by the activity's OnItemClickListener.
 */
public class ShoppingAddressListAdapter extends BaseAdapter {
	Activity context;
	List<Map<String, Object>> apk_list;
	LayoutInflater inflater;

	public ShoppingAddressListAdapter(Activity context,
			List<Map<String, Object>> apk_list) {
		this.context = context;
		this.apk_list = apk_list;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return this.apk_list.size();
	}

	public Object getItem(int position) {
		return this.apk_list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each map needs username, telephone and street. Region, district and township may be
		// absent.
		Map<String, Object> entity = this.apk_list.get(position);
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.address_list_item,
					null);
			holder.address_ll_item_tv_name = (TextView) convertView
					.findViewById(R.id.address_ll_item_tv_name);
			holder.address_ll_item_tv_phone = (TextView) convertView
					.findViewById(R.id.address_ll_item_tv_phone);
			holder.address_ll_item_tv_address = (TextView) convertView
					.findViewById(R.id.address_ll_item_tv_address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.address_ll_item_tv_name.setText(entity.get("username")
				.toString());
		holder.address_ll_item_tv_phone.setText(entity.get("telephone")
				.toString());
		// An optional part stays empty when it is null or a single space. For example, region "A",
		// district " ", township null and street "B" give "AB".
		String region = "";  String district = ""; String township="";
		if (entity.get("region") != null
				&& !entity.get("region").toString().equals(" ")) {
			region = entity.get("region").toString();
		}
		if (entity.get("district") != null
				&& !entity.get("district").toString().equals(" ")) {
			district = entity.get("district").toString();
		}
		if (entity.get("township") != null
				&& !entity.get("township").toString().equals(" ")) {
			township = entity.get("township").toString();
		}
		// The parts are joined without spaces, so the text reads exactly as the server stores each
		// part.
		holder.address_ll_item_tv_address.setText(region + district+ township
				+ entity.get("street").toString());
		return convertView;
	}

	/**
	 * Child views are found once, when the row is inflated.
	 */
	class ViewHolder {
		TextView  address_ll_item_tv_name;
		TextView  address_ll_item_tv_phone;
		TextView  address_ll_item_tv_address;
	}
}

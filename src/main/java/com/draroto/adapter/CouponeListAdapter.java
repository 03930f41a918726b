/*
 * Shows one coupon per row with its name, remark, validity range, a status label, the amount and a
 * colored ticket image, reusing views through a ViewHolder. The used and expired flags choose
 * between a gray look for coupons that can no longer be applied and an orange look for ones that
 * can. "remark", "name", "amount", "used" and "expired" must all be present, since each is read
 * with toString or unboxed without a null check.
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
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;

import java.util.List;
import java.util.Map;

//优惠券
public class CouponeListAdapter extends BaseAdapter {
	private Context context;
	LayoutInflater inflater;
	private List<Map<String, Object>> coupon;
	private boolean isClose;

	public CouponeListAdapter(Context context,List<Map<String, Object>> coupon) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.coupon = coupon;
	}
	
	@Override
	public int getCount() {
		return coupon.size();
	}
	@Override
	public Object getItem(int position) {
		return coupon.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder ;
		
		if (convertView==null){
			viewHolder=new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.coupone_listview_item, null);
			
			viewHolder.tv_money=(TextView)convertView.findViewById(R.id.tv_money);
			viewHolder.tv_coupon_recharge = (TextView)convertView.findViewById(R.id.tv_coupon_recharge);
			viewHolder.tv_coupon_recharge1 = (TextView)convertView.findViewById(R.id.tv_coupon_recharge1);
			viewHolder.tv_coupon_time = (TextView)convertView.findViewById(R.id.tv_coupon_time);
			viewHolder.tv_copones_user=(TextView)convertView.findViewById(R.id.tv_copones_user);
			viewHolder.iv_coupone=(ImageView)convertView.findViewById(R.id.iv_coupone);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder)convertView.getTag();
		}
		
		viewHolder.tv_coupon_recharge1.setText(coupon.get(position).get("remark").toString());
		
		// String.valueOf turns a null into the text "null", which is why the range is shown only
		// when both dates are non-null; otherwise a placeholder dash pair is shown.
		String start=String.valueOf(coupon.get(position).get("start_date"));
		String end=String.valueOf(coupon.get(position).get("end_date"));
		if (coupon.get(position).get("start_date")!=null&&coupon.get(position).get("end_date")!=null) {
			viewHolder.tv_coupon_time.setText(start+"-"+end);
		} else {
			viewHolder.tv_coupon_time.setText("-至-");
		}
		
		
		// Unboxing a missing or null flag throws NullPointerException, so each map must carry both
		// booleans.
		boolean used =(Boolean) coupon.get(position).get("used");
		 boolean expired =(Boolean) coupon.get(position).get("expired");
		viewHolder.tv_coupon_recharge.setText(coupon.get(position).get("name").toString());
		if (used||expired) {
			viewHolder.tv_coupon_recharge.setTextColor(context.getResources().getColor(R.color.gray));
			// When both flags are true the used label wins, because the expired label is chosen
			// only when used is false.
			if (!used) {
				viewHolder.tv_copones_user.setText("已过期");
			} else {
				viewHolder.tv_copones_user.setText("已使用");
			}
		
			viewHolder.tv_money.setText("￥"+Utils.initNumber(coupon.get(position).get("amount").toString()));
			viewHolder.iv_coupone.setImageResource(R.drawable.huise);
		} else {
			viewHolder.tv_coupon_recharge.setTextColor(context.getResources().getColor(R.color.orange));
			viewHolder.tv_copones_user.setText("未使用");
			// In the unused branch the amount is written only when FreshConstants.isNum accepts
			// it, while the used or expired branch formats it without that check.
			if (FreshConstants.isNum(coupon.get(position).get("amount").toString())) {
				viewHolder.tv_money.setText("￥"+Utils.initNumber(coupon.get(position).get("amount").toString()));
			}
			viewHolder.iv_coupone.setImageResource(R.drawable.juse);
		}
		return convertView;
		}


	class ViewHolder {
		TextView tv_coupon_time;//时间
		TextView tv_coupon_recharge,tv_coupon_recharge1;//说明
		TextView tv_money;//钱币
		TextView tv_copones_user ;
		ImageView iv_coupone;
	}


	
}

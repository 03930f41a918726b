/*
 * Lists a customer's coupons for a checkout quote and lets the user apply one. Each row shows
 * amount, name, remark and validity dates; used or expired coupons are drawn grey and have no
 * click action. Tapping an active coupon posts its code together with the quote id taken from the
 * hosting activity's launch intent. On success the server's data and the coupon name go back to
 * the caller through setResult, and the activity finishes.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarCouponeListAdapter extends BaseAdapter {
	
	LayoutInflater inflater;
	private Activity context;
	private boolean isClose;
	/**
	 * Parsed coupon maps. amount, name, remark and code_cache must be non-null, and used and
	 * expired must hold Boolean values because they are unboxed directly.
	 */
	private List<Map<String, Object>> coupon;
	public CarCouponeListAdapter(Activity context,
			List<Map<String, Object>> coupon) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		this.coupon = coupon;
	}

	public int getCount() {
		return this.coupon.size();
	}

	public Object getItem(int position) {
		return this.coupon.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	class ViewHolder {
		TextView tv_money;
		TextView tv_coupon_recharge;
		TextView tv_coupon_recharge1;
		TextView tv_coupon_time;
		TextView tv_copones_user;
		ImageView iv_coupone;
	}

	@SuppressWarnings({ "static-access", "unchecked" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(this.context).inflate(R.layout.coupone_listview_itemnew, null);
			viewHolder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			viewHolder.tv_coupon_recharge = (TextView) convertView.findViewById(R.id.tv_coupon_recharge);
			viewHolder.tv_coupon_recharge1 = (TextView) convertView.findViewById(R.id.tv_coupon_recharge1);
			viewHolder.tv_coupon_time = (TextView) convertView.findViewById(R.id.tv_coupon_time);
			viewHolder.tv_copones_user = (TextView) convertView.findViewById(R.id.tv_copones_user);
			viewHolder.iv_coupone=(ImageView) convertView.findViewById(R.id.iv_coupone);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Both branches below overwrite this text with the same number plus a currency prefix.
		viewHolder.tv_money.setText(Utils.initNumber(coupon.get(position).get("amount").toString()));
		viewHolder.tv_coupon_recharge.setText(coupon.get(position).get("name").toString());
		viewHolder.tv_coupon_recharge1.setText(coupon.get(position).get("remark").toString());
		String start=String.valueOf(coupon.get(position).get("start_date"));
		String end=String.valueOf(coupon.get(position).get("end_date"));
		// If either date is missing, a placeholder range is shown instead of the strings built
		// above, which would read null.
		if(coupon.get(position).get("start_date")==null||coupon.get(position).get("end_date")==null){		
			viewHolder.tv_coupon_time.setText("-至-");
		}
		else{
			viewHolder.tv_coupon_time.setText(start+"-"+end);
		}
		boolean used = (Boolean)(coupon.get(position).get("used"));
		boolean expired = (Boolean)(coupon.get(position).get("expired"));
		// Used wins in the label: a coupon that is both used and expired shows the used text.
		if (used || expired) {
			viewHolder.tv_coupon_recharge.setTextColor(context.getResources().getColor(R.color.gray));
			if(!used){
				viewHolder.tv_copones_user.setText("已过期");
			}
			else{
				viewHolder.tv_copones_user.setText("已使用");
			}
			viewHolder.tv_money.setText("￥"+Utils.initNumber(coupon.get(position).get("amount").toString()));
			viewHolder.tv_money.setTextColor(context.getResources().getColor(R.color.grey));
			viewHolder.iv_coupone.setImageResource(R.drawable.huise);
			// Clearing the listener matters for recycled rows, which may still hold the click
			// handler of an active coupon drawn earlier.
			viewHolder.tv_copones_user.setOnClickListener(null);
			} else {
			viewHolder.tv_coupon_recharge.setTextColor(context.getResources().getColor(R.color.orange));			
			viewHolder.tv_copones_user.setText("点击使用");
			viewHolder.tv_money.setText("￥"+Utils.initNumber(coupon.get(position).get("amount").toString()));
			viewHolder.iv_coupone.setImageResource(R.drawable.juse);
			// Captured per row so the listener sends the code of the coupon drawn in this row.
			final  String  couponcode = coupon.get(position).get("code_cache").toString();
			final int pos=position;
			viewHolder.tv_copones_user.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences sp = FreshConstants.getUserShared(context);
					String userid =  sp.getString("userid", "");
					String token = sp.getString("token", "");
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerid", userid);
					params.put("token", token);
					// The quote id comes from the extras the hosting activity was started with, so
					// that activity must be launched with a quoteid extra.
					params.put("quoteid", context.getIntent().getExtras().getString("quoteid"));
					params.put("couponcode",couponcode);
					System.out.println("https://api.shop.example/mobile/v1/index/uri/checkout.cart.useCouponDiscount?customerid="+userid+"&quoteid="+context.getIntent().getExtras().getString("quoteid"));
					executeRequest(new StringRequest("https://api.shop.example/mobile/v1/index/uri/checkout.cart.useCouponDiscount",
							params,new Response.Listener<String>() {
								public void onResponse(String response) {
									Log.e("点击使用优惠券******", response);
									// On result 1 the data map and coupon name are returned under
									// result code 277 and the coupon screen closes. Other results
									// only show a toast. The error listener is null, so a network
									// failure shows nothing.
									if (Utils.parseJsonStr(response).get("result").toString().equals("1")) {
										Toast.makeText(context, "使用优惠券成功！",
												Toast.LENGTH_LONG).show();
										Map<String, Object> map_data = (Map<String, Object>) Utils
												.parseJsonStr(response).get("data");	
										Intent intent = new Intent();	
										intent.putExtra("data", (Serializable) map_data);
										intent.putExtra("name", coupon.get(pos).get("name").toString());
										context.setResult(277, intent);
										context.finish();

									} else {
										Toast.makeText(context, "使用失败,请稍后重试..",Toast.LENGTH_LONG).show();
									}
								}
							}, null));
				}
			});
		}
		return convertView;
	}
	/**
	 * Queues the request through RequestManager, passing this adapter along with it.
	 */
	protected void executeRequest(Request request) {
		RequestManager.addRequest(request, this); 
	}
}

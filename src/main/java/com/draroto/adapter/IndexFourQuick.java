/*
 * Builds the home screen's four quick-entry buttons and routes their taps. getView inflates the
 * layout, stores the activity and registers this object as the listener of all four buttons, so it
 * must run before any tap. onClick uses the stored activity to start the screen that matches the
 * tapped button.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.draroto.activity.R;
import com.draroto.activity.home.PhoneShareActivity;
import com.draroto.activity.home.ShakeActivity;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.activity.selfcenter.RechargeActivity;
import com.draroto.activity.selfcenter.TestListView;
import com.draroto.utils.FreshConstants;

public class IndexFourQuick implements View.OnClickListener{
	private Activity activity ;
	public View getView(Activity activity){
		this.activity = activity ;
		View view = LayoutInflater.from(activity).inflate(R.layout.index_list_item2, null);
		((LinearLayout)view.findViewById(R.id.ll_shake)).setOnClickListener(this);
		((LinearLayout)view.findViewById(R.id.ll_mobilePhone)).setOnClickListener(this);
		((LinearLayout)view.findViewById(R.id.ll_myCollection)).setOnClickListener(this);
		((LinearLayout)view.findViewById(R.id.ll_recharge)).setOnClickListener(this);
		return view ;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent ;
		switch ( v.getId() ) {
			case R.id.ll_recharge:
				// Recharge needs a signed-in user. Without one, the login screen opens instead.
				if (!FreshConstants.hasLogined(activity)) {
					intent = new Intent(activity,LoginActivity.class);
					activity.startActivity(intent);
				} else {
					intent = new Intent(activity,RechargeActivity.class);
					activity.startActivity(intent);
				}
				break;
			case R.id.ll_mobilePhone:
				intent = new Intent(activity,PhoneShareActivity.class);
				// The phone-only page receives a fixed id and the title "手机专享" as extras.
				intent.putExtra("id", "334");
				intent.putExtra("name", "手机专享");
				activity.startActivity(intent);
				break;

			case R.id.ll_shake:
				intent = new Intent(activity,ShakeActivity.class);
				activity.startActivity(intent);
				
				break;
			case R.id.ll_myCollection:
				// Uses the same login check as recharge. Only a signed-in user reaches the order
				// list, which receives an order type and title as extras.
				if (!FreshConstants.hasLogined(activity)) {
					intent = new Intent(activity,LoginActivity.class);
					activity.startActivity(intent);
				} else {
					intent = new Intent( activity , TestListView.class );
					intent.putExtra("orderid", 2);
					intent.putExtra("name", "待收货");
					activity.startActivity(intent);
				}
				break;
		}
	}
}

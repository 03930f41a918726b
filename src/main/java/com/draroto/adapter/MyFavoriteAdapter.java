/*
 * Shows the user's favorite products in a list and lets each one be removed. getView fills a
 * recycled row from a string map and wires the row's cancel area to operateDialog, whose confirm
 * button calls deleteWishListProduct for that position. A successful delete triggers initData,
 * which fetches the whole wish list again and swaps it in through onDateChange. Both requests read
 * userid and token from the "user" SharedPreferences and share one loading dialog, which is shown
 * before sending and dismissed in every callback.
 */
package com.draroto.adapter;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.dalmevo.widget.dialog.CustomDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFavoriteAdapter extends BaseAdapter {
	private Context context;
	String userid, token;
	/**
	 * Rows read by getView. Each row needs non-null "image", "national_flag", "name", "price",
	 * "standard2" and "special_price" values, since toString is called on all of them, and
	 * deletion also reads "wishid".
	 */
	List<Map<String, String>> apk_list;
	LayoutInflater inflater;
	/**
	 * Holds the row map of the most recent getView call only. The click handlers use the captured
	 * position instead, so they do not depend on it.
	 */
	Map<String, String> entity;
	protected OnCustomListener listener;
	List<Map<String, String>> listMaps;
	/**
	 * Single loading dialog reused by both requests.
	 */
	Dialog progressDialog;

	public MyFavoriteAdapter(Context context,
			List<Map<String, String>> apk_list, String userid, String token) {
		this.context = context;
		this.userid = userid;
		this.token = token;
		this.apk_list = apk_list;
		inflater = LayoutInflater.from(context);
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(context, "数据加载中……");
		}
	}

	/**
	 * Swaps in the given list reference and asks the list view to redraw every visible row.
	 */
	public void onDateChange(List<Map<String, String>> apk_list) {
		this.apk_list = apk_list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return apk_list.size();
	}

	@Override
	public Object getItem(int position) {
		return apk_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		entity = apk_list.get(position);
		final int pos = position;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.ac_my_favorite_list_item,
					null);
			holder.root = (ViewGroup) convertView.findViewById(R.id.root);
			holder.img_icon = (ImageView) convertView
					.findViewById(R.id.img_icon);
			holder.tv_guoqi = (ImageView) convertView
					.findViewById(R.id.tv_guoqi);
			holder.tv_guige = (TextView) convertView
					.findViewById(R.id.tv_guige);
			holder.tv_title = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.tv_price = (TextView) convertView
					.findViewById(R.id.tv_price);
			holder.tv_price_orignal = (TextView) convertView
					.findViewById(R.id.tv_price_orignal);
			holder.tv_buy = (TextView) convertView.findViewById(R.id.tv_buy);
			holder.tv_buy = (TextView) convertView.findViewById(R.id.tv_buy);
			holder.line_cancellation = (LinearLayout) convertView
					.findViewById(R.id.line_cancellation);
			// The holder is stored as the tag, so later calls with a recycled view skip the
			// findViewById lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The listener is attached again on every getView call, so a recycled row always cancels
		// the item it currently shows.
		holder.line_cancellation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				operateDialog(context, pos, "温馨提示", "确认取消收藏这件商品吗？", "确定",
						"取消");
			}
		});
		// 显示图标
		ImageLoader.getInstance().displayImage(entity.get("image").toString(),
				holder.img_icon, ImageLoadOptions.getOptions(0));
		// 显示国旗
		ImageLoader.getInstance().displayImage(
				entity.get("national_flag").toString(), holder.tv_guoqi,
				ImageLoadOptions.getOptions(R.drawable.guoqi));
		// 显示页面文字信息
		holder.tv_title.setText(entity.get("name").toString());
		holder.tv_price.setText(Utils.initNumber2(entity.get("price")
				.toString()));
		holder.tv_guige.setText(entity.get("standard2").toString());
		holder.tv_price.setText("￥"
				+ Utils.initNumber2(entity.get("special_price").toString()));
		// Original price, struck through across its whole length including the currency sign,
		// shown next to the special price.
		String price = "￥"
				+ Utils.initNumber2(entity.get("price").toString());
		SpannableString msp = new SpannableString(price);
		msp.setSpan(new StrikethroughSpan(), 0, price.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		holder.tv_price_orignal.setText(msp);
		holder.tv_buy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			}
		});

		holder.root.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});
		return convertView;
	}

	/**
	 * Confirming dismisses the dialog and then deletes the row at pos. The negative button only
	 * closes the dialog.
	 */
	public void operateDialog(Context context, final int pos, String title,
			String message, String positiveButtonText,
			String negativeButtonText) {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveButtonText,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						deleteWishListProduct(pos);
					}

				});
		builder.setNegativeButton(negativeButtonText,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.createB2().show();
	}

	/** 取消收藏 **/
	private void deleteWishListProduct(int position) {
		// Credentials are read fresh from the "user" preferences, replacing the values passed to
		// the constructor. Missing keys become empty strings.
		SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		userid = shared.getString("userid", "");
		token = shared.getString("token", "");
		progressDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("customerid", userid);
		// Identifies the favorite to remove by the wishid of the row at this position in apk_list,
		// as that list stands when the dialog is confirmed.
		params.put("wishid", apk_list.get(position).get("wishid"));
		StringRequest deletecateListRequest = new StringRequest(
				"https://shop.example/mobile/v1/index/uri/customer.account.deleteWishListProduct",
				params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						// Only a result field equal to "1" counts as success; any other value
						// shows the failure toast.
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							// Rather than removing the row locally, the whole wish list is
							// requested again.
							onDateChange(initData());
							Toast.makeText(context, "收藏已取消", Toast.LENGTH_LONG)
									.show();
						} else {
							Toast.makeText(context, "取消收藏失败，请稍候再试",
									Toast.LENGTH_LONG).show();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						Toast.makeText(context, "errorcode", Toast.LENGTH_LONG)
								.show();
						progressDialog.dismiss();
					}
				});
		executeRequest(deletecateListRequest);

	};

	class ViewHolder {
		ViewGroup root;

		LinearLayout line_cancellation;

		ImageView img_icon, tv_guoqi;
		TextView tv_isInCar;
		TextView tv_title, tv_price, tv_price_orignal, tv_guige, tv_buy;
	}

	/**
	 * Requests the wish list with empty topsize and sortType values and returns the list created
	 * below. The fetched products reach the adapter through onDateChange in the success callback
	 * once the response arrives.
	 */
	private List<Map<String, String>> initData() {
		SharedPreferences shared = context.getSharedPreferences("user", Context.MODE_PRIVATE);
		userid = shared.getString("userid", "");
		token = shared.getString("token", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		params.put("customerid", userid);
		params.put("topsize", "");
		params.put("sortType", "");
		progressDialog.show();
		listMaps = new ArrayList<Map<String, String>>();
		StringRequest wishListRequest = new StringRequest(
				"https://shop.example/mobile/v1/index/uri/customer.account.getWishList",
				params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						Log.e("arg0输出……………………", arg0);
						if (Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							// Expects the response to nest the rows at
							// data.product_list.product_info as a list of string maps.
							Map<String, Object> data = (Map<String, Object>) Utils
									.parseJsonStr(arg0).get("data");
							Map<String, List<Map<String, String>>> map = (Map<String, List<Map<String, String>>>) data
									.get("product_list");
							listMaps = map.get("product_info");
							// the list is loaded asynchronously, so refresh once it arrives
							onDateChange(listMaps);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						progressDialog.dismiss();
						Toast.makeText(context, "获取失败", Toast.LENGTH_LONG)
								.show();
					}
				});
		executeRequest(wishListRequest);
		return listMaps;
	}

	private void executeRequest(StringRequest dataGetterRequest) {
		// Queues the request through RequestManager, passing this adapter along with it.
		RequestManager.addRequest(dataGetterRequest, this);
	}
}

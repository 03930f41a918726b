/*
 * Shows a customer's saved addresses in a list and turns taps on each row into server calls.
 * Editing first fetches a district list, then opens AddAddress with that row's fields. Deleting
 * asks for confirmation and removes the row locally on success. Choosing a default posts the
 * change and then reloads the whole list through notisData. Requests go through executeRequest,
 * and every list change goes through onDateChange, which swaps apk_list and redraws. The
 * progressDialog field is shared, so each action that shows it replaces the previous reference,
 * and the matching callback dismisses it.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.activity.selfcenter.AddAddress;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.AlertDialog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddressListAdapter extends BaseAdapter {
	Activity context;
	/**
	 * Rows are parsed JSON maps. getView calls toString on username, telephone, street and
	 * is_default_billing, and the click handlers do the same on customer_address_id, so those keys
	 * must be present and non-null.
	 */
	List<Map<String, Object>> apk_list;
	LayoutInflater inflater;
	/**
	 * One dialog reference is reused by every request that shows progress; a new dialog is created
	 * right before each show.
	 */
	Dialog progressDialog ;

	public AddressListAdapter(Activity context,
			List<Map<String, Object>> apk_list) {
		this.context = context;
		this.apk_list = apk_list;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces the backing list and asks the list view to redraw every row. After a local delete
	 * it is called with the same list instance.
	 */
	public void onDateChange(List<Map<String, Object>> apk_list) {
		this.apk_list = apk_list;
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return this.apk_list.size();
	}

	public Object getItem(int position) {
		return this.apk_list.get(position);
	}

	/**
	 * The row index doubles as the id, so ids shift when a row is removed.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public View getView(final int position, View convertView, ViewGroup parent) {
		Map<String, Object> entity = this.apk_list.get(position);
		ViewHolder holder;

		// Child views are inflated and looked up only for a new row. Recycled rows reuse the
		// holder stored in the tag, so texts, listeners and images below must be set on every
		// call.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = this.inflater.inflate(R.layout.shopping_address_list_item,
					null);
			holder.ll_biaoji = (LinearLayout) convertView
					.findViewById(R.id.ll_biaoji);
			holder.ll_delete = (LinearLayout) convertView
					.findViewById(R.id.ll_delet);
			holder.address_ll_item_tv_name = (TextView) convertView
					.findViewById(R.id.address_ll_item_tv_name);
			holder.address_ll_item_tv_phone = (TextView) convertView
					.findViewById(R.id.address_ll_item_tv_phone);
			holder.address_ll_item_tv_address = (TextView) convertView
					.findViewById(R.id.address_ll_item_tv_address);
			holder.address_list_item_ck= (LinearLayout) convertView
					.findViewById(R.id.address_list_item_ck);
			holder.address_list_item_img=(ImageView) convertView
					.findViewById(R.id.address_list_item_img);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final int pos=position;
		holder.address_ll_item_tv_name.setText(entity.get("username")
				.toString());
		holder.address_ll_item_tv_phone.setText(entity.get("telephone")
				.toString());
		// Each optional part is kept only when present and not a single space. Parts are joined
		// with no separator: region A, district null, township C and street D give ACD.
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
		holder.address_ll_item_tv_address.setText(region + district+ township
				+ entity.get("street").toString());

			// Editing needs the district list before the form opens, so the form is launched from
			// the response callback rather than from the click itself.
			holder.ll_biaoji.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					progressDialog = Utils.initProgressDialog(context);
					progressDialog.show();
					Map<String, String> params = new HashMap<String, String>();
					// The region parameter is fixed, so the same district list is fetched
					// whichever row was tapped.
					params.put("region", "上海");
					String ad_url = "https://api.shop.example/mobile/v1/index/uri/cache/catalog.index.getDistrictForIos";	
					executeRequest(new StringRequest(ad_url, params, new Response.Listener<String>() {
						@SuppressWarnings({ "unchecked", "rawtypes" })
						@Override
						public void onResponse(String response) {
							progressDialog.dismiss();
							Log.e("arg0个人信息是多少……………………", response);
							// Result 1 means success. The district list sits under
							// data.district_list and is passed to AddAddress as a Serializable
							// extra, together with the row's current fields.
							if (Utils.parseJsonStr(response).get("result").toString().equals("1")) {
								List<Map<String, Object>> listmap = (List<Map<String, Object>>) ((Map) Utils.parseJsonStr(response).get("data")).get("district_list");				
								Intent i = new Intent(context,AddAddress.class);
								i.putExtra("list", (Serializable) listmap);
								i.putExtra("title", "编辑地址");
								i.putExtra("btn", "确认修改地址");
								i.putExtra("name", apk_list.get(pos).get("username").toString());
								i.putExtra("phone", apk_list.get(pos).get("telephone").toString());
								i.putExtra("address", apk_list.get(pos).get("street").toString());
								i.putExtra("addressid", apk_list.get(pos).get("customer_address_id").toString());
								// These three values are cast rather than converted with toString,
								// so a missing region, district or township arrives as a null
								// extra instead of throwing.
								i.putExtra("region", (String) apk_list.get(pos).get("region"));
								i.putExtra("district", (String) apk_list.get(pos).get("district"));
								i.putExtra("township", (String) apk_list.get(pos).get("township"));
								// The hosting activity receives the outcome in onActivityResult
								// under request code 271.
								context.startActivityForResult(i, 271);
							}
							else if(Utils.parseJsonStr(response).get("result").toString().equals("0")){
								Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(response).get("data");
								if(pointmap.containsKey("errmsg")){
									if(pointmap.get("errmsg").equals("invalid customer token.")){
										FreshConstants.operateDialog(context, context.getResources().getString(
												R.string.token_unused));
									}
								}
							}
						}
					},new Response.ErrorListener() {						
						@Override
						public void onErrorResponse(VolleyError error) {		
							progressDialog.dismiss();
						}
					}));
				}
			});
			// Deletion goes through a confirmation dialog; nothing is sent until the user
			// confirms.
			holder.ll_delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					operateDialog(position, "温馨提示", "确认删除该地址？");
				}
			});
			// Setting the default does not change the row locally. A successful reply triggers
			// notisData, which refetches the list so every row's is_default_billing flag is
			// refreshed.
			holder.address_list_item_ck.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					progressDialog = Utils.initProgressDialog(context);
					progressDialog.show();
					SharedPreferences sp = FreshConstants.getUserShared(context);
					String userid =  sp.getString("userid", "");
					String token = sp.getString("token", "");
					Map<String, String> params = new HashMap<String, String>();
					params.put("customerid",userid);
					params.put("token",token);
					params.put("addressid", apk_list.get(pos).get("customer_address_id").toString());					
					String ad_url = "https://api.shop.example/mobile/v1/index/uri/customer.account.setDefaultAddress";
					Log.e("url是多少…………",ad_url);
					executeRequest(new StringRequest(ad_url, params, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							progressDialog.dismiss();
							Log.e("listmap的……", response);
							if (Utils.parseJsonStr(response).get("result").toString().equals("1"))
							{						
								// notisData creates and shows its own progress dialog, which is
								// why this one is dismissed first.
								notisData();
							} else {
								Toast.makeText(context, "设置默认地址失败", Toast.LENGTH_LONG).show();
							}
						}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Toast.makeText(context, "设置默认地址失败", Toast.LENGTH_LONG).show();
								progressDialog.dismiss();
							}
						}));
					}
			});
			// Only the string 1 marks the default address; any other value shows the unselected
			// image.
			if(entity.get("is_default_billing").toString().equals("1")){
			    holder.address_list_item_img.setBackgroundResource(R.drawable.invioice_yes);
			} else {
				holder.address_list_item_img.setBackgroundResource(R.drawable.invioice_no);
			}
		
		return convertView;
	}

	/**
	 * Builds a confirmation dialog. User id and token are read when the dialog opens, not when the
	 * user confirms, and pos indexes apk_list as it stands when the reply arrives.
	 */
	public void operateDialog(final int pos, String title, String message) {
		SharedPreferences sp = FreshConstants.getUserShared(context);
		final String userid =  sp.getString("userid", "");
		final String token=sp.getString("token", "");
		new AlertDialog(context).builder()
				.setTitle(title).setMsg(message)
				.setNegativeButton("", null)
				.setPositiveButton("", new View.OnClickListener() {
					public void onClick(View v) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("customerid", userid);
						params.put("token", token);
						params.put("addressid", apk_list.get(pos).get("customer_address_id")
								.toString());
						executeRequest(new StringRequest("https://api.shop.example/mobile/v1/index/uri/customer.account.deleteAddressInfo",params,new Response.Listener<String>() {
									public void onResponse(String response) {
										Log.e("arg0个人信息是多少……………………", response);
										if (Utils.parseJsonStr(response).get("result").toString().equals("1"))
										{
											Toast.makeText(context, "删除成功", Toast.LENGTH_LONG).show();
											// Removes the entry by index from the shared list and
											// redraws without refetching, so rows after pos move
											// up by one.
											apk_list.remove(pos);
											onDateChange(apk_list);
										} else {
											Toast.makeText(context, "删除失败", Toast.LENGTH_LONG).show();
										}
									}
								}, new Response.ErrorListener() {
									@Override
									public void onErrorResponse(
											VolleyError error) {
										Toast.makeText(context, "删除失败", Toast.LENGTH_LONG).show();
									}
								}));

					}
				}).show();
	}
	/**
	 * Caches a row's child views so recycled rows skip repeated findViewById calls.
	 */
	class ViewHolder {
		LinearLayout ll_biaoji;
		LinearLayout ll_delete;
		TextView  address_ll_item_tv_name;
		TextView  address_ll_item_tv_phone;
		TextView  address_ll_item_tv_address;
		LinearLayout address_list_item_ck;
		ImageView address_list_item_img;
	}
	
//	点击切换地址刷新地址列表
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void notisData() {
		// Requests the full address list with default set to false. On result 1 the adapter's data
		// is replaced with data.address_list; other results leave the list unchanged but still
		// dismiss the dialog.
		progressDialog = Utils.initProgressDialog(context);
		progressDialog.show();
		SharedPreferences sp = FreshConstants.getUserShared(context);
		String userid =  sp.getString("userid", "");
		String token = sp.getString("token", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid",userid);
		params.put("token",token);
		params.put("default","false");				
		String ad_url = "https://api.shop.example/mobile/v1/index/uri/customer.account.getAddressList";
		Log.e("url是多少…………",ad_url);
		executeRequest(new StringRequest(ad_url, params, new Response.Listener<String>() {
			
			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.e("listmap的……", response);
				if (Utils.parseJsonStr(response).get("result").toString().equals("1"))
				{
					Toast.makeText(context, "设置默认地址成功", Toast.LENGTH_LONG).show();
					List<Map<String, Object>> listmap_comment = (List<Map<String, Object>>) ((Map) Utils
								.parseJsonStr(response).get("data")).get("address_list");
					 onDateChange(listmap_comment); 
				}	
			}
			}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(context, "获取失败", Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
			}
			}));
		}
	

	/**
	 * Queues the request through RequestManager, passing this adapter along with it.
	 */
	protected void executeRequest(Request request) {
        RequestManager.addRequest(request, this);
    }
}

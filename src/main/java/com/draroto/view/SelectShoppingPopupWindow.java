/*
 * Shows a gift-picker popup that lists free-gift products, lets the user tick up to a limit of
 * them, and submits the ticked ones to the cart service. The constructor inflates the layout,
 * sizes the list to at most three rows, and wires the commit button. The inner adapter owns a
 * position-to-checked map that both its row clicks and the commit handler read. On commit, the
 * checked positions are mapped back to entries of the caller's list and sent through AddToSp,
 * whose success path stores the new quote id and count, broadcasts the cart totals and closes the
 * popup. AddToShoppingCar chains a cart fetch before an add, and every request goes through
 * executeRequest.
 */
package com.draroto.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SelectShoppingPopupWindow extends PopupWindow{

	/**
	 * Raw gift-limit text from the caller; the adapter parses it into its limit each time a row is
	 * bound, and falls back to 1 when it is not an integer.
	 */
	String subs;
	private View menuview;

	private Animation myAnimation;

	private ListView lv_zp;

	TextView tv_allText,tv_commitOrder;

	Activity context;

	/**
	 * Shown after the slash in the selection counter; it is used only as text and never parsed.
	 */
	String totals;

	RelativeLayout popupsp;

	/**
	 * listmap is shared by reference with the adapter and the commit handler, so positions in the
	 * adapter's checked map index straight into it. Each entry needs non-null product_name,
	 * product_standard2, product_id and apllied_rule values for binding and submitting to succeed.
	 */
	@SuppressLint("ResourceAsColor")
	public SelectShoppingPopupWindow(Activity context, List<Map<String, Object>> listmap, OnClickListener itemsOnclick,String totals,String subs) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		menuview = inflater.inflate(R.layout.shoppingcar_zp, null);

		popupsp = (RelativeLayout)menuview.findViewById(R.id.popupsp);
		popupsp.setBackgroundColor(context.getResources().getColor(R.color.black_gray));
		lv_zp = (ListView) menuview.findViewById(R.id.lv_zp);
		tv_allText = (TextView)menuview.findViewById(R.id.tv_allText);
		tv_commitOrder = (TextView)menuview.findViewById(R.id.tv_commitOrder);

		this.totals = totals;
		this.subs = subs;
		// The counter starts at zero because the adapter begins with every row unchecked.
		tv_allText.setText("0/"+totals);
		final MyAdapter adapter = new MyAdapter(context, listmap,totals,subs);
		lv_zp.setAdapter(adapter);



		// Measures every row up front with unspecified specs, so the list height can be fixed
		// before the popup is shown.
		int totalheight = 0;
		int theheight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View itemview = adapter.getView(i, null, lv_zp);   
			itemview.measure(0,0);

			Log.e("item高度是多少*********", itemview.getMeasuredHeight()+"");
			totalheight += itemview.getMeasuredHeight();  
			// Overwritten on each pass, so it ends as three times the last row's height; with rows
			// of 120, 130, 140 and 140 px it becomes 420.
			theheight =  itemview.getMeasuredHeight()*3;    
		}	
		Log.e("高度是多少*********",totalheight+"");

		// 列表最多显示三项的高度
		LayoutParams params = lv_zp.getLayoutParams();
		// With three rows or fewer, the list is exactly as tall as its rows added together; with
		// more, it is capped at the three-row height and scrolls.
		if(adapter.getCount()<=3)
			params.height =totalheight;
		else
			params.height =theheight;
		params.width = Utils.getScreenWidth(context);
		lv_zp.setLayoutParams(params);

		tv_commitOrder.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				List<Map<String, Object>> listmap_select = new ArrayList<Map<String,Object>>();
				// The adapter's constructor gives the map one entry per position, so only
				// positions that a click set to true reach the selection.
				Map<Integer,Boolean> maps = adapter.getMap_state();
				Iterator<Entry<Integer, Boolean>> iter = maps.entrySet().iterator();

				while(iter.hasNext()){

					Entry<Integer, Boolean> entry = iter.next();
					boolean val = entry.getValue();
					int thepos = entry.getKey();
					if(val){

						// Keys are positions in listmap, so the selected maps are the caller's own
						// objects; HashMap iteration does not promise list order.
						listmap_select.add(listmap.get(thepos));
					}
				}

				Log.e("加入购物车内容****", JSON.toJSONString(listmap_select));
				// Called even when nothing is ticked, in which case productsdata goes out as an
				// empty JSON array.
				AddToSp(listmap_select);
			}
		});
		// 设置SelectShoppingPopupWindow的View
		this.setContentView(menuview);
		// 设置SelectShoppingPopupWindow弹出窗体的宽
		this.setWidth(LayoutParams.FILL_PARENT);
		// 设置SelectShoppingPopupWindow弹出窗体的高
		this.setHeight(LayoutParams.WRAP_CONTENT);
		// 设置SelectShoppingPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置SelectShoppingPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.PopupAnimation);
		// 实例化一个透明的ColorDrawable
		ColorDrawable dw = new ColorDrawable();
		// 设置SelectShoppingPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// menuview添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		menuview.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				// The outside test uses the top of the popupsp panel inside the content view: a
				// release above it counts as a tap outside.
				int height = menuview.findViewById(R.id.popupsp).getTop();
				popupsp.setBackgroundColor(context.getResources().getColor(R.color.white));
				int y=(int) event.getY();
				if(event.getAction()==MotionEvent.ACTION_UP){
					if(y<height){
						dismiss();
					}
				}				
				return true;
			}
		});
	}
	/**
	 * Caches a row's child views in the row's tag, so recycled rows skip findViewById.
	 */
	class ViewHolder
	{
		TextView tv_zpitem_title;
		TextView tv_zpitem_price;
		ImageView iv_it_shoppingcar;
		TextView tv_zpitem_des;
		CheckBox bespeak_card_check;
	}

	/**
	 * Binds gift rows and enforces the selection limit; map_state is the single record of which
	 * positions are chosen, and the checkboxes are only redrawn from it.
	 */
	public class MyAdapter extends BaseAdapter 
	{
		/**
		 * Recomputed from subs on every getView, so it is set before any row click can read it.
		 */
		int limits = 1;
		private List<Map<String, Object>> listmap;
		LayoutInflater inflater;
		/**
		 * Filled with false for every position in the constructor. The unboxing of map_state.get
		 * in getView and in the click handler needs an entry for every position, so any map passed
		 * to setMap_state must have one too.
		 */
		Map<Integer,Boolean> map_state = new HashMap<Integer,Boolean>();
		private Activity context;
		String totals,subs;
		public MyAdapter(Activity context,List<Map<String, Object>> listmap,String totals,String subs) 
		{
			this.context = context;
			this.listmap = listmap;
			this.totals = totals;
			this.subs = subs;
			inflater = LayoutInflater.from(context);
			for(int i=0;i<listmap.size();i++){

				map_state.put(i, false);
			}
		}


		@Override
		public int getCount() 
		{
			return listmap.size();
		}

		@Override
		public Object getItem(int arg0)
		{
			// Returns the position itself rather than the row's map; callers that need the data
			// read listmap.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) 
		{
			return arg0;
		}

		public Map<Integer, Boolean> getMap_state() {
			return map_state;
		}


		public void setMap_state(Map<Integer, Boolean> map_state) {
			this.map_state = map_state;
		}


		@Override
		public View getView(final int arg0, View arg1, ViewGroup arg2) 
		{
			ViewHolder holder;
			Map<String, Object> entity = listmap.get(arg0);

			// arg1 is a recycled row or null; only in the null case is a new row inflated and
			// tagged with a fresh holder.
			if (arg1 == null) 
			{
				holder = new ViewHolder();

				arg1 = inflater.inflate(R.layout.shoppingcar_head2, null);
				holder.iv_it_shoppingcar = (ImageView) arg1.findViewById(R.id.iv_it_shoppingcar);
				holder.tv_zpitem_title = (TextView) arg1.findViewById(R.id.tv_zpitem_title);
				holder.tv_zpitem_des = (TextView) arg1.findViewById(R.id.tv_zpitem_des);
				holder.tv_zpitem_price =(TextView) arg1.findViewById(R.id.tv_zpitem_price);
				holder.bespeak_card_check = (CheckBox) arg1.findViewById(R.id.bespeak_card_check);


				arg1.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) arg1.getTag();

			}
			// Without an image value, the ImageView keeps whatever a recycled row last showed.
			if(entity.get("image")!=null)
			{
				ImageLoader.getInstance().displayImage(entity.get("image").toString(), holder.iv_it_shoppingcar, ImageLoadOptions.getOptions(0));
			}
			holder.tv_zpitem_title.setText(entity.get("product_name").toString());
			holder.tv_zpitem_des.setText(entity.get("product_standard2").toString());

			// Detaching the listener before setChecked stops any listener left on a recycled
			// checkbox from firing during the rebind; selection is driven by the row click
			// instead.
			holder.bespeak_card_check.setOnCheckedChangeListener(null);
			if(map_state.get(arg0)){
				holder.bespeak_card_check.setChecked(true);
			}else{

				holder.bespeak_card_check.setChecked(false);
			}

			try {

				// A subs of "2" gives a limit of 2; null or non-numeric text falls to the catch
				// and gives 1.
				limits = Integer.parseInt(subs);
			} catch (Exception e) {
				limits = 1;
			}
			// Final copies let the click handler act on this row's position and holder after
			// getView returns.
			final int pos = arg0;
			final ViewHolder holder1 = holder;
			arg1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Deselect path: it clears the position, then recounts every true entry so the
					// counter shows the new total.
					if(map_state.get(pos)){

						map_state.put(pos, false);
						holder1.bespeak_card_check.setChecked(false);

						Iterator<Entry<Integer, Boolean>> iter = map_state.entrySet().iterator();
						int count = 0;
						while(iter.hasNext()){

							Entry<Integer, Boolean> entry = iter.next();
							boolean val = entry.getValue();
							if(val){
								
								count++;
							}
						}
						tv_allText.setText(count+"/"+totals);
						
					}else{

						Log.e("45count是多少*********", "45count是多少*********");
						Iterator<Entry<Integer, Boolean>> iter = map_state.entrySet().iterator();
						// Select path: the count starts at 1 to include the row being added before
						// it is stored. With a limit of 2 and two rows already chosen, the count
						// reaches 3, exceeds the limit, and the row stays unchecked.
						int count = 1;
						while(iter.hasNext()){

							Entry<Integer, Boolean> entry = iter.next();
							boolean val = entry.getValue();

							if(val){

								count++;
							}
						}

						Log.e("45count是多少*********", count+"");
						if(count>limits){

							Toast.makeText(context, "赠品最多选"+limits+"个", Toast.LENGTH_SHORT).show();
							holder1.bespeak_card_check.setChecked(false);
							map_state.put(pos, false);
							// On rejection the counter shows the limit, which equals the number
							// already chosen because earlier clicks could never pass it.
							tv_allText.setText(limits+"/"+totals);
						}else{
							holder1.bespeak_card_check.setOnCheckedChangeListener(null);
							map_state.put(pos, true);

							holder1.bespeak_card_check.setChecked(true);
							tv_allText.setText(count+"/"+totals);
						}
					}
				}
			});

			try {

				// The formatting is wrapped so that a missing or unparsable price leaves the row's
				// previous price text in place instead of failing the bind.
				holder.tv_zpitem_price.setText("￥"+Utils.initNumber2(entity.get("product_price").toString()));
			} catch (Exception e) {
			}

			return arg1;
		}

	}

	/**
	 * Sends the chosen gifts to the cart-add endpoint as free gifts and, on success, pushes the
	 * resulting cart figures to other screens by broadcast. The loading dialog is shown first and
	 * dismissed on every outcome.
	 */
	public void AddToSp(List<Map<String, Object>> listmap_local){

		final SharedPreferences share = FreshConstants.getUserShared(context);
		final Dialog progressDialog = Utils.createLoadingDialog(context, "正在同步……");
		progressDialog.show();
		// Empty strings are sent when no user id or token is stored.
		String userid = share.getString("userid", "");
		String token = share.getString("token", "");

		List<Map<String, Object>> listmap = new ArrayList<Map<String,Object>>();

		// Each gift goes in with quantity 1, an empty bundle id and freegift set to 1; product_id
		// and apllied_rule are read from the source map and must be present.
		for(int j=0;j<listmap_local.size();j++){

			Map<String, Object> mapss = new HashMap<String, Object>();

			mapss.put("product_id", listmap_local.get(j).get("product_id").toString());
			mapss.put("bundle_id", "");
			mapss.put("apllied_rule", listmap_local.get(j).get("apllied_rule").toString());
			mapss.put("freegift", "1");
			mapss.put("qty", "1");
			listmap.add(mapss);
		}
		Log.e("listmap的长度是多少12380",listmap.size()+"");
		String strjson = JSON.toJSONString(listmap);
		Log.e("strjson是多少（（（（（（））））））", strjson);
		// productsdata carries the item array as one JSON string inside a flat string-to-string
		// parameter map, alongside is_free_gift and store.
		Map<String, String> params = new HashMap<String,String>();
		params.put("customerid", userid);
		params.put("is_free_gift", "1");
		params.put("productsdata", strjson);
		params.put("store", "1");
		params.put("token", token);

		String ad_url = "https://www.shop.example/mobile/v1/index/uri/checkout.cart.cartProductAdd";

		StringRequest requests = new StringRequest(ad_url, params,
				new Response.Listener<String>() {

			@Override
			public void onResponse(String arg0) {
				Log.e("listmap的……", arg0);
				progressDialog.dismiss();
				// The response body is parsed again for each field access; only a result of 1
				// counts as success, and any other value takes the failure branch.
				if(Utils.parseJsonStr(arg0).get("result").toString().equals("1")){

					Map<String, Object> mapnew = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");

					String quoteidstr = mapnew.get("quoteid").toString();
					String str_tips =  mapnew.get("shipping_price").toString();
					String str_counts = mapnew.get("product_total").toString();
					String str_toprice = mapnew.get("base_grand_total").toString();
					String str_toprices = mapnew.get("base_subtotal").toString();
					SharedPreferences share = FreshConstants.getUserShared(context);
					// The returned quote id replaces the stored one, so later cart calls use the
					// cart the server just updated.
					share.edit().putString("quoteid", quoteidstr).commit();

					List<Map<String, Object>> listmap_serves = (List<Map<String, Object>>) mapnew.get("product_info");

					// Carries shipping, product count, both totals, the product list and the whole
					// data map; the Serializable casts throw if the parser returns collections
					// that are not Serializable.
					Intent intent = new Intent("updatelocal_shopping");
					intent.putExtra("ship", str_tips);
					intent.putExtra("count", str_counts);
					intent.putExtra("tprice", str_toprice);
					intent.putExtra("tprices", str_toprices);
					intent.putExtra("list", (Serializable) listmap_serves);
					intent.putExtra("mapgift", (Serializable) mapnew);
					// The count is written to preferences before either broadcast goes out, and
					// shoppingcarnum carries no extras.
					FreshConstants.getUserShared(context).edit().putString("count", str_counts+"").commit();
					context.sendBroadcast(intent);

					Intent intentnum = new Intent("shoppingcarnum");
					context.sendBroadcast(intentnum);
					Toast.makeText(context, "添加赠品成功", Toast.LENGTH_LONG).show();
					// The popup closes only on success, so after a failure the selection is still
					// there to retry.
					dismiss();
				}else {


					progressDialog.dismiss();
					Toast.makeText(context, "添加赠品失败", Toast.LENGTH_LONG).show();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				progressDialog.dismiss();

				Toast.makeText(context, "添加赠品失败", Toast.LENGTH_LONG).show();
			}
		});

		executeRequest(requests);

	}

	/**
	 * Two-step add: it first asks the server for the current cart with an empty quote id and
	 * stores the quote id it returns, then posts the given products to the add endpoint. The
	 * dialog stays up across both requests and is dismissed on each final outcome.
	 */
	public void AddToShoppingCar(List<Map<String, Object>> listmap_local){

		final SharedPreferences share = FreshConstants.getUserShared(context);
		final Dialog progressDialog = Utils.createLoadingDialog(context, "正在同步……");
		progressDialog.show();
		final String userid = share.getString("userid", "");
		final String token = share.getString("token", "");

		Map<String, String> params = new HashMap<String,String>();
		params.put("store", "1");
		params.put("quoteid", "");
		params.put("token", token);
		params.put("customerid", userid);


		String ad_url = "https://www.shop.example/mobile/v1/index/uri/checkout.cart.getNewCartProductList";

		Log.e("url是多少…………", ad_url);
		Log.e("userid是多少…………", userid);
		StringRequest requests = new StringRequest(ad_url, params, new Response.Listener<String>() 
		{
			@Override
			public void onResponse(String arg0) {
				Log.e("listmap的……", arg0);
				if(Utils.parseJsonStr(arg0).get("result").toString().equals("1"))
				{
					final Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
					
					// The quote id is saved before the second request is built.
					String str_quoteid = map.get("quoteid").toString();
					final SharedPreferences share = FreshConstants
		.getUserShared(context);
					share.edit().putString("quoteid", str_quoteid)
							.commit();
					final List<Map<String, Object>> list = (List) map
							.get("product_info");
					String str_tips =  map.get("shipping_price").toString();
					String str_counts = map.get("product_total").toString();
					String str_toprice = map.get("base_grand_total").toString();
					String str_toprices = map.get("base_subtotal").toString();
					List<Map<String, Object>> listmap = new ArrayList<Map<String,Object>>();

					// Unlike AddToSp, items here carry only product_id, an empty bundle id and
					// quantity 1, with no free-gift flag or rule.
					for(int j=0;j<listmap_local.size();j++){

						Map<String, Object> mapss = new HashMap<String, Object>();

						mapss.put("product_id", listmap_local.get(j).get("product_id").toString());
						mapss.put("bundle_id", "");
						mapss.put("qty", "1");
						listmap.add(mapss);
					}
					Log.e("listmap的长度是多少12380",listmap.size()+"");
					String strjson = JSON.toJSONString(listmap);
					Log.e("strjson是多少（（（（（（））））））", strjson);

					Map<String, String> params = new HashMap<String,String>();
					params.put("store", "1");
					params.put("quoteid", "");
					params.put("token", token);
					params.put("customerid", userid);
					params.put("productsdata", strjson);
					
					// The same values are also serialized with Utils.map2json and sent under
					// cartProductAdd, beside the flat parameters.
					Map<String, Object> map_obj = new HashMap<String, Object>();
					map_obj.put("customerid", userid);
					map_obj.put("store ", "1");
					map_obj.put("token ", token);
					map_obj.put("productsdata ", strjson);
					String str_mapobj = Utils.map2json(map_obj);
					params.put("cartProductAdd", str_mapobj);
					String ad_url = "https://www.shop.example/mobile/v1/index/uri/checkout.cart.cartProductAdd";
					StringRequest requests = new StringRequest(ad_url, params,
							new Response.Listener<String>() {

						@Override
						public void onResponse(String arg0) {
							Log.e("listmap的……", arg0);
							progressDialog.dismiss();
							if(Utils.parseJsonStr(arg0).get("result").toString().equals("1")){

								Map<String, Object> mapnew = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");

								String quoteidstr = mapnew.get("quoteid").toString();
								String str_tips =  mapnew.get("shipping_price").toString();
								String str_counts = mapnew.get("product_total").toString();
								String str_toprice = mapnew.get("base_grand_total").toString();
								String str_toprices = mapnew.get("base_subtotal").toString();
								SharedPreferences share = FreshConstants.getUserShared(context);
								share.edit().putString("quoteid", quoteidstr).commit();

								List<Map<String, Object>> listmap_serves = (List<Map<String, Object>>) mapnew.get("product_info");
							
								Intent intent = new Intent("updatelocal_shopping");
								intent.putExtra("ship", str_tips);
								intent.putExtra("count", str_counts);
								intent.putExtra("tprice", str_toprice);
								intent.putExtra("tprices", str_toprices);
								intent.putExtra("list", (Serializable) listmap_serves);
								intent.putExtra("mapgift", (Serializable) mapnew);
								FreshConstants.getUserShared(context).edit().putString("count", str_counts+"").commit();
								context.sendBroadcast(intent);

								Intent intentnum = new Intent("shoppingcarnum");
								context.sendBroadcast(intentnum);
								Toast.makeText(context, "添加赠品成功", Toast.LENGTH_LONG).show();
								dismiss();
							}else {


								progressDialog.dismiss();
								Toast.makeText(context, "添加赠品失败", Toast.LENGTH_LONG).show();
							}

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError arg0) {
							progressDialog.dismiss();

							Toast.makeText(context, "添加赠品失败", Toast.LENGTH_LONG).show();
						}
					});

					// Queued from inside the first response, so the add only ever follows a cart
					// fetch that returned result 1.
					executeRequest(requests);

					}else {
						// Any result other than 1 from the first request ends the chain without an
						// add.
						progressDialog.dismiss();
						Toast.makeText(context, "添加赠品失败", Toast.LENGTH_LONG).show();
					}
				}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {

				Toast.makeText(context, "添加赠品失败", Toast.LENGTH_LONG).show();
				progressDialog.dismiss();
			}
		});

		executeRequest(requests);
	}

	/**
	 * Every request in this popup passes through here and is registered with
	 * RequestManager.addRequest alongside this window.
	 */
	protected void executeRequest(Request request) {
		RequestManager.addRequest(request, this);
	}
}

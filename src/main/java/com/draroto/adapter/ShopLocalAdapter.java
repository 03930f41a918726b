/*
 * Shows the rows of the local SQLite table "fresh_shoppingcar" in a list and keeps the cart
 * summary views in step with them. Each row's plus and minus controls rewrite the row through
 * UpdateShopCar, and its delete control calls DeleteShopCar after a confirmation dialog; both
 * paths re-read the whole table and recompute the total price as the sum of count times price,
 * together with the item count. The totals set the shipping text (free at 150 or more, otherwise
 * 15), the total and checkout labels, a stored "count" preference and a "shoppingcarnum"
 * broadcast. initTopUnLoginActive then rebuilds the list header, adding a banner with the amount
 * still needed to reach 150, and sets the item click that opens product details. The adapter
 * writes directly to the views handed to its constructor.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.draroto.activity.MainActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.Utils;
import com.draroto.view.AlertDialog;
import com.draroto.view.db.DBManager;
import com.dalmevo.util.AndroidUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopLocalAdapter extends BaseAdapter {
	/**
	 * Backing rows for the list; maps built in this class hold the eight table columns as strings
	 * under keys equal to the column names, including the spelling "categotyid".
	 */
	List<Map<String,Object>> apk_list;
	LayoutInflater inflater;
	/**
	 * Summary labels owned by the screen; the total calculations in this class overwrite their
	 * text on every change.
	 */
	TextView tv_goods_total;
	Activity context;
	TextView tv_total;
	TextView tv_ship;
	/**
	 * Empty-cart view, made visible by DeleteShopCar only when the table has no rows left and
	 * hidden when rows remain.
	 */
	LinearLayout line_emptys;
	ListView listview;
	/**
	 * Container added to the list as a header; initTopUnLoginActive clears its children on each
	 * call and may put the free-shipping banner in it.
	 */
	LinearLayout localLinearLayouts;
	TextView tv_ac_shoppin_car_main_sumit;

	public ShopLocalAdapter(Activity context, List<Map<String, Object>> apk_list,
			LinearLayout line_emptys,TextView tv_ship,TextView tv_goods_total, TextView tv_total,LinearLayout localLinearLayouts,ListView listview,TextView tv_ac_shoppin_car_main_sumit) {

		this.context = context;
		this.line_emptys=line_emptys;
		this.tv_goods_total=tv_goods_total;
		this.tv_total=tv_total;
		this.tv_ship=tv_ship;
		this.apk_list = apk_list;
		this.listview=listview;
		this.tv_ac_shoppin_car_main_sumit=tv_ac_shoppin_car_main_sumit;
		this.localLinearLayouts=localLinearLayouts;
		this.inflater = LayoutInflater.from(context);

	}

	/**
	 * Swaps in the given list reference and redraws; DeleteShopCar passes the rows it has just
	 * read back from the table.
	 */
	public void onDateChange(List<Map<String, Object>> apk_list) {
		this.apk_list = apk_list;
		this.notifyDataSetChanged();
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
		// The position doubles as the id, so ids change whenever rows are removed.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> entity = apk_list.get(position);
		final ViewHolder holder;
		// Inflates and caches child lookups only for new row views; recycled views reuse the
		// holder stored in their tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.it_shoppingcar, null);
			holder.iv_it_shoppingcar=(ImageView)convertView
					.findViewById(R.id.iv_it_shoppingcar);
			holder.tv_it_shoppingcar_del=(ImageView)convertView
					.findViewById(R.id.tv_it_shoppingcar_del);
			holder.tv_it_shoppingcar_title=(TextView)convertView
					.findViewById(R.id.tv_it_shoppingcar_title);
			holder.tv_it_shoppingcar_increase=(TextView)convertView
					.findViewById(R.id.tv_it_shoppingcar_increase);
			holder.tv_it_shoppingcar_decrease=(TextView)convertView
					.findViewById(R.id.tv_it_shoppingcar_decrease);
			holder.tv_it_shoppingcar_stock=(TextView)convertView
					.findViewById(R.id.tv_it_shoppingcar_stock);
			holder.tv_it_shoppingcar_price=(TextView)convertView
					.findViewById(R.id.tv_it_shoppingcar_price);
			holder.ed_it_shoppingcar_count=(TextView)convertView
					.findViewById(R.id.ed_it_shoppingcar_count);
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The image is requested only when the row has a picurl, using Universal Image Loader with
		// ImageLoadOptions.getOptions(0).
		if (entity.get("picurl") != null) {
			 ImageLoader.getInstance().displayImage(entity.get("picurl").toString(), holder.iv_it_shoppingcar, ImageLoadOptions.getOptions(0));
		}
		// These keys must be present in every row map, because toString is called on each value
		// without a null check.
		holder.tv_it_shoppingcar_title.setText(entity.get("name").toString());
		holder.tv_it_shoppingcar_stock.setText(entity.get("stock").toString());
		holder.tv_it_shoppingcar_price.setText("￥"+Utils.initNumber(entity.get("price").toString()));
		holder.ed_it_shoppingcar_count.setText(entity.get("count").toString());
		holder.tv_it_shoppingcar_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
					// The "flag" value "1" in the "spdata" preferences is written only while the
					// current activity name matches ShoppingCarNewActivity; any exception from the
					// lookup or the write is swallowed, so the click still goes on to the dialog.
					if("com.draroto.activity.shoppingcar.ShoppingCarNewActivity".equals(AndroidUtil.getCurrentActivityName(context))){
						SharedPreferences shares=context.getSharedPreferences(
								"spdata", Context.MODE_PRIVATE);
						shares.edit().putString(
								"flag", "1").commit();
					}
				} catch (Exception e) {}
				 // Nothing is deleted here; the deletion runs only from the dialog's positive
				 // button.
				 operateDialog(context,entity.get("product_id").toString(), "温馨提示",
				                "确认删除这件商品吗？");
			}
		});
		
		/*
		 * 加号idtv_it_shoppingcar_increase;
		 * */
		
		holder.tv_it_shoppingcar_increase.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The new count is taken from the text on screen rather than from the row map, so
				// repeated taps build on each other: "2" becomes 3, then 4. Non-numeric text makes
				// Integer.parseInt throw.
				int mycount = Integer
						.parseInt(holder.ed_it_shoppingcar_count
								.getText().toString()) + 1;
				holder.ed_it_shoppingcar_count.setText(mycount+"");
				// Every column is passed back because UpdateShopCar rewrites all of them; only the
				// count differs from the row map.
				UpdateShopCar(entity.get("product_id").toString(),
						entity.get("categotyid").toString(), 
						entity.get("sku").toString(),
						entity.get("picurl").toString(), 
						entity.get("name").toString(),
						entity.get("stock").toString(),
						entity.get("price").toString(), 
						holder.ed_it_shoppingcar_count.getText().toString());
				try {
					if("com.draroto.activity.shoppingcar.ShoppingCarNewActivity".equals(AndroidUtil.getCurrentActivityName(context))){
						SharedPreferences shares=context.getSharedPreferences(
								"spdata", Context.MODE_PRIVATE);
						shares.edit().putString(
								"flag", "1").commit();
					}
				} catch (Exception e) {}
			}
		});
		
		
		/*
		 * 减号idtv_it_shoppingcar_decrease;
		 * */
		
		holder.tv_it_shoppingcar_decrease.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				int mycount = Integer
						.parseInt(holder.ed_it_shoppingcar_count
								.getText().toString()) - 1;
				// The count cannot drop below 1: at "1" the result 0 is reset to 1 with a toast,
				// and the row is still written with count 1.
				if(mycount < 1){
					mycount=1;
					Toast.makeText(context,"该商品至少购买一件", Toast.LENGTH_SHORT).show();
				}
				holder.ed_it_shoppingcar_count.setText(mycount+"");
				UpdateShopCar(entity.get("product_id").toString(),
						entity.get("categotyid").toString(), 
						entity.get("sku").toString(),
						entity.get("picurl").toString(), 
						entity.get("name").toString(),
						entity.get("stock").toString(),
						entity.get("price").toString(), 
						holder.ed_it_shoppingcar_count.getText().toString());
				try {
					if("com.draroto.activity.shoppingcar.ShoppingCarNewActivity".equals(AndroidUtil.getCurrentActivityName(context))){
						SharedPreferences shares=context.getSharedPreferences(
								"spdata", Context.MODE_PRIVATE);
						shares.edit().putString(
								"flag", "1").commit();
					}
				} catch (Exception e) {}
				
			}
		});
		
		return convertView;
	}

	/**
	 * Caches the row's child views so getView skips findViewById on recycled rows.
	 */
	static class ViewHolder {
		ImageView iv_it_shoppingcar,tv_it_shoppingcar_del;
		TextView tv_it_shoppingcar_title, tv_it_shoppingcar_increase,tv_it_shoppingcar_decrease,
		tv_it_shoppingcar_stock,tv_it_shoppingcar_price,ed_it_shoppingcar_count;
	}
	

	/*
	 * 查询购物车表中的所有商品
	 */

	public Cursor getAllPersonInfo() {
		// 参数1：表名
		// 参数2：要想显示的列
		// 参数3：where子句
		// 参数4：where子句对应的条件值
		// 参数5：分组方式
		// 参数6：having条件
		// 参数7：排序方式
		SQLiteDatabase db = DBManager.getDBconnection(context);
		// Reads every row with the eight cart columns, with no filter or ordering; the caller owns
		// the cursor and is expected to close it.
		Cursor cursor = db.query("fresh_shoppingcar", new String[] {
				"product_id", "categotyid", "sku", "picurl", "name", "stock",
				"price", "count" }, null, null, null, null, null);
		return cursor;
	}
	
	
	// 加载数据库中所有的数据
		public	List<Map<String,Object>>  queryAllLocal() {
			// The list is handed back at once and is filled later by the worker thread;
			// UpdateShopCar ignores it and relies on the handler message for the totals.
			final List<Map<String, Object>> listmaps = new ArrayList<Map<String, Object>>();
			new Thread(new Runnable() {
								@Override
				public void run() {
					// The table read runs off the calling thread; the results reach the views only
					// through the handler.
					Cursor cursor = getAllPersonInfo();
					float totalprice=0;
					int totalcount=0;
					// An empty table skips the loop, and the message is still sent with both
					// totals at zero.
					if (cursor.moveToFirst() == true) {
						for (int i = 0; i < cursor.getCount(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();

							String product_id = cursor.getString(cursor
									.getColumnIndex("product_id"));
							String categotyid = cursor.getString(cursor
									.getColumnIndex("categotyid"));
							String sku = cursor.getString(cursor
									.getColumnIndex("sku"));
							String picurl = cursor.getString(cursor
									.getColumnIndex("picurl"));
							String name = cursor.getString(cursor.getColumnIndex("name"));
							String stock = cursor.getString(cursor.getColumnIndex("stock"));
							String price= cursor.getString(cursor.getColumnIndex("price"));
							String count= cursor.getString(cursor.getColumnIndex("count"));
							map.put("product_id", product_id);
							map.put("categotyid", categotyid);
							map.put("sku", sku);
							map.put("picurl", picurl);
							map.put("name", name);
							map.put("stock", stock);
							map.put("price", price);
							map.put("count", count);
							listmaps.add(map);
							// Each row adds count times price: rows at count "2", price "30" and
							// count "1", price "50" give 110.
							totalprice+=Float.parseFloat(count)
									*Float.parseFloat(price);
							// The compound assignment narrows the float sum back to int, so counts
							// "2" and "3" give 5.
							totalcount+=Float.parseFloat(count);
							
							cursor.moveToNext();
						}
						
						cursor.close();
						Log.e("totalprice是多少……………………", totalprice+"");
					} else {
						totalprice=0;
					}
					
					// Totals travel as strings in a Bundle so that handleMessage can update the
					// views on the handler's thread instead of the worker.
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString("totalprice", totalprice + "");
					bundle.putString("count", totalcount+"");
					msg.setData(bundle);
					// 0x00 is the only message code handleMessage acts on; any other code is
					// ignored.
					msg.what = 0x00;
					handler.sendMessage(msg);
				}
			}).start();

			return listmaps;
		}

		/**
		 * The no-argument Handler is bound to the looper of the thread that creates the adapter,
		 * so handleMessage runs on that thread.
		 */
		Handler handler=new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0x00:
					float  toprice=Float.parseFloat(msg.getData().getString("totalprice"));
					// At 150 or more shipping shows as 0; the example total of 110 falls into the
					// else branch and shows shipping of 15.
					if(toprice >= 150){
						tv_ship.setText("运费:0元");
						tv_total.setText("￥"
								+ Utils.initNumber(msg.getData().getString("totalprice")));
						tv_goods_total.setText("共"
								+ msg.getData()
										.getString("count") + "件商品");
						tv_ac_shoppin_car_main_sumit.setText("去结算("+msg.getData().getString("count")+")");
					}else{
						tv_ship.setText("运费:15元");
						tv_total.setText(Utils.initNumber(toprice+""));
						tv_goods_total.setText("共"
								+ msg.getData()
										.getString("count") + "件商品");
						tv_ac_shoppin_car_main_sumit.setText("去结算("+msg.getData().getString("count")+")");
					}
					// The stored count and the "shoppingcarnum" broadcast let other screens
					// refresh their cart badge from the same number.
					FreshConstants.getUserShared(context).edit().putString("count", msg.getData().getString("count")+"")
					.commit();
					final Intent intentnum=new Intent("shoppingcarnum");
					context.sendBroadcast(intentnum);
					// Re-reads the table synchronously to rebuild the header and the item click
					// data from the updated rows.
					initTopUnLoginActive();
					break;

				default:
					break;
				}
			}
			
		};
	
	
	
	/*
	 * 删除购物车商品
	 */

		public void DeleteShopCar(String productId) {
			SQLiteDatabase db = DBManager.getDBconnection(context);
			String[] args = { String.valueOf(productId) };
			// Removes every row whose product_id matches, then reads back whatever is left to
			// recompute the totals.
			db.delete("fresh_shoppingcar", "product_id=?", args);	
			float totalprice=0;
			int totalcount=0;
			List<Map<String, Object>> listmaps = new ArrayList<Map<String, Object>>();
			// Unlike queryAllLocal, this read and the view updates below run on the calling
			// thread.
			Cursor cursor= getAllPersonInfo();
			if (cursor.moveToFirst() == true) {
				// Rows remain, so the empty view is hidden before the totals are written.
				line_emptys.setVisibility(View.GONE);
				for (int i = 0; i < cursor.getCount(); i++) {
					Map<String, Object> map = new HashMap<String, Object>();

					String product_id = cursor.getString(cursor
							.getColumnIndex("product_id"));
					String categotyid = cursor.getString(cursor
							.getColumnIndex("categotyid"));
					String sku = cursor.getString(cursor
							.getColumnIndex("sku"));
					String picurl = cursor.getString(cursor
							.getColumnIndex("picurl"));
					String names = cursor.getString(cursor.getColumnIndex("name"));
					String stock = cursor.getString(cursor.getColumnIndex("stock"));
					String price= cursor.getString(cursor.getColumnIndex("price"));
					String count= cursor.getString(cursor.getColumnIndex("count"));
					map.put("product_id", product_id);
					map.put("categotyid", categotyid);
					map.put("sku", sku);
					map.put("picurl", picurl);
					map.put("name", names);
					map.put("stock", stock);
					map.put("price", price);
					map.put("count", count);
					listmaps.add(map);
					totalprice+=Float.parseFloat(count)
							*Float.parseFloat(price);
					totalcount+=Float.parseFloat(count);
					cursor.moveToNext();
				}
				
				cursor.close();
				Log.e("totalprice是多少……………………", totalprice+"");
				// Same 150 threshold as handleMessage; both branches here prefix the total with ￥.
				if(totalprice >= 150){
					tv_ship.setText("运费:0元");
					tv_total.setText("￥"
							+ Utils.initNumber(totalprice+""));
					tv_goods_total.setText("共"+totalcount+"件商品");
					tv_ac_shoppin_car_main_sumit.setText("去结算("+totalcount+")");
				}else{
					tv_ship.setText("运费:15元");
					tv_ac_shoppin_car_main_sumit.setText("去结算("+totalcount+")");
					tv_total.setText("￥"
							+ Utils.initNumber(totalprice+""));
					tv_goods_total.setText("共"+totalcount+"件商品");
				}
				FreshConstants.getUserShared(context).edit().putString("count", totalcount+"")
				.commit();
				final Intent intentnum=new Intent("shoppingcarnum");
				context.sendBroadcast(intentnum);
			}else{
				// Empty cart: zero totals, a checkout label without a count, a stored count of "0"
				// and the same broadcast, then the empty view is shown.
				tv_ship.setText("运费:0元");
				tv_total.setText("0");
				tv_goods_total.setText("共0件商品");
				tv_ac_shoppin_car_main_sumit.setText("去结算");
				FreshConstants.getUserShared(context).edit().putString("count", "0").commit();
				final Intent intentnum=new Intent("shoppingcarnum");
				context.sendBroadcast(intentnum);
				line_emptys.setVisibility(View.VISIBLE);
			}
			// The adapter is repointed at the re-read rows, so the deleted row disappears from the
			// list.
			onDateChange(listmaps);
			initTopUnLoginActive();
		}
		
		/**
		 * The second argument is passed unchanged as the product_id to DeleteShopCar when the
		 * positive button is pressed.
		 */
		public void operateDialog(Context context,final String productId, String title, String message) {
		    // Uses the project's own dialog builder; the negative button has no listener, so
		    // pressing it only closes the dialog.
		    new AlertDialog(context).builder().setTitle(title).setMsg(message).setNegativeButton("", null).setPositiveButton("", new View.OnClickListener() {
		          
		          @Override
		          public void onClick(View arg0) {
		              DeleteShopCar(productId);
		          }
		      }).show();
		}

		/*
		 * 更新购物车中指定商品的数据
		 */
		 public int UpdateShopCar(String product_id,String categoryid,String sku,String picurl,String name,String stock,String price,String count) {
		        SQLiteDatabase db = DBManager.getDBconnection(context);
		        ContentValues cv = new ContentValues();
		        cv.put("product_id", product_id);
		        cv.put("categotyid", categoryid);
		        cv.put("sku", sku);
		        cv.put("picurl", picurl);
		        cv.put("name", name);
		        cv.put("stock", stock);
		        cv.put("price", price);
		        cv.put("count", count);
		        // product_id is both a stored value and the match key, so a row's id is rewritten
		        // with the same value.
		        String[] args = { String.valueOf(product_id) };
		        // update returns the number of rows changed; if no row has that product_id it
		        // returns 0 and nothing is inserted.
		        int rows = db.update("fresh_shoppingcar", cv, "product_id=?", args);
		        // Totals are refreshed asynchronously, and the handler later updates the summary
		        // views; the adapter's own list is not replaced.
		        queryAllLocal();
		        return rows;
		 }
		 
		 
		// 根据购物车总价刷新包邮提示头部和列表点击跳转
		public void initTopUnLoginActive() {
			// This list is captured by the item click listener below, so clicks resolve against
			// the rows read during the latest call.
			final List<Map<String, Object>> listmaps = new ArrayList<Map<String, Object>>();
				Cursor cursor = getAllPersonInfo();
				float totalprice=0;
				int totalcount=0;
				// With an empty table nothing below runs, so the header and the click listener
				// from the previous call stay in place.
				if (cursor.moveToFirst() == true) {
					for (int i = 0; i < cursor.getCount(); i++) {
						Map<String, Object> map = new HashMap<String, Object>();

						String product_id = cursor.getString(cursor
								.getColumnIndex("product_id"));
						String categotyid = cursor.getString(cursor
								.getColumnIndex("categotyid"));
						String sku = cursor.getString(cursor
								.getColumnIndex("sku"));
						String picurl = cursor.getString(cursor
								.getColumnIndex("picurl"));
						String name = cursor.getString(cursor.getColumnIndex("name"));
						String stock = cursor.getString(cursor.getColumnIndex("stock"));
						String price= cursor.getString(cursor.getColumnIndex("price"));
						String count= cursor.getString(cursor.getColumnIndex("count"));
						map.put("product_id", product_id);
						map.put("categotyid", categotyid);
						map.put("sku", sku);
						map.put("picurl", picurl);
						map.put("name", name);
						map.put("stock", stock);
						map.put("price", price);
						map.put("count", count);
						listmaps.add(map);
						totalprice+=Float.parseFloat(count)
								*Float.parseFloat(price);
						totalcount+=Float.parseFloat(count);
						
						cursor.moveToNext();
					}
					
					cursor.close();
					Log.e("totalprice是多少……………………", totalprice+"");
				
				
				LinearLayout banner = null;
				try {
					// A banner is built only below 150; for a total of 110 it reports that 40 more
					// (formatted by Utils.initNumber) is needed, shown in red.
					if(totalprice<150){
						banner=new LinearLayout(context);
						banner.setBackgroundColor(Color.WHITE);
						banner.setOrientation(LinearLayout.VERTICAL);
						View vv=context.getLayoutInflater().inflate(R.layout.shoppingcar_head, null);
						LinearLayout line_arrow=(LinearLayout)vv.findViewById(R.id.line_arrow);
						// The arrow first broadcasts "shoppingcartohome" and then starts
						// MainActivity.
						line_arrow.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								Intent intentbr=new Intent("shoppingcartohome");
								context.sendBroadcast(intentbr);
								Intent intent=new Intent(context,MainActivity.class);
								context.startActivity(intent);
							}
						});
						TextView tv_active_content=(TextView)vv.findViewById(R.id.tv_active_content);
						TextView tv_jxgw=(TextView)vv.findViewById(R.id.tv_jxgw);
						ImageView iv_it_mz=(ImageView)vv.findViewById(R.id.iv_it_mz);
						iv_it_mz.setImageResource(R.drawable.baoyou);
						tv_jxgw.setText("去购物");
						tv_active_content.setText(Html.fromHtml("全场满150元包邮，还差" + "<font color='red'>"+Utils.initNumber((150-totalprice)+"")+"</font>"+"元"));
						banner.addView(vv);
					}
					try {
						// The container is cleared each time, so at most one banner is shown after
						// any call.
						localLinearLayouts.removeAllViews();
						if(banner!=null)
						{
							localLinearLayouts.addView(banner);
						}
						// The container is added as a non-selectable header only while the list
						// has at most one header.
						if(listview.getHeaderViewsCount()<=1)
						{
							listview.addHeaderView(localLinearLayouts, null, false);
						}
					} catch (Exception e) {
						localLinearLayouts.removeAllViews();
						if(listview.getHeaderViewsCount()<=1)
						{
							listview.addHeaderView(localLinearLayouts, null, false);
						}
					}
					
				} catch (Exception e) {
					localLinearLayouts.removeAllViews();
					if(listview.getHeaderViewsCount()<=1)
					{
						listview.addHeaderView(localLinearLayouts, null, false);
					}
				}
					/**
					 * 购物车跳转
					 */
					listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							int positionss=0;
							// List positions include headers, so the header count is subtracted:
							// with two headers a tap at position 2 maps to row 0, with one header
							// position 1 maps to row 0.
							if(listview.getHeaderViewsCount()>1){
								positionss=arg2-2;
								Log.e("容器容量是多少1*****", localLinearLayouts.getChildCount()+"");
								Log.e("listview头部多少1*****", listview.getHeaderViewsCount()+"");
							}else{
								positionss=arg2-1;
								Log.e("容器容量是多少2*****", localLinearLayouts.getChildCount()+"");
								Log.e("listview头部多少2*****", listview.getHeaderViewsCount()+"");
							}
							String str_product_id = "";
							String sku = "";
							String str_categories = "";
							
							// Each extra falls back to an empty string when its value is null in
							// the row map.
							if (listmaps.get(positionss).get("product_id") != null) {
								str_product_id = listmaps.get(positionss)
										.get("product_id").toString();
							}
							if (listmaps.get(positionss).get("sku") != null) {
								sku = listmaps.get(positionss).get("sku")
										.toString();
							}
							if (listmaps.get(positionss).get("categotyid") != null) {
								str_categories = listmaps.get(positionss)
										.get("categotyid").toString();
							}
							
							System.out.println("购物车："+str_categories+"  "+sku+"  "+str_categories);
							// Opens the product details screen with the row's product id, category
							// id and sku as extras.
							Intent intent = new Intent(context,
									ProductDetailsActivity.class);
							intent.putExtra("productid", str_product_id);
							intent.putExtra("categoryid", str_categories);
							intent.putExtra("sku", sku);
							context.startActivity(intent);
						}
					});
				}
				
			}

}

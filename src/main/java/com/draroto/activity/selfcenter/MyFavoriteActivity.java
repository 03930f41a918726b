/*
 * Shows the signed-in user's wish list as a grid and opens the product details screen when an item
 * is tapped. initData posts the user id and token from the user preferences to the wish-list
 * endpoint through executeRequest. Its success callback replaces the grid adapter with the
 * returned product_info rows, or with an empty list when product_total is zero. The same reload
 * runs from onCreate, from a "LOGINUPS2" broadcast received while the screen is started, and when
 * the details screen returns result code 302.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.adapter.GridAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFavoriteActivity extends BaseActivity{
   private TextView tv_title;
   private RelativeLayout rel_back;
   private GridView gridView;
   /**
    * Holds the rows from the last successful response. The click listener indexes into it by grid
    * position, so it must stay the same list that the current adapter shows.
    */
   private List<Map<String, Object>> listMaps;
   private Dialog dia;
   int shoppingposition;
   String goods;
   /**
    * userid and token are filled in onCreate before the first initData call, and every later
    * reload sends the same values.
    */
   String userid=null;
   String token;
   // Reloads the wish list when a collection change is broadcast
   private BroadcastReceiver deleteCollection=new BroadcastReceiver() {

	@Override
	public void onReceive(Context context, Intent intent) {
		initData();
		
	}
};
   @Override
   protected void onStart() {
	   // Registering in onStart and unregistering in onStop keeps each registration matched by
	   // exactly one unregistration. Broadcasts sent while the activity is stopped are not
	   // received, so this path reloads only while the screen is started.
	   registerReceiver(deleteCollection,new IntentFilter("LOGINUPS2"));
	super.onStart();
   }
   
   @Override
   protected void onStop() {
	   unregisterReceiver(deleteCollection);
	super.onStop();
   }
     @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.ac_my_favorite_list);
       context=this;
      tv_title=(TextView)findViewById(R.id.tv_title);
      rel_back=(RelativeLayout)findViewById(R.id.rel_back);
      tv_title.setText("我的收藏");
      gridView=(GridView)findViewById(R.id.gridVieww);
      rel_back.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	});
      // Empty strings are the defaults, so without a saved login the request still goes out, with
      // an empty customerid and token.
      SharedPreferences sp =FreshConstants.getUserShared(this);
	userid = sp.getString("userid", "");
	token=sp.getString("token", "");
 initData();
      }
    private void initData(){
 	   Map<String, String> params=new HashMap<String, String>();
 	   params.put("token", token);
 	   params.put("customerid", userid);
 	   params.put("topsize", "");
 	   params.put("sortType", "");
 	   // A new loading dialog is created on each call and is dismissed in both the success and the
 	   // error callback.
 	   dia=Utils.createLoadingDialog(this, "正在加载...");
 	   dia.show();
 	  StringRequest stringRequest=new StringRequest("https://www.shop.example/mobile/v1/index/uri/"+
 			  "customer.account.getWishList", 
 			  params,new Response.Listener<String>() {
 			@Override
 			public void onResponse(String response) {
 				Log.e("收藏的argo是多少*********", response);
 				dia.dismiss();
 			String result=Utils.parseJsonStr(response).get("result").toString();
 			// Only a result of "1" changes the grid. Any other value leaves the grid as it was,
 			// with the dialog already dismissed.
 			if (result.equals("1")) {

 				   System.out.println(userid+"+++++");
             Map<String, Object>    Maps=(Map<String, Object>)Utils.parseJsonStr(response).get("data");
           String  product_total=Maps.get("product_total").toString();
           // For example, a product_total of "3" takes the list branch and "0" takes the empty
           // branch. A non-numeric value makes parseInt throw before either branch runs.
           int pro_total=Integer.parseInt(product_total);
          if (pro_total>0) {
   		    // product_info sits two levels down, at data.product_list.product_info. The casts rely
   		    // on the parsed JSON giving nested maps and lists.
   		    Map<String, Object>	map2=(Map<String, Object>)Maps.get("product_list");	
   			   listMaps=(List<Map<String, Object>>) map2.get("product_info");  			
   			  GridAdapter gridAdapter=new GridAdapter(MyFavoriteActivity.this, listMaps);
   			   gridView.setAdapter(gridAdapter);
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						private String wishid;
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
						
							 // Each field is copied only when the row has it; otherwise the
							 // empty-string default is passed on to the details screen.
							 String str_product_id="";
							String str_categories="";
							String sku="";
							if (listMaps.get(position).get("product_id")!=null) {
								str_product_id=listMaps.get(position).get("product_id").toString();
							}
							if (listMaps.get(position).get("sku")!=null) {
								sku=listMaps.get(position).get("sku").toString();
							}
							if (listMaps.get(position).get("categories")!=null) {
								str_categories=listMaps.get(position).get("categories").toString();
							}
							if (listMaps.get(position).get("wishid")!=null) {
								wishid=listMaps.get(position).get("wishid").toString();
							}
							Intent intent=new Intent(MyFavoriteActivity.this,ProductDetailsActivity.class);
							intent.putExtra("productid", str_product_id);
							intent.putExtra("categoryid", str_categories);
							intent.putExtra("sku", sku);
							intent.putExtra("wishid", wishid);
							// Request code 303 is sent, but onActivityResult checks only the
							// result code.
							startActivityForResult(intent, 303);
						}
					
						});
			} else {
				Toast.makeText(MyFavoriteActivity.this, "你还没有收藏，快去收藏吧~", Toast.LENGTH_LONG).show();
				System.out.println("没有收藏执行到这里！");
				// The old adapter is replaced by an empty one so that items removed elsewhere
				// disappear. For example, after the last favorite is deleted and the broadcast
				// triggers a reload, the server reports 0 and the grid empties.
				listMaps = new ArrayList<Map<String, Object>>();				
      			GridAdapter gridAdapter=new GridAdapter(MyFavoriteActivity.this, listMaps);
      			gridView.setAdapter(gridAdapter);
				}
			
		  }
		  
		 
 			}
 		},new Response.ErrorListener() {
 			@Override
 			public void onErrorResponse(VolleyError error) {
 				dia.dismiss();
 				Toast.makeText(MyFavoriteActivity.this, "获取失败", Toast.LENGTH_LONG).show();
 			}
 		});
 	  executeRequest(stringRequest);
	
      }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		   // Only result code 302 triggers a reload. Any other result, such as the cancel code
		   // from a back press, leaves the grid unchanged.
		   if (resultCode==302) {
	        initData();	
			}
     }
     
     @Override
	protected void onResume() {
		super.onResume();
		// TCAgent.onResume and TCAgent.onPause are paired with the activity's own resume and
		// pause.
		TCAgent.onResume(this);
		}
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
     
}

/*
 * Shows the products of one category in a two-column grid, opened by an intent that carries "id"
 * and "name" extras; without extras it finishes at once. onCreate inflates the layout, then
 * initView binds views, and initData needs lv and tv_title from it. initData adds a footer grid of
 * categories and posts the category id. It then parses the JSON reply and feeds the product rows
 * to a GridAdapter, wrapped in a two-column GridAdapterTest for the ListView. Picking a category
 * from the footer or the popup starts a fresh instance with that category's id and name and
 * finishes this one.
 */
package com.draroto.activity.classification;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.BaseApplication;
import com.draroto.activity.R;
import com.draroto.activity.home.SearchActivity;
import com.draroto.adapter.GridAdapter;
import com.draroto.adapter.GridAdapterTest;
import com.draroto.adapter.GridTypeAdapter;
import com.draroto.adapter.PopAdapter;
import com.draroto.utils.PopWindowUtils;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExclusiveActivity extends BaseActivity implements View.OnClickListener{
	private TextView tv_title = null;
	private ImageView iv_back = null;
	Dialog progressDialog = null;
	GridAdapter adapter;
	/**
	 * Category ids paired by index with strs: a tapped position picks cids[position] and
	 * strs[position], so both arrays must keep the same order and length, and any position of 8 or
	 * more throws ArrayIndexOutOfBoundsException.
	 */
	private int[] cids = {3,12,7,554,15,559,565,573};
	private GridAdapterTest<BaseAdapter> mAdapterTest;
	private ImageView iv_search;
	/**
	 * Product rows from the last successful response; the grid click handler looks up the tapped
	 * row here by its position.
	 */
	List<Map<String, Object>> listmap_data;
	List<Map<String, Object>> listmap_data_bottom;
	private PopupWindow mPopupWindowFirst;//第一个PopupWindow的声明
	String[] strs = new String[]{"新鲜水果","精选海鲜","肉类家禽","鸡蛋牛奶","田园蔬菜","速食零食"
								 ,"粮油杂货","礼盒卡券"};
	/**
	 * Kept so a repeated initData call can remove the old footer before adding a new one, instead
	 * of stacking footers.
	 */
	View footerView;
	/**
     * GridView展示
     */
    private GridView gv_activity;
    ListView lv;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	BaseApplication.getInstance().addActivity(this);
    	//设置竖屏显示
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	// initView and initData both read the extras, so with no extras the activity closes
    	// instead of failing on a null Bundle.
    	if(getIntent()!=null&&getIntent().getExtras()!=null){
    		setContentView(R.layout.ac_exclusive);
        	initView();
        	initData();
    	}else{
    		
    		finish();
    	}
    	
	}

	public void initData(){
		// Runs after initView, so the raw "name" extra replaces the title chosen there, including
		// the "水果" case.
		tv_title.setText(getIntent().getExtras().getString("name"));
		if(footerView!=null){
			lv.removeFooterView(footerView);
		}
		footerView =getLayoutInflater().inflate(R.layout.ac_classification_bottom, null);
		GridView footer_gv = (GridView) footerView.findViewById(R.id.gv_type);
		footer_gv.setAdapter(new GridTypeAdapter(context, null));
		footer_gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getApplicationContext(),ExclusiveActivity.class);
				// The id travels as a String because initData reads it with getString; for
				// example, position 0 sends "3" with "新鲜水果".
				intent.putExtra("id", cids[position]+"");
				intent.putExtra("name", strs[position]);
				startActivity(intent);
				// Finishing here means Back goes to the screen before this category, not to the
				// old category.
				finish();
			}
		});
		// The footer is added before lv.setAdapter in the response handler, which older ListView
		// versions require.
		lv.addFooterView(footerView);
		progressDialog = Utils.LoadingDialog2(this);
		progressDialog.show();
		Map<String, String> params = new HashMap<String, String>();

		// With no "id" extra the request is sent without a categoryid parameter.
		if (getIntent().getExtras().getString("id")!=null) {
			// POST参数
			params.put("categoryid", getIntent().getExtras().getString("id"));
			Log.e("params是多少…………",getIntent().getExtras().getString("id"));
		} 
		
		String ad_url = "https://www.shop.example/mobile/v1/index/uri/cache/catalog.product.getCategoryProducts";
      
		Log.e("url是多少…………", ad_url);
		executeRequest(new StringRequest(ad_url,params,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
              
                Log.e("listmap的……",response);
                progressDialog.dismiss();
                
                // Only a result of "1" counts as success; any other value dismisses the dialog and
                // leaves the list empty.
                if(Utils.parseJsonStr(response).get("result").toString().equals("1")){
        		      Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(response).get("data");
        		      // If "product_list" or its "product_info" is missing, a toast is shown and
        		      // no adapter is set.
        		      if(!map.containsKey("product_list")){
        		    	  showToast(ExclusiveActivity.this,"服务器异常");
        		    	  return ;
        		      }
        		      Map<String, Object> product_list_map = (Map<String, Object>) map.get("product_list");
        		      if(!product_list_map.containsKey("product_info")){
        		    	  showToast(ExclusiveActivity.this,"服务器异常");
        		    	  return ;
        		      }
        		      // The raw response is passed to Utils.writeSDFile2 under a name built from
        		      // the id; for id "3" that is "fenlei3.json".
        		      Utils.writeSDFile2(response, "fenlei"+getIntent().getExtras().getString("id")+".json");
        		      listmap_data = (List<Map<String, Object>>) product_list_map.get("product_info");
        		      // The same GridAdapter goes straight to gv_activity and is also wrapped by
        		      // GridAdapterTest, which lays its items out two per row in lv.
        		      adapter =new GridAdapter(ExclusiveActivity.this,listmap_data);
                      gv_activity.setAdapter(adapter);
                      mAdapterTest = new GridAdapterTest<BaseAdapter>(ExclusiveActivity.this, adapter);
                      mAdapterTest.setNumColumns(2); 
                      lv.setAdapter(mAdapterTest);
                      mAdapterTest.setOnItemClickListener(new GridAdapterTest.OnGridItemClickListener() {
						
						@Override
						public void onItemClick(int pos, int position) {
						
							String str_product_id = "";
							String sku = "";
							String str_categories = "";
    							// A missing product_id, sku or categories field becomes an empty
    							// string, so the detail screen never gets a null extra.
    							if(listmap_data.get(position).get("product_id")!=null){
    							
    								str_product_id = listmap_data.get(position).get("product_id").toString();
    							}
    							
    							if(listmap_data.get(position).get("sku")!=null){
    							
    								sku = listmap_data.get(position).get("sku").toString();
    							}
    							
    							if(listmap_data.get(position).get("categories")!=null){
    							
    								str_categories = listmap_data.get(position).get("categories").toString();
    							}
							   	   Intent intent = new Intent(ExclusiveActivity.this,ProductDetailsActivity.class);    		    	   
							   	   intent.putExtra("productid",str_product_id);
							   	   intent.putExtra("categoryid", str_categories);
		      		    		   intent.putExtra("sku", sku);
		      		    		   startActivity(intent);
       						
					
					}
				});
            }}
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            	// On a network error only a toast is shown and no adapter is set.
            	Toast.makeText(ExclusiveActivity.this, "获取失败", Toast.LENGTH_LONG).show();
            	progressDialog.dismiss();
            }
        }));
		

	}
	
	private LinearLayout ll_showpop;
	private ImageView iv_below;
	public void initView(){
	 gv_activity = (GridView) findViewById(R.id.gv_activity);
	 lv = (ListView) findViewById(R.id.gv_activity2);
	 ll_showpop = (LinearLayout) findViewById(R.id.ll_showpop);
	 ll_showpop.setOnClickListener(this);
	 iv_back = (ImageView) findViewById(R.id.iv_back);
	 iv_below = (ImageView) findViewById(R.id.iv_below);
	 tv_title = (TextView) findViewById(R.id.tv_title);
	 // The name "水果" is shown as "新鲜水果"; any other name is shown as it is.
	 if(getIntent().getExtras().getString("name").equals("水果")){
			tv_title.setText("新鲜水果");
		}else{
			tv_title.setText(getIntent().getExtras().getString("name"));
		}
	 iv_back.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			finish();
		}
	});
	 iv_search = (ImageView) findViewById(R.id.iv_search);
	 iv_search.setVisibility(View.VISIBLE);
	 iv_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent findIntent = new Intent(ExclusiveActivity.this,
						SearchActivity.class);
				startActivity(findIntent);
			}
		});
	}
	 @Override
	 public void showToast(Activity context, String str) {
	       
			Toast.makeText(context, str, Toast.LENGTH_SHORT).show();

	    }
    @Override
    public void onDestroy() {
        super.onDestroy();
       Utils.getMemory(this);
    }
	 @Override
	    public void executeRequest(Request request) {
	        // Every request goes through RequestManager together with this activity.
	        RequestManager.addRequest(request, this);
	 }
    @Override
	protected void onResume() {
		super.onResume();
		// 基本统计代码（必须）
		TCAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// 基本统计代码（必须）
		TCAgent.onPause(this);
	}
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_showpop:
			// The arrow icon changes while the popup is open; both dismiss paths set it back to
			// "below".
			iv_below.setBackgroundResource(R.drawable.rigth);
            final PopAdapter localAdapter =
                    new PopAdapter(this, null);
            final AdapterView.OnItemClickListener localOnItemClickListener = new
                    AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
    				Intent intent = new Intent(getApplicationContext(),ExclusiveActivity.class);
    				intent.putExtra("id", cids[position]+"");
    				intent.putExtra("name", strs[position]);
    				startActivity(intent);
    				finish();
    				// After finishing for the new category, the popup is closed if it is still
    				// showing.
    				if (null!=mPopupWindowFirst&&mPopupWindowFirst.isShowing()) 
                    {
                        //如果不为空，则消失
                        mPopupWindowFirst.dismiss();
                        iv_below.setBackgroundResource(R.drawable.below);
                    }
                }
            };
            // The popup lists every PopAdapter item, anchored at the tapped view; its positions
            // use the same cids and strs arrays as the footer grid.
            mPopupWindowFirst = PopWindowUtils.showListPopWindow(this,R.layout.pop_list_layout, v,
                    localOnItemClickListener, localAdapter, localAdapter.getCount(),0);
            mPopupWindowFirst.setOnDismissListener(new
                    PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    mPopupWindowFirst.dismiss();
                    // The dismiss listener puts the icon back however the popup closes, not only
                    // after an item is picked.
                    iv_below.setBackgroundResource(R.drawable.below);
                }
            });
            break;
            default:
			break;
		}
	}
   
}

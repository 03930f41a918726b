/*
 * Two-pane category browser: the left list shows first-level categories and the right list the
 * children of the selected one, under a header that opens the whole selected level. The tree is
 * read first from a JSON answer cached in preferences, then refreshed by a network request that
 * rewrites the cache; if the request fails, the cache is read again. Both paths rebuild the
 * adapters the same way and select the first level at index 0. A header tap or a callback from the
 * right-hand adapter starts ClassActivity with the whole tree and the chosen positions.
 */
package com.draroto.activity.classification;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draroto.activity.BaseApplication;
import com.draroto.activity.R;
import com.draroto.activity.home.SearchActivity;
import com.draroto.adapter.ClassificationOneAdapter;
import com.draroto.adapter.ClassificationTwoAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassificationActivity extends Activity implements ClassificationTwoAdapter.CallBack {
	private ListView lv_cation;
	private ImageView ed_find;
	/**
	 * Children of the selected first level, shown in the right list.
	 */
	private List<Map<String, Object>> listmaList; 
	private ListView lv_cation_two;
	private LinearLayout ll_cation_all;
	private TextView tv_hotsale;
	private View footerView2;
	private View footerView;
	/**
	 * Index of the selected first level, passed as the first position to ClassActivity.
	 */
	private int lv_cation_position;
	/**
	 * Whole category tree as parsed from the category_list field of the answer.
	 */
	private List<Map<String, Object>> listcategory;
	private ClassificationOneAdapter oneAdapter;
	Dialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseApplication.getInstance().addActivity(this);
		setContentView(R.layout.it_classification_item2);
		progressDialog = Utils.initProgressDialog(this);
		initView();
		initData();
	}

	private void initData() {
		boolean isNetLink = Utils.isNetLink(ClassificationActivity.this);
		// With a connection the cache is shown at once and replaced when loadData answers; without
		// one only the cache is shown.
		if(isNetLink){
			loadCacheData();
			loadData();
		}else{
			Toast.makeText(this, "网络异常", Toast.LENGTH_SHORT).show();
			loadCacheData();
		}
		
	}

	String fenleiurl;
	public void loadCacheData(){
		// Any exception while parsing the cache or building the adapters is swallowed by the outer
		// catch, and the lists keep what they showed before.
		try{
			fenleiurl = "https://www.shop.example/mobile/v1/index/uri/catalog.product.getCategoryList";
			SharedPreferences getdata_fenlei = getSharedPreferences(
					"fenlei_cache", Context.MODE_PRIVATE);
			String cache_fenlei = getdata_fenlei.getString("fenlei_cache", "");
	    	Log.e("缓存数据是多少***", cache_fenlei);  
	    	if(progressDialog!=null){
				progressDialog.dismiss();
			}
			Log.e("listmap的……", cache_fenlei);  
			if(Utils.parseJsonStr(cache_fenlei).get("result").toString().equals("1")){
				listcategory = (List<Map<String, Object>>) ((Map<String, Object>) Utils.parseJsonStr(cache_fenlei).get("data")).get("category_list");
				// Only the children of the first first-level entry fill the right list, matching
				// setSelectedPosition(0) below.
				listmaList =  (List<Map<String, Object>>) listcategory.get(0).get("children");
				twoAdapter = new ClassificationTwoAdapter(
						ClassificationActivity.this, listmaList);
				twoAdapter.setCallBack(ClassificationActivity.this);
				// A missing text leaves the adapter without a title instead of aborting the
				// binding.
				try{
					String text = listcategory.get(0).get("text").toString();
					twoAdapter.setText(text);
				}catch(Exception e){
					
				}
				 lv_cation_two.setAdapter(twoAdapter);
				 oneAdapter = new ClassificationOneAdapter(ClassificationActivity.this, listcategory);
				 lv_cation.setAdapter(oneAdapter);
				 oneAdapter.setSelectedPosition(0);
			}
		}catch(Exception e){
		}
	}
	private void loadData() {
		// The dialog is dismissed in both the success and the error listener.
		progressDialog.show();
		Map<String, Object> params = new HashMap<String, Object>();
		fenleiurl = "https://www.shop.example/mobile/v1/index/uri/catalog.product.getCategoryList";
		BaseApplication.volleyHttpClient.get(fenleiurl, params, new Response.Listener() {

			@Override
			public void onResponse(Object response) {
				String json = response.toString();
				
				SharedPreferences share_fenlei = getSharedPreferences(
						"fenlei_cache", Context.MODE_PRIVATE);
				// The raw answer is cached before its result is checked, so an answer whose result
				// is not "1" also replaces the cache; commit writes it synchronously.
				share_fenlei.edit().putString("fenlei_cache", json)
						.commit();
				Log.e("arg0是多少****", json);
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (Utils.parseJsonStr(json).get("result").toString()
						.equals("1")) {
					Map<String,Object> mapdata = (Map<String, Object>) Utils.parseJsonStr(json).get("data");
					listcategory = (List<Map<String, Object>>) mapdata.get("category_list");
					listmaList = (List<Map<String, Object>>) listcategory.get(0).get("children");

					twoAdapter = new ClassificationTwoAdapter(
							ClassificationActivity.this, listmaList);
					twoAdapter.setCallBack(ClassificationActivity.this);
					try{
						String text = listcategory.get(0).get("text").toString();
						twoAdapter.setText(text);
					}catch(Exception e){
						
					}
					 lv_cation_two.setAdapter(twoAdapter);
					
					 oneAdapter = new ClassificationOneAdapter(ClassificationActivity.this, listcategory);
					 lv_cation.setAdapter(oneAdapter);
					 oneAdapter.setSelectedPosition(0);
					 // Resets lv_cation_position so it matches the selection made on the line
					 // above.
					 lv_cation_position = 0;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Toast.makeText(ClassificationActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
				// After a failed request the cached tree is shown instead.
				loadCacheData();
			}
		});

	}

	public void initView() {
		
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) viewbanner.setVisibility(View.GONE);
		lv_cation = (ListView) findViewById(R.id.lv_cation);
		lv_cation_two = (ListView) findViewById(R.id.lv_cation_two);
		ed_find = (ImageView) findViewById(R.id.ed_liangxian_head_view_find);
		tv_hotsale = (TextView) findViewById(R.id.tv_hotsale);
		tv_hotsale.setText("好吃的！！");
		ll_cation_all = (LinearLayout) getLayoutInflater().inflate(
				R.layout.it_classification_item2_header, null);
		
	
			// The header and a 30-pixel spacer footer are added with isSelectable false, so
			// neither takes the list's selection; the header gets its own click listener below.
			View view_footerview = new View(this);
			view_footerview.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, 30));
			ll_cation_all.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
			lv_cation_two.addHeaderView(ll_cation_all, null, false);
			lv_cation_two.addFooterView(view_footerview, null, false);
		
		ed_find.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ClassificationActivity.this,
						SearchActivity.class);
				startActivity(intent);
			}
		});
		lv_cation.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			
				// lv_cation has no header, so position indexes listcategory directly.
				lv_cation_position = position;
				listmaList = (List<Map<String, Object>>) listcategory.get(position).get("children");


				// A first level without children gets an empty right-hand list.
				if(listmaList==null){
					listmaList = new ArrayList<Map<String, Object>>();
				}
				twoAdapter = new ClassificationTwoAdapter(
						ClassificationActivity.this,
						listmaList);
				twoAdapter.setCallBack(ClassificationActivity.this);
				lv_cation_two.setAdapter(twoAdapter);
				// The chosen index is also stored under "position" in user preferences, where the
				// header listener reads it back.
				SharedPreferences sp = FreshConstants.getUserShared(ClassificationActivity.this);
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("position", position);
				editor.commit();
				oneAdapter.setSelectedPosition(position);
				// Invalidating redraws the left list so the highlight moves to the new selection.
				oneAdapter.notifyDataSetInvalidated();
				String text = listcategory.get(position).get("text").toString();
				twoAdapter.setText(text);
			}
		});
		ll_cation_all.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SharedPreferences sp = FreshConstants.getUserShared(ClassificationActivity.this);
				int index1 = sp.getInt("position", 0);
				String id = listcategory.get(index1).get("id").toString();
			    String text = listcategory.get(index1).get("text").toString();
			    // Null second and third positions read back as -1 in ClassActivity, so it opens on
			    // its all-goods page for the selected first level.
			    startClassActivty(lv_cation_position, null, null);
			}
		});
	}

	private ClassificationTwoAdapter twoAdapter;

	@Override
	protected void onResume() {
		super.onResume();
		// The TCAgent resume and pause calls are paired in onResume and onPause.
		TCAgent.onResume(this);
		Utils.getMemory(this);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
	protected void executeRequest(Request request) {
		RequestManager.addRequest(request, ClassificationActivity.this);
	}
	
	private void startClassActivty(Integer p1,Integer p2,Integer p3){
		Intent intent = new Intent(ClassificationActivity.this,ClassActivity.class);
		// The whole tree goes along as a Serializable extra, so ClassActivity skips its own fetch;
		// while listcategory is still null, ClassActivity fetches the tree itself.
		intent.putExtra(ClassActivity.INTENT_ALLCLASSDATA, (Serializable)listcategory);
		intent.putExtra(ClassActivity.INTENT_P1, p1);
		intent.putExtra(ClassActivity.INTENT_P2, p2);
		intent.putExtra(ClassActivity.INTENT_P3, p3);
		startActivity(intent);
	}
	@Override
	public void onCallBack(int class1, int class2, int class3) {

		// The adapter's first index is ignored: lv_cation_position supplies the first level, and
		// class2 and class3 pass through as given.
		startClassActivty(lv_cation_position, class2, class3);
	}
}

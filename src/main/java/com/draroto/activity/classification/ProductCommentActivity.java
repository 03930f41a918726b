/*
 * Loads every review for the product whose "productid" extra started this screen and lists them in
 * reverse order. onCreate inflates the layout and binds the views, then reads the user id and
 * token from the user preferences before initData. initData posts the product id, page 1, page
 * size, token and customer id, and shows a progress dialog that both callbacks dismiss. On success
 * the review list is copied backwards into a new list for CommentAdapter; an empty list only shows
 * "暂无评论".
 */
package com.draroto.activity.classification;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.adapter.CommentAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductCommentActivity extends BaseActivity {
	private ListView mPullRefreshListView;
	List<Map<String, Object>> listmap_comment;
	List<String> listmap_banner;
	FrameLayout query_frame;
	CommentAdapter adapter;
	Dialog progressDialog = null;
	private RelativeLayout rel_back ;
	private TextView tv_title = null;
	private SharedPreferences sp;
	private String userid;
	private String token;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_product_connemt);
		initView();
		// Read before initData because the request sends them; when nothing is stored, both are
		// empty strings.
		sp = FreshConstants.getUserShared(this);
		// 获取本地用户id
		userid= sp.getString("userid", "");
		token = sp.getString("token", "");
		initData();
	}

	public void initData(){
		progressDialog = Utils.initProgressDialog(this);
		progressDialog.show();
		Map<String, String> params = new HashMap<String, String>();
		// POST参数
		try {
			params.put("productid", getIntent().getExtras().getString("productid"));
		} catch (Exception e) {
		}
		params.put("page", 1 + "");
		params.put("token", token);
		params.put("customerid", userid);
		// Page 1 with a page size of 10000 fetches up to 10000 reviews in one call, so this screen
		// never pages.
		params.put("page_size", "10000");
		params.put("sorttype", "");
		String ad_url = "https://www.shop.example/mobile/v1/index/uri/cache/catalog.product.getProductReview";
      
		Log.e("url是多少…………", ad_url+"?productid="+getIntent().getExtras().getString("productid")+"&page=1"+"&token="+"***"+"&customerid="+userid);
		executeRequest(new StringRequest(ad_url,params,new Response.Listener<String>() {
            @Override
            public void onResponse(String listmap_comment_str) {
            	progressDialog.dismiss();
              
                Log.e("listmap的……",listmap_comment_str);
                // Any result other than "1" leaves the list unset and shows nothing beyond the
                // dismissed dialog.
                if(Utils.parseJsonStr(listmap_comment_str).get("result").toString().equals("1")){
        		      Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(listmap_comment_str).get("data");
        		      listmap_comment = (List<Map<String, Object>>) map.get("review_list");
        		      if(listmap_comment.size()>0){
	        		      // 倒序显示评论
	        		      List<Map<String, Object>> listmapnew = new ArrayList<Map<String,Object>>();
	        		      // Walks from the last index down to 0, so [A, B, C] is shown as [C, B,
	        		      // A].
	        		      for(int i=listmap_comment.size()-1;i>=0;i--){
	        		    	  listmapnew.add(listmap_comment.get(i));
	        		      }
	                      adapter =new CommentAdapter(ProductCommentActivity.this,listmapnew);
	                      mPullRefreshListView.setAdapter(adapter);
        		      }else{
     		    	  showToast(ProductCommentActivity.this,"暂无评论");
        		     }
        
        		      
                  } 
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            	Toast.makeText(ProductCommentActivity.this, "获取失败", Toast.LENGTH_LONG).show();
            	progressDialog.dismiss();
            }
        }));

	}

	public void initView(){
		View viewbanner = findViewById(R.id.viewbanner);
		// The viewbanner view is hidden on versions older than API 19.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
		    viewbanner.setVisibility(View.GONE);
		}
		mPullRefreshListView = (ListView) findViewById(R.id.pull_refresh_list);
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
			tv_title.setText("顾客评价");
		query_frame = (FrameLayout) findViewById(R.id.query_frame);
		rel_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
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
}

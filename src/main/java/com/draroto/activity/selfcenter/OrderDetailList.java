/*
 * Lists the products of one order, which the caller passes in as a serialized list under the
 * "list" extra, and opens the product details screen for a tapped row. onCreate reads the list and
 * then initView binds it to the list view through Data2Adapter. No network request is made here.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.adapter.Data2Adapter;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//商品明细列表
public class OrderDetailList extends BaseActivity{

	RelativeLayout rel_back;
	TextView tv_title;
	Data2Adapter adapter;
	Dialog progressDialog;
	ListView listview_order2;
	List<Map<String, Object>> listmap;
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.orderlist2);
		try {
			// If the extras are absent or reading them throws, an empty list is used instead, so
			// the adapter always receives a non-null list.
			listmap = (List<Map<String, Object>>) getIntent().getExtras().getSerializable("list");
		} catch (Exception e) {
			listmap = new ArrayList<Map<String,Object>>();
		}
		initView();
	}
	
	public void initView(){
		View viewbanner = findViewById(R.id.viewbanner);
		// The banner view is hidden on versions older than KitKat and left as laid out from KitKat
		// on.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this, "数据加载中……");
		}
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		tv_title = (TextView) findViewById(R.id.tv_title);
		listview_order2 = (ListView) findViewById(R.id.listview_order2);
		tv_title.setText("商品列表");
		rel_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}

		});

		adapter = new Data2Adapter(this,listmap);
		listview_order2.setAdapter(adapter);
		listview_order2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Every row must hold product_id, categories and sku, because toString is called
				// on each value without a null check.
				Intent intent = new Intent(OrderDetailList.this,
						ProductDetailsActivity.class);
				intent.putExtra(
						"productid",
						listmap.get(position)
								.get("product_id").toString());
				intent.putExtra(
						"categoryid",
						listmap.get(position)
								.get("categories").toString());
				intent.putExtra("sku",
						listmap.get(position).get("sku").toString());
				// The screen is started with startActivity, so no result comes back and this list
				// is never refreshed from it.
				startActivity(intent);
			}
		});
	}
	 
	@Override
    protected void onResume() {
    	super.onResume();
    	TCAgent.onResume(this);
    }
    @Override
    protected void onPause() {
    	super.onPause();
    	TCAgent.onPause(this);
    }
}

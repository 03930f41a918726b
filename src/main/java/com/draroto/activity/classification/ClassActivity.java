/*
 * Shows one first-level category as a row of tabs over a swipeable pager of its second-level
 * categories, with an extra leading entry for all goods of that level. The category tree comes in
 * the launching intent with preselected positions; when it is absent, a network request fetches it
 * and the tree is searched for the cid extra to derive those positions. initShowData then picks
 * the branch and prepends the extra entry, and init binds the tab strip and pager, whose listeners
 * keep each other in step. Tapping the title opens a popup of first-level categories that reruns
 * the same path.
 */
package com.draroto.activity.classification;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.activity.classification.view.ClassTopItemView;
import com.draroto.activity.home.SearchActivity;
import com.draroto.activity.shoppingcar.ShoppingCarNewActivity;
import com.draroto.adapter.ClassViewPageAdapter;
import com.draroto.adapter.PopAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.PopWindowUtils;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.BadgeView;
import com.draroto.view.SystemStatusManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClassActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Intent keys: P1 to P3 are indexes into the first, second and third levels of the tree passed
	 * under INTENT_ALLCLASSDATA, and INTENT_CID is an id searched for only when no tree is passed
	 * and it has to be fetched.
	 */
	public static final String INTENT_P1 = "position1";

	public static final String INTENT_P2 = "position2";

	public static final String INTENT_P3 = "position3";
	
	public static final String INTENT_ALLCLASSDATA = "alldata";
	
	public static final String INTENT_CID = "cid";
	

	
	
	
	/**
	 * Category tree, each node a map with "id", "text" and an optional "children" list; it stays
	 * null until it arrives in the intent or from the network, and onCreate and onRestart use that
	 * null to decide whether to fetch.
	 */
	private List<Map<String, Object>> allDataList;
	

	
	private PopupWindow mPopupWindowFirst;
	private View titleRoot;
	private TextView tv_title;
	private View bt_shopingcart;
	
	private ClassTopItemView mClassTopItemView;
	private ViewPager mViewPager;
	private ClassViewPageAdapter mAdapter;
	
	
	/** 跳转到此页面 定位到的位置***/
	private String text,cid,firstId;
	/**
	 * position is the pager index to open, which is the second-level index shifted by one for the
	 * prepended entry; classPosition1 defaults to 0 and the other two to -1, meaning no level
	 * chosen.
	 */
	private int position,classPosition1,classPosition2,classPosition3;
	/**
	 * Second-level list of the current first level, with the all-goods entry at index 0; the same
	 * list object goes to the tab strip and to the adapter.
	 */
	private List<Map<String, Object>> listmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTranslucentStatus();
		setContentView(R.layout.ac_class);
		initView();
		initIntentData();
		// initIntentData must run first so allDataList tells whether a tree was passed; without
		// one the screen stays empty until the request in initClassData answers.
		if(allDataList==null){
			initClassData();
		}else{
			
			initShowData();
		}
	}
	private void setTranslucentStatus() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			winParams.flags |= bits;
			win.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintResource(0);
	}
	
	private void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		// viewbanner is hidden on versions before KitKat, where setTranslucentStatus does not set
		// the translucent flag.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) 
			viewbanner.setVisibility(View.GONE);
		
		mViewPager = (ViewPager) findViewById(R.id.ac_class_viewpager);
		mClassTopItemView = (ClassTopItemView) findViewById(R.id.ac_class_class_top);
	}
	
	
	/**
	 * A title change is only logged; an add to the cart refreshes the badge from the stored count.
	 */
	private ClassViewPageAdapter.CallBack mCallBack = new ClassViewPageAdapter.CallBack() {
		
		@Override
		public void dataChangeNotify(String titleText) {
			Log.i("OnPageChangeListener",""+titleText);
			
		}

		@Override
		public void onAddShopingCart() {
			setTitleViewShopingCartCount();
		}
	};
	
	
	/**
	 * Tab taps move the pager, and mChangeListener sends pager moves back to the tab strip, so
	 * both stay on the same index.
	 */
	private ClassTopItemView.OnItemClickListener mOnItemClickListener = new ClassTopItemView.OnItemClickListener() {
		
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(Map<String, Object> map, int position) {
			Log.i("OnItemClickListener",""+position);
			mViewPager.setCurrentItem(position);
		}
	};
	
	private void initIntentData() {
		// getIntExtra yields the default when a key is missing or holds null, which is how the
		// null second and third positions sent for a first-level tap become -1.
		allDataList = (List<Map<String, Object>>) getIntent().getSerializableExtra(INTENT_ALLCLASSDATA);
		classPosition1 = getIntent().getIntExtra(INTENT_P1, 0);
		classPosition2 = getIntent().getIntExtra(INTENT_P2, -1);
		classPosition3 = getIntent().getIntExtra(INTENT_P3, -1);
		cid = getIntent().getStringExtra(INTENT_CID);
		
	}
	

	
	/**
	 * Rebuilds the screen for classPosition1. Example: classPosition2 = 2 and classPosition3 = -1
	 * give position 3, because the prepended entry moves the third second-level item to index 3;
	 * classPosition2 = -1 gives position 0, the all-goods page.
	 */
	private void initShowData() {
		String id = allDataList.get(classPosition1).get("id").toString();
	    text = allDataList.get(classPosition1).get("text").toString();
	    position = classPosition2;
		listmap = (List<Map<String, Object>>) allDataList.get(classPosition1).get("children");
		if(listmap==null){//没有二级分类，只有"所有商品"项
			listmap = new ArrayList<Map<String, Object>>();
		}
		if(classPosition3!=-1){//表示点击到第三级
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> tempList = (List<Map<String, Object>>)listmap.get(classPosition2).get("children");
			firstId= tempList.get(classPosition3).get("id").toString();
		}else{
			if(classPosition2==-1){//表示点击的是一级item
			}
		}
		
		position++;//因为拼了"所有商品项"，所以position加1
		Map<String, Object> allItem = new HashMap<>();
		boolean isAdded = allDataList.size()>0;
		// The prepend changes the children list held inside allDataList itself. Without this
		// check, reopening the same first level from the popup would insert the entry a second
		// time. A first level without children gets a list of its own holding only that entry.
		isAdded = !listmap.isEmpty() && "所有商品".equals(listmap.get(0).get("text"));
		if(!isAdded){//防止曾经加过
			allItem.put("id", id);
			allItem.put("text", "所有商品");
			listmap.add(0, allItem);
		}
		init();
	}
	
	/**
	 * Order matters: initTitleView sets tv_title and bt_shopingcart, which the badge and the last
	 * line need, and the adapter gets the opening index and title before setAdapter, with the tab
	 * strip moved to the same index.
	 */
	private void init() {
		initTitleView();
		mClassTopItemView.setListData(listmap);
		mAdapter = new ClassViewPageAdapter(this, listmap, firstId);
		mAdapter.firstPosition = position;
		mAdapter.putCacheTitle(position, text);
		mAdapter.setTitleListmap(listmap);
		mAdapter.setmCallBack(mCallBack);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(mChangeListener);
		mClassTopItemView.setOnItemClickListener(mOnItemClickListener);
		mClassTopItemView.setPosition(position);
		tv_title.setText(text);
	}
	
	private ViewPager.OnPageChangeListener mChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			Log.i("OnPageChangeListener", "" + position+"---"+mAdapter.getTitle(position));
			mClassTopItemView.setPosition(position);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		}
	};
	
	private void initTitleView() {
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setOnClickListener(this);
		findViewById(R.id.rel_back).setOnClickListener(this);
		bt_shopingcart = findViewById(R.id.iv_shopingcart);
		bt_shopingcart.setOnClickListener(this);
		findViewById(R.id.iv_search).setOnClickListener(this);
		// titleRoot is kept as the anchor for the first-level popup.
		titleRoot = findViewById(R.id.title);
		setTitleViewShopingCartCount();
		
	}
	
	//去标题购物车的小红点
		private void setTitleViewShopingCartCount(){
			// The badge text is the cart count from user preferences, "0" when unset. Only the
			// first call builds the badge on the cart button and calls toggle; later calls just
			// replace the text, so this can run on every add to the cart.
			String str_count = FreshConstants.getUserShared(ClassActivity.this).getString("count","0");
			if(mBadgeView!=null){
				mBadgeView.setText(str_count);
			}else{
				mBadgeView = new BadgeView(ClassActivity.this, bt_shopingcart);
		        mBadgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
		        mBadgeView.setBadgeBackgroundColor(Color.RED);
		        mBadgeView.setTextColor(Color.WHITE);
		        mBadgeView.setText(str_count);
		        mBadgeView.setTextSize(12);
		        mBadgeView.toggle();
			}
		}
		
		BadgeView mBadgeView;
	
	
	private void showPopupWindow() {
		// Does nothing until the tree has loaded.
		if (allDataList != null) {
			PopAdapter localAdapter = new PopAdapter(this, null, allDataList);
			AdapterView.OnItemClickListener localOnItemClickListener = new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Choosing a first level clears the lower positions and firstId, so
					// initShowData opens at page 0, the all-goods entry.
					classPosition1 = position;
					classPosition2 = -1;
					classPosition3 = -1;
					firstId = null;
					initShowData();
					mPopupWindowFirst.dismiss();
				}
			};
			mPopupWindowFirst = PopWindowUtils.showListPopWindow(
					getApplicationContext(),
					R.layout.pop_list_layout, titleRoot,
					localOnItemClickListener, localAdapter,
					localAdapter.getCount(), 0);
			mPopupWindowFirst.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					mPopupWindowFirst.dismiss();
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rel_back:
			finish();
			break;
		case R.id.tv_title:
			showPopupWindow();
			break;
		case R.id.iv_search:
			Intent intent = new Intent(ClassActivity.this,SearchActivity.class);
			startActivity(intent);
			break;
		case R.id.iv_shopingcart:
			Intent intent2 = new Intent(ClassActivity.this,ShoppingCarNewActivity.class);
			startActivity(intent2);
			break;
		}
		
	}

	
	
	@Override
	protected void onStop() {
		super.onStop();
		// Drops pending requests tagged with this activity, the category fetch among them.
		// onRestart starts that fetch again while the tree is still missing.
		RequestManager.cancelAll(this);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Fetches only while the tree is still missing, which covers a request cancelled in onStop
		// before it answered.
		if(allDataList==null){
			initClassData();
		}
	}
	
	
	/****************************************************请求网络相关**************************************************/
	private void initClassData(){
		// GET request with no error listener; an answer whose result is not "1" is ignored, so the
		// screen stays empty. It is added with this activity so onStop can cancel it.
		StringRequest request = new StringRequest(
				"https://www.shop.example/mobile/v1/index/uri/catalog.product.getCategoryList", new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Map<String, Object> map = Utils.parseJsonStr(response);
						Object result = map.get("result");
						if ("1".equals(result)) {
							Map<String, Object> mapdata = (Map<String, Object>) Utils.parseJsonStr(response).get("data");
							allDataList = (List<Map<String, Object>>) mapdata.get("category_list");
							// initPosition must run before initShowData, because initShowData
							// reads the positions it sets.
							initPosition(cid);
							initShowData();
						}
					}
				}, null);
		
		RequestManager.addRequest(request, this);
	}
	
	/** 
	 * 设置预选择的 category  id
	 * ***/
	private void initPosition(String id){
		// An empty cid changes nothing, and a cid not found in the tree keeps the positions from
		// the intent.
		if(!TextUtils.isEmpty(id)){
			// positions starts as {0, -1, -1}, the form for no lower level chosen.
			int [] positions = new int[3];
			positions[1]=-1;
			positions[2]=-1;
			boolean found = getSearshPosition(allDataList, id, positions, 0);
			if(found){
				classPosition1 = positions[0];
				classPosition2 = positions[1];
				classPosition3 = positions[2];
			}
			
			Log.i("tag---------->",""+found+positions[0]+"-"+positions[1]+"-"+positions[2]);
		}
	}
	/*****递归 点击的id来查找在哪个位置
	 * 
	 * @param datas 数据
	 * @param id 想找的id（点击过来的）
	 * @param ps 返回的位置
	 * @param mark 表示这是第几级 从0开始到2
	 * @return 是否找到
	 */
	private boolean getSearshPosition(List<Map<String, Object>> datas,String id,int [] ps,int mark){
		// Depth-first search: ps[mark] is overwritten with each index visited at that level, so on
		// a hit it holds the path to the node, and the slots below the hit's level are reset to
		// -1. Example: a match at child index 2 of first-level 1 leaves {1, 2, -1}.
		int size = datas.size();
		for(int i=0;i<size;i++){
			// String.equals means an id value that is not a String, such as a number, never
			// matches.
			if(id.equals(datas.get(i).get("id"))){
				ps[mark] = i;
				if(mark==0){
					ps[1] = -1;
					ps[2] = -1;
				}
				if(mark==1)ps[2] = -1;
				return true;
				 
			}else{
				ps[mark] = i;
				List<Map<String, Object>> children = null;
				// A children value that is not a list makes the cast throw; the catch leaves
				// children null, so that node is treated as a leaf.
				try{
					children = (List<Map<String, Object>>) datas.get(i).get("children");
				}catch(Exception e){
					
				}
				if(children!=null&&getSearshPosition(children, id, ps, mark+1)){
					return true;
				}
			}
		}
		return false;
	}
}

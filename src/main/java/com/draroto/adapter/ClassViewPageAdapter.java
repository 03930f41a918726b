/*
 * Builds one ViewPager page for each top-level category in listmap. Each page has a product grid,
 * plus a flow layout of sub-category labels that ClassCenterFrameLayout move events show or hide,
 * and loads its products with a Volley string request. Built views are kept by position while
 * attached, and destroyItem drops both the view and any tapped title, so a page created again is
 * rebuilt and refetched. Tapping a label recolours the labels, clears the grid, refetches for that
 * label's id and stores its text as the page title, which getTitle prefers over titleListmap.
 * firstPosition must be set before that page is built for the passed id to apply.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.activity.classification.ClassActivity;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.activity.classification.view.ClassCenterFrameLayout;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.BGAFlowLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassViewPageAdapter extends PagerAdapter {

	/**
	 * Category entries, one page each; every entry is read for "id" and for "children", a list of
	 * maps with "id" and "text".
	 */
	private List<Map<String, Object>> listmap;
	/**
	 * Fallback titles indexed by page position and read by "text"; it must be set before getTitle
	 * is asked for a page with no tapped label.
	 */
	private List<Map<String, Object>> titleListmap;
	/**
	 * Page views keyed by position, added in instantiateItem and removed in destroyItem.
	 */
	private Map<Integer, View> map = new HashMap<Integer, View>();
	private Activity context;
	/**
	 * Category id passed by the caller; it is used for one page build and then set to null.
	 */
	private String id;
	/**
	 * Text of the label last tapped on each page, which overrides the fallback title until that
	 * page is destroyed.
	 */
	private Map<Integer, String> cacheTitle;
	// 使用传入id加载的页位置
	public int firstPosition;

	/**
	 * May be null; every call through it is checked first.
	 */
	private CallBack mCallBack;

	public ClassViewPageAdapter(ClassActivity activity,
			List<Map<String, Object>> listmap, String id) {
		this.context = activity;
		this.listmap = listmap;
		this.id = id;
		cacheTitle = new HashMap<>();
	}

	public void setTitleListmap(List<Map<String, Object>> listmap) {
		this.titleListmap = listmap;
	}

	public void putCacheTitle(int position, String title) {
		cacheTitle.put(position, title);
	}

	/**
	 * For example, after label "X" is tapped on page 2, getTitle(2) returns "X"; once page 2 is
	 * destroyed it returns titleListmap entry 2's "text" again.
	 */
	public String getTitle(int position) {
		if (cacheTitle.containsKey(position))
			return cacheTitle.get(position);
		else
			return titleListmap.get(position).get("text").toString();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return listmap.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		((ViewPager) container).removeView(map.get(position));
		map.remove(position);
		cacheTitle.remove(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		View view;
		// A view is reused only while its page has not been destroyed; otherwise the page is built
		// and its products requested again.
		if (!map.containsKey(position)) {
			view = initItemView(position);
			map.put(position, view);
		} else {
			view = map.get(position);
		}
		((ViewPager) container).addView(view);
		return view;
	}

	private View initItemView(final int position) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.ac_class_viewpger_item, null); 
		final GridView gridView = (GridView) view
				.findViewById(R.id.ac_class_item_list); 

		final BGAFlowLayout buttomView = (BGAFlowLayout) view
				.findViewById(R.id.ac_class_item_header2); 

		final View headerView = view.findViewById(R.id.ac_class_item_header);

		final View loadView = view.findViewById(R.id.load_view);

		// The grid starts with no data; the response listener fills it.
		final GridAdapter adapter = new GridAdapter(context, null);

		// Add-to-cart events from any grid cell are forwarded to the activity through mCallBack.
		adapter.setCallBack(new GridAdapter.CallBack() {
			@Override
			public void onCallBack() {
				//回调通知activity
				if (mCallBack != null)
					mCallBack.onAddShopingCart();
			}
		});

		gridView.setAdapter(adapter);

		ClassCenterFrameLayout mRoot = (ClassCenterFrameLayout) view
				.findViewById(R.id.ac_class_item_root);
		
		// The tag is set before id is cleared below, so on page firstPosition the label whose id equals the
		// passed id starts highlighted. Pages built later see whatever id holds at that time.
		gridView.setTag(id);

		// This list is read only inside the branch below, which runs only when "children" is
		// present.
		final List<Map<String, Object>> maps = (List<Map<String, Object>>) listmap.get(position).get("children"); 

		if (listmap.get(position).get("children") != null) {
			// Each child becomes one label built by getLabel; the labels share this page's grid
			// and load view.
			buttomView.removeAllViews();
			for (int i = 0; i < maps.size(); i++) {
				buttomView.addView(
						getLabel(maps.get(i).get("id").toString(),
								maps.get(i).get("text").toString(), position,
								gridView, loadView), new ViewGroup.MarginLayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		} else {
			// With no children the header starts hidden, and onMove then leaves it hidden because
			// the flow layout stays empty.
			headerView.setVisibility(View.GONE);
		}
		mRoot.setOnMoveListener(new ClassCenterFrameLayout.OnMoveListener() {

			@Override
			public void onMove(int TYPE) {
				// TYPE 1 shows the header, 0 hides it, and any other value changes nothing.
				if (buttomView.getChildCount() == 0) {
					return;
				}
				// 1 显示头部，0 隐藏头部
				if (TYPE == 1) {
					headerView.setVisibility(View.VISIBLE);
				} else if (TYPE == 0) {
					headerView.setVisibility(View.GONE);
				}
			}
		});
		String categoryid = null;
		// The passed id is used only once, for page firstPosition, and is then cleared, so a rebuilt page firstPosition
		// loads its own category id. categoryid stays null when the entry has no "id".
		if (!TextUtils.isEmpty(id) && position == firstPosition) {
			categoryid = this.id;
			this.id = null;
		} else if (listmap.get(position).get("id") != null) {
			categoryid = listmap.get(position).get("id").toString();
		}
		// Runs on every build, so a page re-created after destroyItem fetches its products again.
		getContentProductRequest(categoryid, adapter, gridView, loadView);
		return view;

	}

	private TextView getLabel(final String id, final String text,
			final int position, final GridView gridView, final View loadview) { 
		final TextView label = new TextView(context);
		// Compares against the grid's tag, so only the label whose id equals the id passed in for
		// firstPosition starts green.
		if (gridView.getTag() != null
				&& gridView.getTag().toString().equals(id)) {
			label.setTextColor(0xff499c36);
			gridView.getTag();
		} else {
			label.setTextColor(0xff313331); 
		}

		label.setBackgroundResource(R.drawable.selector_ac_ca_two); 

		label.setGravity(Gravity.CENTER);
		label.setSingleLine(true);
		label.setEllipsize(TextUtils.TruncateAt.END);
		// Five dp of padding on every side, converted to pixels for this screen.
		int padding = BGAFlowLayout.dp2px(context, 5);
		label.setPadding(padding, padding, padding, padding);
		label.setText(text); 

		label.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Every child of the flow layout comes from getLabel, so each can be cast to
				// TextView and reset to the default colour before this one turns green.
				ViewGroup vg = (ViewGroup) label.getParent();
				for (int i = 0; i < vg.getChildCount(); i++) {
					((TextView) vg.getChildAt(i)).setTextColor(0xff313331); 
				}
				label.setTextColor(0xff499c36);
				GridAdapter adapter = (GridAdapter) gridView.getAdapter();
				// Clears the old products and hides the load view while the new request for this
				// label's id runs.
				adapter.setData(null);
				adapter.notifyDataSetChanged();
				changeViewState(loadview, false);
				getContentProductRequest(id, adapter, gridView, loadview);
				// Stores the title before notifying, so a getTitle call made from dataChangeNotify
				// already sees the new text.
				cacheTitle.put(position, text);
				if (mCallBack != null)
					mCallBack.dataChangeNotify(text);

			}
		});

		return label; 
	}

	private void getContentProductRequest(final String categoryid,
			final GridAdapter adapter, final GridView gridView,
			final View loaView) {
		String ad_url = "https://www.shop.example/mobile/v1/index/uri/cache/catalog.product.getCategoryProducts";

		Map<String, String> params = new HashMap<String, String>();
		// categoryid may be null here, which puts a null value into the request parameters.
		params.put("categoryid", categoryid);
		Log.i("getContentProductRequest-->categoryid", String.valueOf(categoryid));

		// Each request gets its own loading dialog; failures to show or dismiss it are swallowed.
		final Dialog progressDialog = Utils.LoadingDialog2(context);
		try {
			progressDialog.show();
		} catch (Exception e) {
		}

		StringRequest request = new StringRequest(ad_url, params,
				new Response.Listener<String>() {
					// Held per listener, so the item click handler opens products from the
					// response that set it.
					private List<Map<String, Object>> listmap_data;

					@Override
					public void onResponse(String result) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
						try {
							// This parse only logs the response; a parse failure is printed and
							// processing continues.
							JSONObject jsonObj = new JSONObject(result);

							Log.i("getContentProductRequest",
									jsonObj.toString());
						} catch (JSONException e1) {
							e1.printStackTrace();
						}

						// Only a "result" of "1" changes the page; any other value just leaves the
						// dismissed dialog and the current views as they are.
						if (Utils.parseJsonStr(result).get("result").toString()
								.equals("1")) {
							Map<String, Object> map = (Map<String, Object>) Utils
									.parseJsonStr(result).get("data");
							if (!map.containsKey("product_list")) {
								// A missing "product_list" or "product_info" shows the load view
								// instead of products.
								Toast.makeText(context, "服务器异常", Toast.LENGTH_LONG).show();
								changeViewState(loaView, true);
								return;
							}
							Map<String, Object> product_list_map = (Map<String, Object>) map
									.get("product_list"); 
							if (!product_list_map.containsKey("product_info")) {
								Toast.makeText(context, "服务器异常", Toast.LENGTH_LONG).show();
								changeViewState(loaView, true);
								return;
							}
							// The load view is hidden first and shown again only if the product
							// list turns out to be null or empty.
							changeViewState(loaView, false);
							listmap_data = (List<Map<String, Object>>) product_list_map
									.get("product_info"); 
							if (listmap_data != null
									&& listmap_data.size() != 0) {
								adapter.setData(listmap_data);
								// The click listener is replaced on every non-empty response, so
								// taps follow the newest list.
								gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(
											AdapterView<?> parent, View view,
											int position, long id) {
										// Missing fields are sent as empty strings; the
										// "categoryid" extra carries the product's "categories"
										// value, not the page's category id.
										String str_product_id = "";
										String sku = "";
										String str_categories = "";
										if (listmap_data.get(position).get(
												"product_id") != null) {
											str_product_id = listmap_data.get(
													position).get("product_id")
													.toString();
										}
										if (listmap_data.get(position).get("sku") != null) {
											sku = listmap_data.get(position).get(
													"sku").toString();
										}
										if (listmap_data.get(position).get(
												"categories") != null) {
											str_categories = listmap_data.get(
													position).get("categories")
													.toString();
										}

										Intent intent = new Intent(context,
												ProductDetailsActivity.class);
										intent.putExtra("productid",
												str_product_id);
										intent.putExtra("categoryid",
												str_categories);
										intent.putExtra("sku", sku);
										context.startActivity(intent);
									}
								});
							} else {
								changeViewState(loaView, true);
							}
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							progressDialog.dismiss();
						} catch (Exception e) {
						}
						// A network error shows a toast only; the grid and load view keep their
						// state.
						Toast.makeText(context, "获取失败", Toast.LENGTH_LONG).show();
					}
				});
		request.setShouldCache(false);
		executeRequest(request);
	}

	public void executeRequest(Request request) {
		// The request is passed to RequestManager together with this adapter.
		RequestManager.addRequest(request, this);
	}

	public void changeViewState(View view, boolean isShow) {
		// true makes the view VISIBLE, false makes it GONE.
		view.setVisibility(isShow ? View.VISIBLE : View.GONE);
	}

	public CallBack getmCallBack() {
		return mCallBack;
	}

	public void setmCallBack(CallBack mCallBack) {
		this.mCallBack = mCallBack;
	}

	/**
	 * dataChangeNotify receives the tapped label's text; onAddShopingCart is relayed from
	 * GridAdapter.
	 */
	public interface CallBack {

		public void dataChangeNotify(String title);

		public void onAddShopingCart();
	}
}

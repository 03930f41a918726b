/*
 * Builds a vertical column of product rows for one home-page section map, shows the section header
 * only on the first row, and opens either the category screen from the header or the product
 * details screen from a row. getView stores the context and section map in fields before building
 * rows, since getItemView reads the section's categoryid and category_name through them. Each row
 * holds two content panels, one picked by the section's ui_type, which share one listener and
 * carry the same comma-joined product id, sku and category id tag. Every getView call also logs
 * the product list as JSON.
 */
package com.draroto.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.draroto.activity.R;
import com.draroto.activity.classification.ClassActivity;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.utils.Log;

import java.util.List;
import java.util.Map;

/**
 * item8
 *
 */
public class IndexListLastNewItem implements View.OnClickListener{
	
	private Context context;
	/**
	 * Section map from the latest getView call, read by getItemView for the type label and the row
	 * tags.
	 */
	private Map<String, Object> list;
	private final String TYPE_ID = "305";
	/**
	 * The view fields are reassigned for every row, so after getView they point at the last row
	 * built.
	 */
	private ImageView iv_proImg2;
	private LinearLayout ll_indexListItem;
	private LinearLayout ll_indexListItem2;
	private LinearLayout ll_indexListItem3;
	private RelativeLayout rel_last_news;
	/**
	 * Name and categoyId are read when the header is clicked, not when its listener is made, so
	 * they hold the values from the latest getItemView; rows of one section share them, but a
	 * later getView on the same instance changes what earlier headers open.
	 */
	private String Name;
	private String categoyId;
	
	/**
	 * 
	 * @param mapItem 具体item的信息
	 * @param indexProInfo item上级的信息
	 */
	private View getItemView(int pos,Map<String, Object> mapItem,Map<String, Object> indexProInfo){
		
		// Inflates one row; pos decides whether the section header shows, and mapItem supplies the
		// product fields.
		View v = LayoutInflater.from(context).inflate(R.layout.index_list_item_lastnew, null);
		
		ll_indexListItem = (LinearLayout) v.findViewById(R.id.ll_indexListItem);
		ll_indexListItem3 = (LinearLayout) v.findViewById(R.id.ll_indexListItem3);
		ll_indexListItem2 = (LinearLayout) v.findViewById(R.id.ll_indexListItem2);
		iv_proImg2 = (ImageView) v.findViewById(R.id.iv_proImg2);
		
		ll_indexListItem3.setOnClickListener(this);
		ll_indexListItem2.setOnClickListener(this);
		
		// type_8 shows the second panel with the product's appimage; any other ui_type shows the
		// third panel instead.
		if(indexProInfo.get("ui_type").toString().equals("type_8")){
			ll_indexListItem3.setVisibility(View.GONE);
			ll_indexListItem2.setVisibility(View.VISIBLE);
			
			loadImg(iv_proImg2, mapItem.get("appimage").toString());
			
		}else{
			ll_indexListItem3.setVisibility(View.VISIBLE);
			ll_indexListItem2.setVisibility(View.GONE);
		}
		
		// Two specific category names swap in their own icon drawables; other names keep the
		// layout's icon.
		if(indexProInfo.get("category_name").toString().equals("蔬菜宅配")){
			ImageView iv_proTypeIcon = (ImageView) v.findViewById(R.id.iv_proTypeIcon);
			iv_proTypeIcon.setImageResource(R.drawable.vegetab);
		}
		
		if(indexProInfo.get("category_name").toString().equals("两鲜推荐")){
			ImageView iv_proTypeIcon = (ImageView) v.findViewById(R.id.iv_proTypeIcon);
			iv_proTypeIcon.setImageResource(R.drawable.vip);
		}
		
		
		

		ImageView iv_proImg = (ImageView) v.findViewById(R.id.iv_proImg);
		loadImg(iv_proImg, mapItem.get("image").toString().replace("", ""));
		
		ImageView iv_guoqi = (ImageView) v.findViewById(R.id.iv_guoqi);
		loadImg(iv_guoqi, mapItem.get("national_flag").toString());
		
		TextView tv_proType = (TextView) v.findViewById(R.id.tv_proType);
		
		
		rel_last_news = (RelativeLayout)v.findViewById(R.id.rel_last_news);
		categoyId = indexProInfo.get("categoryid").toString();
		Name = indexProInfo.get("category_name").toString();
		// Every row gets its own header listener, but only the first row's header is visible and
		// can be tapped.
		rel_last_news.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,ClassActivity.class);
				intent.putExtra("cid", categoyId);
				intent.putExtra("name", Name);
				context.startActivity(intent);				
			}
		});
		
		
		// With products A, B and C, only A's row shows the header.
		if(pos == 0){
			rel_last_news.setVisibility(View.VISIBLE);
		}else{
			rel_last_news.setVisibility(View.GONE);
		}

		
		// The type label reads the category name from the list field rather than the indexProInfo
		// argument; getView makes them the same map.
		tv_proType.setText(list.get("category_name").toString());
		
		// Simple products take name, description and prices from the product map; the price
		// prefers a non-empty special_price over price.
		if(mapItem.get("type").equals("simple")){
			TextView tv_proName = (TextView) v.findViewById(R.id.tv_proName);
			tv_proName.setText(mapItem.get("name").toString());
			
			TextView tv_standard = (TextView) v.findViewById(R.id.tv_standard);
			tv_standard.setText(mapItem.get("short_description").toString());
			
			TextView tv_price = (TextView) v.findViewById(R.id.tv_price);
			
			if(mapItem.get("special_price")==null||mapItem.get("special_price").toString().equals("")){
				tv_price.setText(Utils.initNumber(mapItem.get("price").toString()));
			}else{
				tv_price.setText(Utils.initNumber(mapItem.get("special_price").toString()));
			}
			
			TextView tv_old = (TextView) v.findViewById(R.id.tv_old);
			
			if(mapItem.get("msrp") != null){
				tv_old.setText(Utils.initNumber(mapItem.get("msrp").toString()));
			}
			
			// This chain sets tv_old on every path, using msrp through initNumber2 when it is
			// present, non-null and non-empty and price otherwise, so it decides the final text.
			if(mapItem.containsKey("msrp")){
				if(mapItem.get("msrp")!=null){
					if(!mapItem.get("msrp").toString().equals("")){
						tv_old.setText(Utils.initNumber2(mapItem.get("msrp").toString()));
					}else{
						tv_old.setText(Utils.initNumber2(mapItem.get("price").toString()));
					}
				}else{
					tv_old.setText(Utils.initNumber2(mapItem.get("price").toString()));
				}
			}else{
				tv_old.setText(Utils.initNumber2(mapItem.get("price").toString()));
			}
		}else{
			// Other types take every field except the description from the first bundle entry, and
			// only when bundle_list has at least one entry; otherwise the text views stay as
			// inflated.
			List<Map<String,Object>> bundle_list = (List<Map<String, Object>>) mapItem.get("bundle_list");
			if(bundle_list != null){
				if(bundle_list.size() > 0){
					TextView tv_proName = (TextView) v.findViewById(R.id.tv_proName);
					tv_proName.setText(bundle_list.get(0).get("name").toString());
					
					TextView tv_standard = (TextView) v.findViewById(R.id.tv_standard);
					tv_standard.setText(mapItem.get("short_description").toString());
					
					TextView tv_price = (TextView) v.findViewById(R.id.tv_price);
					if(bundle_list.get(0).get("special_price")==null||bundle_list.get(0).get("special_price").toString().equals("")){
						tv_price.setText(Utils.initNumber(bundle_list.get(0).get("price").toString()));
					}else{
						tv_price.setText(Utils.initNumber(bundle_list.get(0).get("special_price").toString()));
					}
					
					TextView tv_old = (TextView) v.findViewById(R.id.tv_old);
					
					if(bundle_list.get(0).containsKey("msrp")){
						if(bundle_list.get(0).get("msrp")!=null){
							if(!bundle_list.get(0).get("msrp").toString().equals("")){
								tv_old.setText(Utils.initNumber2(bundle_list.get(0).get("msrp").toString()));
							}else{
								tv_old.setText(Utils.initNumber2(bundle_list.get(0).get("price").toString()));
							}
						}else{
							tv_old.setText(Utils.initNumber2(bundle_list.get(0).get("price").toString()));
						}
					}else{
						tv_old.setText(Utils.initNumber2(bundle_list.get(0).get("price").toString()));
					}
				}
			}
		}
		
		// Both panels get the same tag, so onClick opens the same product whichever one is
		// visible.
		ll_indexListItem2.setTag(mapItem.get("product_id").toString() + "," + mapItem.get("sku").toString() + "," + list.get("categoryid").toString());
		ll_indexListItem3.setTag(mapItem.get("product_id").toString() + "," + mapItem.get("sku").toString() + "," + list.get("categoryid").toString());
		
		return v;
	}
	
	/**
	 * 设置图片
	 * @param imageView
	 * @param imageUrl
	 */
	private void loadImg(ImageView imageView,String imageUrl){
		if(imageUrl!=null&&!"".equals(imageUrl)){
			ImageLoader.getInstance().displayImage(imageUrl, imageView, ImageLoadOptions.getOptions(0));
		}
	}
	
	/**
	 * Requires product_list to be a map with a product_info list; an empty list returns an empty
	 * column.
	 */
	public View getView(Context context,Map<String, Object> indexProInfo){
		
		this.context = context;
		this.list = indexProInfo;
		
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		List<Map<String,Object>> products = (List<Map<String, Object>>) ((Map<String,Object>) indexProInfo.get("product_list")).get("product_info");
		// Logs the whole product list, serialized with fastjson, on each call.
		Log.e("localIterators是多少********", JSON.toJSONString(products));
		if(products.size() != 0){
			for (int i = 0; i < products.size(); i++) {
				// The first row gets a top margin of -1 pixel and later rows 8 pixels, and every
				// row fills the parent's width and height.
				if (i==0) {
					View vv = getItemView(i,products.get(i),indexProInfo);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					params.setMargins(0, -1, 0, 0);
					vv.setLayoutParams(params);
					ll.addView(vv);
				}else{
					View vv = getItemView(i,products.get(i),indexProInfo);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
					params.setMargins(0, 8, 0, 0);
					vv.setLayoutParams(params);
					ll.addView(vv);
				}
			}
		}
		
		return ll;
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		// The tag is read and split before the id check, so any view using this listener needs a
		// three-part tag; only the two panels are given this listener.
		String proInfo = v.getTag().toString();
		String[] arr = proInfo.split(",");
		switch (v.getId()) {
		// Both panel ids start the details screen with the same three extras.
		case R.id.ll_indexListItem2:
			intent = new Intent(context,ProductDetailsActivity.class);
			intent.putExtra("productid", arr[0]);
			intent.putExtra("sku", arr[1]);
			intent.putExtra("categoryid", arr[2]);
			context.startActivity(intent);
			break;
		case R.id.ll_indexListItem3:
			intent = new Intent(context,ProductDetailsActivity.class);
			intent.putExtra("productid", arr[0]);
			intent.putExtra("sku", arr[1]);
			intent.putExtra("categoryid", arr[2]);
			context.startActivity(intent);
			break;

		default:
			break;
		}
	}
}

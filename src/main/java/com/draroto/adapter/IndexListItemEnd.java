/*
 * Inflates a single section card from one home-page section map, showing its category name and
 * only the first product's image, and opens that product's details when the image is tapped.
 * getView stores the context, section map and product list in fields and must run before onClick.
 */
package com.draroto.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.utils.ImageLoadOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

/**
 * item5
 *
 */
public class IndexListItemEnd implements View.OnClickListener{
	
	private Context context;
	private Map<String, Object> list;
	/**
	 * The section's product_info list; getProInfo indexes into it, so it needs at least one entry.
	 */
	private List<Map<String, Object>> proInfo;
	
	private Map<String, Object> getProInfo(int postion){
		return proInfo.get(postion);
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
	
	public View getView(Context context,Map<String, Object> indexProInfo){
		this.context = context;
		list = indexProInfo;
		proInfo = (List<Map<String, Object>>) ((Map<String,Object>) indexProInfo.get("product_list")).get("product_info");
		View v = LayoutInflater.from(context).inflate(R.layout.index_list_item5, null);
		
		TextView tv_proType = (TextView) v.findViewById(R.id.tv_proType);
		tv_proType.setText(indexProInfo.get("category_name").toString());
		
		ImageView iv_more = (ImageView) v.findViewById(R.id.tv_more);
		// Holds categoryid and category_name joined by a comma; string concatenation turns a null
		// value into the text null rather than throwing.
		iv_more.setTag(indexProInfo.get("categoryid") + "," + indexProInfo.get("category_name"));
		
		ImageView iv_pro1 = (ImageView) v.findViewById(R.id.iv_pro1);
		loadImg(iv_pro1, getProInfo(0).get("appimage").toString());
		iv_pro1.setOnClickListener(this);
		iv_pro1.setTag(getProInfo(0).get("product_id") + "," + getProInfo(0).get("sku") + "," + indexProInfo.get("categoryid"));
		
		return v;
	}

	@Override
	public void onClick(View v) {
		// Only the first product's image is handled; other ids fall through with no action. Its
		// tag splits into product id, sku and category id.
		switch (v.getId()) {
		case R.id.iv_pro1:
			String proInfo = v.getTag().toString();
			String[] arr = proInfo.split(",");
			Intent intent = new Intent(context,ProductDetailsActivity.class);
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

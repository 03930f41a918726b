/*
 * Builds a vertical, white-backed column of product rows for one home-page section map, one row
 * per entry in its product_list.product_info list, and opens the product details screen when a row
 * is tapped. getView stores the Activity and section map in fields before it creates rows, because
 * getItemView reads the section's categoryid from that field and onClick needs the Activity, so
 * onClick only works after getView. Each row carries a comma-joined tag of product id, sku and
 * category id that onClick splits back into intent extras. The section's ui_type picks a badge and
 * whether a countdown is shown.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.Utils;
import com.draroto.view.TimeView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * item3/timeLimit
 *
 */
public class IndexListItem implements View.OnClickListener{
	
	/**
	 * Set by getView and used to inflate rows; onClick also uses it to start the details screen.
	 */
	private Activity context;
	/**
	 * The section map passed to getView, read again by getItemView for the categoryid in each
	 * row's tag.
	 */
	private Map<String, Object> list;
	/**
	 * typeView and countdownView are reassigned for every row, so after getView they point at the
	 * last row built.
	 */
	private TimeView countdownView;
	private TextView typeView;
	
	/**
	 * Parses text in the pattern year-month-day hours:minutes:seconds; any parse failure prints
	 * the stack trace and returns null instead of throwing.
	 */
	private Date convertStrToDate(String strDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date = sdf.parse(strDate);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Passes the parsed time to the TimeView as epoch milliseconds; when parsing fails the view is
	 * left as inflated.
	 */
	private void datesOffset(String fdate,TimeView tv) {
		Date fromDate =  convertStrToDate(fdate);
		if(fromDate!=null){
			tv.setTime(fromDate.getTime());
		}
	}
	
	/**
	 * Inflates one row and fills it from the product map, using the section map only for ui_type.
	 * The keys image, national_flag, name, product_id and sku are read with toString, so each must
	 * be present and non-null.
	 */
	private View getItemView(Map<String, Object> proInfo,Map<String, Object> indexProInfo){
		View v = LayoutInflater.from(context).inflate(R.layout.index_list_item3, null);
		
		ImageView iv_proImg = (ImageView) v.findViewById(R.id.iv_proImg);
		loadImg(iv_proImg, proInfo.get("image").toString().replace("",""));
		
		ImageView iv_guoqi = (ImageView) v.findViewById(R.id.iv_guoqi);
		loadImg(iv_guoqi, proInfo.get("national_flag").toString());
		
		typeView = (TextView) v.findViewById(R.id.tv_proType);
		countdownView = (TimeView) v.findViewById(R.id.tv_shengyushijian);
		
		// type_1 shows the limit badge and counts down to special_price_to_date, or shows a fixed
		// ended text when that key is null; a ui_type other than type_1 or type_2 leaves the badge
		// and countdown as inflated.
		if(indexProInfo.get("ui_type").toString().equals("type_1")){
			typeView.setBackgroundResource(R.drawable.home_limit);
			if(proInfo.get("special_price_to_date")!=null){
				datesOffset(proInfo.get("special_price_to_date").toString(),countdownView);
			}else{
				countdownView.setText("活动结束");
			}
			
		}
		if(indexProInfo.get("ui_type").toString().equals("type_2")){
			typeView.setBackgroundResource(R.drawable.home_new);
			countdownView.setVisibility(View.GONE);
		}
		
		TextView tv_proName = (TextView) v.findViewById(R.id.tv_proName);
		tv_proName.setText(proInfo.get("name").toString());
		
		// Simple products take all text from the product map; the price prefers a non-empty
		// special_price, e.g. special_price "" with price "9.9" formats "9.9".
		if(proInfo.get("type").equals("simple")){
			
			TextView tv_standard = (TextView) v.findViewById(R.id.tv_standard);
			tv_standard.setText(proInfo.get("short_description").toString());
			
			TextView tv_price = (TextView) v.findViewById(R.id.tv_price);
			if(proInfo.get("special_price")==null||proInfo.get("special_price").toString().equals("")){
				tv_price.setText(Utils.initNumber(proInfo.get("price").toString()));
			}else{
				tv_price.setText(Utils.initNumber(proInfo.get("special_price").toString()));
			}
			
			// The reference-price line falls back to price unless msrp is present, non-null and
			// non-empty; every path sets it.
			if(proInfo.containsKey("msrp")){
				if(proInfo.get("msrp") != null){
					if(!proInfo.get("msrp").toString().equals("")){
						TextView tv_originalPrice = (TextView) v.findViewById(R.id.tv_originalPrice_a);
						tv_originalPrice.setText("市场参考价￥" + Utils.initNumber2(proInfo.get("msrp").toString()));
					}else{
						TextView tv_originalPrice = (TextView) v.findViewById(R.id.tv_originalPrice_a);
						tv_originalPrice.setText("市场参考价￥" + Utils.initNumber2(proInfo.get("price").toString()));
					}
				}else{
					TextView tv_originalPrice = (TextView) v.findViewById(R.id.tv_originalPrice_a);
					tv_originalPrice.setText("市场参考价￥" + Utils.initNumber2(proInfo.get("price").toString()));
				}
			}else{
				TextView tv_originalPrice = (TextView) v.findViewById(R.id.tv_originalPrice_a);
				tv_originalPrice.setText("市场参考价￥" + Utils.initNumber2(proInfo.get("price").toString()));
			}
		}else{
			// Other types fill text only when bundle_list has entries: description and price still
			// come from the product map, but the reference price uses the first bundle's msrp or
			// price. A null or empty list leaves these views as inflated.
			List<Map<String,Object>> bundle_list = (List<Map<String, Object>>) proInfo.get("bundle_list");
			if(bundle_list != null){
				if(bundle_list.size() > 0){
					TextView tv_standard = (TextView) v.findViewById(R.id.tv_standard);
					tv_standard.setText(proInfo.get("short_description").toString());
					
					TextView tv_price = (TextView) v.findViewById(R.id.tv_price);
					if(proInfo.get("special_price")==null||proInfo.get("special_price").toString().equals("")){
						tv_price.setText(Utils.initNumber(proInfo.get("price").toString()));
					}else{
						tv_price.setText(Utils.initNumber(proInfo.get("special_price").toString()));
					}
					
					if(bundle_list.get(0).containsKey("msrp")){
						if(bundle_list.get(0).get("msrp")!=null){
							if(!bundle_list.get(0).get("msrp").toString().equals("")){
								TextView tv_originalPrice = (TextView) v.findViewById(R.id.tv_originalPrice_a);
								tv_originalPrice.setText("市场参考价￥" + Utils.initNumber2(bundle_list.get(0).get("msrp").toString()));
							}else{
								TextView tv_originalPrice = (TextView) v.findViewById(R.id.tv_originalPrice_a);
								tv_originalPrice.setText("市场参考价￥" + Utils.initNumber2(bundle_list.get(0).get("price").toString()));
							}
						}else{
							TextView tv_originalPrice = (TextView) v.findViewById(R.id.tv_originalPrice_a);
							tv_originalPrice.setText("市场参考价￥" + Utils.initNumber2(bundle_list.get(0).get("price").toString()));
						}
					}else{
						TextView tv_originalPrice = (TextView) v.findViewById(R.id.tv_originalPrice_a);
						tv_originalPrice.setText("市场参考价￥" + Utils.initNumber2(bundle_list.get(0).get("price").toString()));
					}
				}
			}
		}
		
		// The tag packs product id, sku and category id with commas, e.g. 12, A1 and 7 give
		// "12,A1,7", which onClick splits into three extras.
		v.setOnClickListener(this);
		v.setTag(proInfo.get("product_id").toString() + "," + proInfo.get("sku").toString() + "," + list.get("categoryid").toString());
		
		return v;
	}
	
	/**
	 * 设置图片
	 * @param imageView
	 * @param imageUrl
	 */
	private void loadImg(ImageView imageView,String imageUrl){
		// Null or empty URLs are skipped so the view keeps its layout image; otherwise Universal
		// Image Loader loads it with options built from the lodding drawable.
		if(imageUrl!=null&&!"".equals(imageUrl)){
			ImageLoader.getInstance().displayImage(imageUrl, imageView, ImageLoadOptions.getOptions(R.drawable.lodding));
		}
	}
	
	public View getView(Activity context,Map<String, Object> indexProInfo){
		
		this.context = context;
		this.list = indexProInfo;
		
		LinearLayout ll = new LinearLayout(context);
		ll.setBackgroundColor(Color.WHITE);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		// product_list must be a map holding a product_info list; rows are added in list order,
		// and an empty list gives an empty column.
		List<Map<String,Object>> products = (List<Map<String, Object>>) ((Map<String,Object>) indexProInfo.get("product_list")).get("product_info");
		for (int i = 0; i < products.size(); i++) {
			View vv = getItemView(products.get(i),indexProInfo);
			ll.addView(vv);
		}
		
		return ll;
	}

	@Override
	public void onClick(View v) {
		// The tag must split into at least three comma-separated parts for arr[0] to arr[2].
		String proInfo = v.getTag().toString();
		String[] arr = proInfo.split(",");
		Intent intent = new Intent(context,ProductDetailsActivity.class);
		intent.putExtra("productid", arr[0]);
		intent.putExtra("sku", arr[1]);
		intent.putExtra("categoryid", arr[2]);
		context.startActivity(intent);
	}
}

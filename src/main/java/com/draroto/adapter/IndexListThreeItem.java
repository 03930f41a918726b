/*
 * Builds one list section, a category header and three products, from a map whose
 * product_list.product_info list must hold at least three product maps. getView inflates the
 * layout and fills every view. It also stores each product's productid, sku and categoryid as a
 * comma-joined tag on that product's clickable row, and onClick splits the tag back into extras
 * for ProductDetailsActivity. The header row opens ClassActivity with the category id and name
 * kept in fields. Because getView overwrites context, proInfo and those fields, an instance acts
 * for the section it built last, and getView must run before any click.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.draroto.activity.R;
import com.draroto.activity.classification.ClassActivity;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

public class IndexListThreeItem implements View.OnClickListener{

	/**
	 * Product maps taken from product_list.product_info; getProInfo indexes it directly, so
	 * indices 0 to 2 must exist or get throws IndexOutOfBoundsException.
	 */
	private List<Map<String, Object>> proInfo;
	private Activity context;
	private ImageView iv_proImg3;
	private RelativeLayout rl_list;
	/**
	 * Read by the header listener when the click happens, not when the listener is created, so a
	 * later getView on the same instance changes where an earlier header leads.
	 */
	private String categoyId;
	private String Name;
	private LinearLayout ll_indexListItem;
	private LinearLayout ll_indexListItem2;
	
	private Map<String, Object> getProInfo(int i) {
		return proInfo.get(i);
	}
	
	/**
	 * Skips a null or empty URL and leaves whatever image the view already has; otherwise it loads
	 * through the shared ImageLoader with options built from banner_default.
	 */
	private void loadImg(ImageView iv,String url){
		if(url != null && !"".equals(url)){
			ImageLoader.getInstance().displayImage(url, iv, ImageLoadOptions.getOptions(R.drawable.banner_default));
		}
	}
	
	public View getView(Activity context,Map<String, Object> indexProInfo){
		this.context=context;
		// The casts assume product_list is a map and product_info is a list of maps; a missing
		// product_list key gives a NullPointerException on the next line.
		Map<String, Object> maps=(Map<String, Object>) indexProInfo.get("product_list");
		proInfo=(List<Map<String, Object>>) maps.get("product_info");
		View view=LayoutInflater.from(context).inflate(R.layout.index_list_item4, null);
		//第一个商品条目
		//水果：fruits 生鲜：seafood 肉禽蛋：meat-poultry
		ll_indexListItem=(LinearLayout) view.findViewById(R.id.ll_indexListItem);
		ll_indexListItem2=(LinearLayout) view.findViewById(R.id.ll_indexListItem2);
		ll_indexListItem.setOnClickListener(this);
		// Both first-product rows get the same tag, because only one of them stays visible
		// depending on ui_type. onClick splits the tag on commas by position, so none of the three
		// values may contain a comma.
		ll_indexListItem.setTag(getProInfo(0).get("product_id")+","+getProInfo(0).get("sku")+","+indexProInfo.get("categoryid"));
		ll_indexListItem2.setOnClickListener(this);
		ll_indexListItem2.setTag(getProInfo(0).get("product_id")+","+getProInfo(0).get("sku")+","+indexProInfo.get("categoryid"));
		// Only these three keys change the icon; any other category_key leaves it as inflated, and
		// a missing key throws on toString.
		if(indexProInfo.get("category_key").toString().equals("fruits")){
			ImageView fruit=(ImageView) view.findViewById(R.id.iv_proTypeIcon);
			fruit.setImageResource(R.drawable.fruit);
		}
		if(indexProInfo.get("category_key").toString().equals("seafood")){
			ImageView sea=(ImageView) view.findViewById(R.id.iv_proTypeIcon);
			sea.setImageResource(R.drawable.sea);
		}
		if(indexProInfo.get("category_key").toString().equals("meat-poultry")){
			ImageView mear=(ImageView) view.findViewById(R.id.iv_proTypeIcon);
			mear.setImageResource(R.drawable.mear);
		}
		rl_list=(RelativeLayout) view.findViewById(R.id.rl_list);
		//第二个商品条目
		LinearLayout ll_pro2=(LinearLayout) view.findViewById(R.id.ll_pro2);
		ll_pro2.setOnClickListener(this);
		ll_pro2.setTag(getProInfo(1).get("product_id")+","+getProInfo(1).get("sku")+","+indexProInfo.get("categoryid"));
		//第三个商品条目
		LinearLayout ll_pro3=(LinearLayout) view.findViewById(R.id.ll_pro3);
		ll_pro3.setOnClickListener(this);
		ll_pro3.setTag(getProInfo(2).get("product_id")+","+getProInfo(2).get("sku")+","+indexProInfo.get("categoryid"));
		//设置商品分类的名称行
		TextView tv_proType=(TextView) view.findViewById(R.id.tv_proType);
		tv_proType.setText(indexProInfo.get("category_name").toString());
		TextView tv_more=(TextView) view.findViewById(R.id.tv_more);
		// The more label's tag joins the category id and name with a comma; no listener is
		// attached to it here.
		tv_more.setTag(indexProInfo.get("categoryid").toString()+","+indexProInfo.get("category_name").toString());
		// Kept in fields so that the header listener below can read them when it is clicked.
		categoyId=indexProInfo.get("categoryid").toString();
		Name=indexProInfo.get("category_name").toString();
		rl_list.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent in=new Intent(IndexListThreeItem.this.context,ClassActivity.class);
				in.putExtra("cid", categoyId);
				in.putExtra("name", Name);
				IndexListThreeItem.this.context.startActivity(in);
				
			}
		});
		//商品图片
		Map<String, Object> indexProInfo1=getProInfo(0);
		ImageView iv_proImg=(ImageView) view.findViewById(R.id.iv_proImg);
		iv_proImg3 = (ImageView) view.findViewById(R.id.iv_proImg3);
		ImageView iv_guoqi=(ImageView) view.findViewById(R.id.iv_guoqi);
		TextView tv_proName=(TextView) view.findViewById(R.id.tv_proName);
		TextView tv_standard=(TextView) view.findViewById(R.id.tv_standard);
		//商品价格
		TextView tv_price=(TextView) view.findViewById(R.id.tv_price);
		TextView tv_old=(TextView) view.findViewById(R.id.tv_old);
		ImageView iv_pro5=(ImageView) view.findViewById(R.id.iv_pro5);
		ImageView iv_pro6=(ImageView) view.findViewById(R.id.iv_pro6);
		loadImg(iv_proImg,indexProInfo1.get("image").toString());
		
		// Unlike loadImg, the flag URL is not checked for null or empty, and the transparent
		// touming options are used instead of banner_default.
		ImageLoader.getInstance().displayImage(indexProInfo1.get("national_flag").toString(), iv_guoqi, ImageLoadOptions.getOptions(R.drawable.touming));
		tv_proName.setText(indexProInfo1.get("name").toString());
		tv_standard.setText(indexProInfo1.get("short_description").toString());
		// The first product always shows its regular price, while the second and third prefer
		// special_price.
		tv_price.setText(Utils.initNumber(indexProInfo1.get("price").toString()));
		// Without msrp, the old-price text keeps whatever the layout gives it.
		if(indexProInfo1.get("msrp") != null){
			tv_old.setText(Utils.initNumber(indexProInfo1.get("msrp").toString()));
		}
		
		
		//type_7的显示样式
		if(indexProInfo.get("ui_type").equals("type_7")){
			// In the type_7 style, a null or empty appimage makes iv_proImg3 INVISIBLE, so it
			// still takes its space but shows nothing. ui_type must be non-null, because equals is
			// called on it.
			if(indexProInfo1.get("appimage")==null){
				iv_proImg3.setVisibility(View.INVISIBLE);
			}else if(indexProInfo1.get("appimage").toString().equals("")){
				iv_proImg3.setVisibility(View.INVISIBLE);
			}else{
				loadImg(iv_proImg3,indexProInfo1.get("appimage").toString());
			}
			// type_7 hides the first row and leaves ll_indexListItem2 as inflated.
			ll_indexListItem.setVisibility(View.GONE);
		}else{
			// Any other ui_type shows the first row, removes the second, and loads appimage only
			// when the key is present; loadImg still skips an empty value.
			ll_indexListItem.setVisibility(View.VISIBLE);
			ll_indexListItem2.setVisibility(View.GONE);
			
			if(indexProInfo1.get("appimage")!=null){
				loadImg(iv_proImg3,indexProInfo1.get("appimage").toString());
			}			
		}
		
		
		//第二个商品条目
		Map<String, Object> indexProInfo2=getProInfo(1);
		ImageView iv_pro2=(ImageView) view.findViewById(R.id.iv_pro2);
		RelativeLayout rl_pro2=(RelativeLayout) view.findViewById(R.id.rl_pro2);
		DisplayMetrics outMetrics = new DisplayMetrics(); 
		// Screen width in pixels drives the square sizes of the second and third product below.
		context.getWindowManager().getDefaultDisplay().getMetrics(outMetrics); 
		int heightPixels = outMetrics.heightPixels;
		int widthPixels = outMetrics.widthPixels;
		LinearLayout.LayoutParams pp = (LinearLayout.LayoutParams) rl_pro2.getLayoutParams();
		// Square container of half the width minus 21dp. On a 1080px screen at density 3, 21dp is
		// 63px, so each side is (1080-63)/2 = 508px.
		pp.width = (widthPixels - dp2px(context, 21)) / 2;
		pp.height = (widthPixels - dp2px(context, 21)) / 2;
		rl_pro2.setLayoutParams(pp);
		//设置图片的宽高为屏幕宽度的一半
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) iv_pro2.getLayoutParams();
		// The image inside uses only a 2dp margin, so on the same screen it is (1080-6)/2 = 537px,
		// larger than the 508px container.
		lp.width = (widthPixels - dp2px(context, 2)) / 2;
		lp.height = (widthPixels - dp2px(context, 2)) / 2;
		iv_pro2.setLayoutParams(lp);
		loadImg(iv_pro2,indexProInfo2.get("image").toString());
		
		ImageLoader.getInstance().displayImage(indexProInfo2.get("national_flag").toString(), iv_pro5, ImageLoadOptions.getOptions(R.drawable.touming));
		TextView tv_proName2=(TextView) view.findViewById(R.id.tv_proName2);
		tv_proName2.setText(indexProInfo2.get("name").toString());
		// A null or empty special_price shows the regular price; otherwise the special price is
		// shown. The regular price is always the one used for the struck-through text below.
		if(indexProInfo2.get("special_price")==null||indexProInfo2.get("special_price").toString().equals("")){
			TextView tv_proPrice2=(TextView) view.findViewById(R.id.tv_proPrice2);
			tv_proPrice2.setText(Utils.initNumber(indexProInfo2.get("price").toString()));
		}else{
			TextView tv_proPrice2=(TextView) view.findViewById(R.id.tv_proPrice2);
			tv_proPrice2.setText(Utils.initNumber(indexProInfo2.get("special_price").toString()));
		}
		TextView tv_proOriginalPrice2=(TextView) view.findViewById(R.id.tv_proOriginalPrice2);
		String number=Utils.initNumber(indexProInfo2.get("price").toString());
		SpannableString ss = new SpannableString(number);
		StrikethroughSpan span = new StrikethroughSpan();  
		// The strikethrough covers the whole formatted number, from 0 to its length.
		ss.setSpan(span, 0, number.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_proOriginalPrice2.setText("￥"+ss);
		
		
		//第三个商品条目
		ImageView iv_pro3=(ImageView) view.findViewById(R.id.iv_pro3);
		//设置图片的宽高为屏幕宽度的一半
		RelativeLayout.LayoutParams kk = (RelativeLayout.LayoutParams) iv_pro3.getLayoutParams();
		// Same sizing as the second product: image at half-width minus 2dp, container at
		// half-width minus 21dp.
		kk.width = (widthPixels - dp2px(context, 2)) / 2;
		kk.height = (widthPixels - dp2px(context, 2)) / 2;
		iv_pro3.setLayoutParams(kk);
		
		RelativeLayout rl_pro3 = (RelativeLayout) view.findViewById(R.id.rl_pro3);
		LinearLayout.LayoutParams pp2 = (LinearLayout.LayoutParams) rl_pro3.getLayoutParams();
		pp2.width = (widthPixels - dp2px(context, 21)) / 2;
		pp2.height = (widthPixels - dp2px(context, 21)) / 2;
		rl_pro3.setLayoutParams(pp2);
		Map<String, Object> indexProInfo3=getProInfo(2);
		loadImg(iv_pro3,indexProInfo3.get("image").toString());
		
		ImageLoader.getInstance().displayImage(indexProInfo3.get("national_flag").toString(), iv_pro6, ImageLoadOptions.getOptions(R.drawable.touming));
		TextView tv_proName3=(TextView) view.findViewById(R.id.tv_proName3);
		tv_proName3.setText(indexProInfo3.get("name").toString());
		// Same price choice as the second product: special_price when present and non-empty, else
		// price.
		if(indexProInfo3.get("special_price")==null||indexProInfo3.get("special_price").toString().equals("")){
			TextView tv_proPrice3=(TextView) view.findViewById(R.id.tv_proPrice3);
			tv_proPrice3.setText(Utils.initNumber(indexProInfo3.get("price").toString()));
		}else{
			TextView tv_proPrice3=(TextView) view.findViewById(R.id.tv_proPrice3);
			tv_proPrice3.setText(Utils.initNumber(indexProInfo3.get("special_price").toString()));
		}
		TextView tv_proOriginalPrice3=(TextView) view.findViewById(R.id.tv_proOriginalPrice3);
		String number3=Utils.initNumber(indexProInfo3.get("price").toString());
		SpannableString ss3 = new SpannableString(number3);
		StrikethroughSpan span3 = new StrikethroughSpan();  
		ss3.setSpan(span3, 0, number3.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_proOriginalPrice3.setText(ss3);
		
		return view;
	}
	
	@Override
	public void onClick(View v) {
		// Each case rebuilds the intent from the clicked view's tag, indexing the split parts as
		// product id, sku and category id. The header row has its own listener, and any other id
		// does nothing.
		switch(v.getId()){
		case R.id.ll_indexListItem:
			String tag=v.getTag().toString();
			String[] str=tag.split(",");
			Intent in1=new Intent(context,ProductDetailsActivity.class);
			in1.putExtra("productid",str[0]);
			in1.putExtra("sku",str[1]);
			in1.putExtra("categoryid",str[2]);
			context.startActivity(in1);
			break;
		case R.id.ll_indexListItem2:
			String tag5=v.getTag().toString();
			String[] str5=tag5.split(",");
			
			Intent in5=new Intent(context,ProductDetailsActivity.class);
			in5.putExtra("productid",str5[0]);
			in5.putExtra("sku",str5[1]);
			in5.putExtra("categoryid",str5[2]);
			context.startActivity(in5);
			
			break;
		case R.id.ll_pro2:
			String tag2=v.getTag().toString();
			String[] str2=tag2.split(",");
			Intent in2=new Intent(context,ProductDetailsActivity.class);
			in2.putExtra("productid",str2[0]);
			in2.putExtra("sku",str2[1]);
			in2.putExtra("categoryid",str2[2]);
			context.startActivity(in2);
			break;
		case R.id.ll_pro3:
			String tag3=v.getTag().toString();
			String[] str3=tag3.split(",");
			Intent in3=new Intent(context,ProductDetailsActivity.class);
			in3.putExtra("productid",str3[0]);
			in3.putExtra("sku",str3[1]);
			in3.putExtra("categoryid",str3[2]);
			context.startActivity(in3);
			break;
		}
		
	}
	/** 
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素) 
     */  
    public static int dp2px(Context context, float dpValue) {  
        // applyDimension multiplies by the display density and the cast truncates, so 21dp at
        // density 2.625 is 55.125, giving 55px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());  
    }  
}

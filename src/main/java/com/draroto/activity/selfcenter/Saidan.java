/*
 * Activity screen where the user reviews an order for points: a star rating, review text and up to
 * four uploaded photos. onCreate needs intent extras; initView binds the views and fills the order
 * summary from them, and initData asks the server whether any product in the order already has a
 * review. Picking a photo goes through itemsOnClick, then onActivityResult, then getimage,
 * SaveBitmap and reg. reg uploads the photo and adds the returned image id to listtags, with a
 * matching thumbnail in ll_scrollItem. uploadData then joins listtags into image_ids and posts the
 * review with str_rating.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.SelectPicPopupWindow;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 晒单送积分界面
 */
public class Saidan extends BaseActivity {

	private RelativeLayout rel_back;

	private TextView tv_title;

	LinearLayout line_sss,line_thesd;
	
	RatingBar rating;
	
	EditText et_content;     //评论内容title
	
	Button btn_submis;      //提交按钮
	
	ImageView iv_came;      //相机
	
	/**
	 * Server image ids from successful uploads, in upload order. They are kept index-aligned with
	 * the thumbnail views in ll_scrollItem, and that alignment is what the delete handler in reg
	 * relies on.
	 */
	List<String> listtags;
	
	LinearLayout ll_scrollItem;
	List<Map<String,Object>> listmap;
	
	LinearLayout lineorders;
	
	TextView tv_yjpl;       //已经提交
	
	TextView tv_ddbh2=null;   //订单编号
	TextView tv_dqr2=null;    //当前状态
	TextView tv_ddate2=null;
	TextView tv_myd2,tv_count2,tv_money2;    //满意度
	ImageView iv_sp1,iv_sp2;
	
	/**
	 * Filesystem path of the last picked image. It is set in onActivityResult and read again in
	 * reg's success callback to draw the thumbnail, so it must not change while an upload is
	 * pending.
	 */
	private String picPath = null;
	String str_picname = "";
	
	/**
	 * Starts at "5", so that level is sent as starlevel if the user never moves the rating bar.
	 */
	String str_rating = "5";  //评论分数
	
	/**
	 * One dialog is shared by initData, uploadData and reg; each request dismisses it in both its
	 * success and its failure callback.
	 */
	private Dialog progressDialog;
    
    SelectPicPopupWindow menuWindow; //选择照片弹框
    /**
     * For the camera this is filled before launching, because the camera writes to this URI and
     * returns no data. For the gallery it comes from the result intent.
     */
    private Uri photoUri;  //获取图片地址
    
  	String picmaibo = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The order id and summary are read from the extras in initView, initData and uploadData,
		// so without extras the screen closes before any layout is set.
		if (getIntent() == null || getIntent().getExtras() == null) {
			finish();
		} else {

			setContentView(R.layout.saidan);
			initView();
			initData();
		}
	}

	public void initView() {
		    View viewbanner = findViewById(R.id.viewbanner);
	        // The banner view is kept only on KitKat and later.
	        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
	            viewbanner.setVisibility(View.GONE);
	        }
	        
	        
	    listtags = new ArrayList<String>();
        
        
        // Created once here, before initData shows it.
        if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this, "数据加载中……");
		}
		
		line_thesd=(LinearLayout)findViewById(R.id.line_thesd);
		line_sss=(LinearLayout)findViewById(R.id.line_sss);
		tv_yjpl=(TextView)findViewById(R.id.tv_yjpl);
		rating=(RatingBar)findViewById(R.id.rating);
		et_content=(EditText)findViewById(R.id.et_content);
		btn_submis=(Button)findViewById(R.id.btn_submis);
		iv_came=(ImageView)findViewById(R.id.iv_came);
		ll_scrollItem=(LinearLayout)findViewById(R.id.ll_scrollItem);
		lineorders=(LinearLayout)findViewById(R.id.lineorders);
		
		tv_ddbh2=(TextView)findViewById(R.id.tv_ddbh2);
		tv_dqr2=(TextView)findViewById(R.id.tv_dqr2);
		tv_ddate2=(TextView)findViewById(R.id.tv_ddate2);
		tv_myd2=(TextView)findViewById(R.id.tv_myd2);
		
		tv_count2=(TextView)findViewById(R.id.tv_count2);
		tv_money2=(TextView)findViewById(R.id.tv_money2);
		iv_sp1=(ImageView)findViewById(R.id.iv_sp1);
		iv_sp2=(ImageView)findViewById(R.id.iv_sp2);
		
		rel_back=(RelativeLayout)findViewById(R.id.rel_back);
		tv_title=(TextView)findViewById(R.id.tv_title);
		
		tv_title.setText("晒单送积分");
		rel_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				finish();
			}
		});
		
		rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {  //评论满意度
			@Override
			public void onRatingChanged(RatingBar arg0, float arg1, boolean arg2) {
				
				// Maps the bar's float value to a one-to-five level string, e.g. 2.5 or 3.0 gives
				// "3" and 0.5 gives "1". A value that is not a multiple of 0.5 above 1 matches no
				// branch, so str_rating keeps its previous value.
				if(arg1<=1.0f){    tv_myd2.setText("一星非常差劲");  str_rating = "1";}
				if(arg1==1.5||arg1==2.0){
					tv_myd2.setText("二星有点差");
					str_rating = "2";
				}
				if(arg1==2.5||arg1==3.0){
					tv_myd2.setText("三星一般般");
					str_rating = "3";
				}
				if(arg1==3.5||arg1==4.0){
					tv_myd2.setText("四星一般满意");
					str_rating = "4";
				}
				if(arg1==4.5||arg1==5.0){
					tv_myd2.setText("五星十分满意");
					str_rating = "5";
				}
			}
		});
		
		
		// Both product thumbnails are made square at two sevenths of the screen width; on a 1080
		// px wide screen that is 2160 / 7 = 308 px after integer division.
		DisplayMetrics metric = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(metric);
	    int heightPixels = metric.heightPixels;
	    int width=metric.widthPixels;
		
		RelativeLayout.LayoutParams titl=(RelativeLayout.LayoutParams) iv_sp1.getLayoutParams();
		titl.width=width*2/7;
		titl.height=width*2/7;
		iv_sp1.setLayoutParams(titl);
		
		RelativeLayout.LayoutParams tit2=(RelativeLayout.LayoutParams) iv_sp2.getLayoutParams();
		tit2.width=width*2/7;
		tit2.height=width*2/7;
		iv_sp2.setLayoutParams(tit2);
		
		
		
		LinearLayout.LayoutParams layoutParams=(LinearLayout.LayoutParams) lineorders.getLayoutParams();
		tit2.width=width*2/7;
		iv_sp2.setLayoutParams(tit2);
		
		
		// The "list" extra is read as a List of image URL strings. Only the first two are shown,
		// and an empty list leaves both image views as the layout set them.
		if(getIntent().getExtras()!=null){   //获取数据
			
			tv_ddbh2.setText(getIntent().getExtras().getString("orderid"));
			tv_dqr2.setText(getIntent().getExtras().getString("status"));
			tv_ddate2.setText(getIntent().getExtras().getString("date"));
			
			tv_count2.setText(getIntent().getExtras().getString("count"));
			tv_money2.setText(getIntent().getExtras().getString("money"));
			
			List<String> liststr=(List<String>) getIntent().getSerializableExtra("list");
			
			Log.e("url字典是什么…………&……",liststr.toString());
			
			if(liststr.size()==1){
				ImageLoader.getInstance().displayImage(liststr.get(0), iv_sp1, ImageLoadOptions.getOptions(0));
				iv_sp1.setVisibility(View.VISIBLE);
				iv_sp2.setVisibility(View.GONE);
			}else if(liststr.size()>=2){
				iv_sp1.setVisibility(View.VISIBLE);
				iv_sp2.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(liststr.get(0), iv_sp1, ImageLoadOptions.getOptions(0));
				ImageLoader.getInstance().displayImage(liststr.get(1), iv_sp2, ImageLoadOptions.getOptions(0));
			}
			
		}
		
		iv_came.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// The limit counts only images whose upload already succeeded and was added to
				// listtags.
				if(listtags.size()>=4){   //最多上传四张
					Toast.makeText(Saidan.this, "最多上传四张", Toast.LENGTH_LONG).show();
				}else{  
					// The popup sends its button clicks to itemsOnClick, which starts the camera
					// with request code 0 or the gallery with request code 1.
					menuWindow = new SelectPicPopupWindow(Saidan.this, itemsOnClick);
					menuWindow.showAtLocation((View) findViewById(R.id.iv_came), Gravity.BOTTOM|Gravity.CENTER, 0, 0); // 设置popupWindow显示的位置
				}
			}
		});
		
		btn_submis.setOnClickListener(new OnClickListener() {  //提交
			@Override
			public void onClick(View arg0) {
				
				
				uploadData();
			}
		});
		
	}

	/**
	 * Posts token, customerid and orderno. The order details decide whether the review form stays
	 * visible, and they also become what the order row opens.
	 */
	public void initData() {
		   progressDialog.show();
		   
		    SharedPreferences share = FreshConstants.getUserShared(this);
			String userid = share.getString("userid", "");
			String token = share.getString("token", "");

			Map<String, String> params = new HashMap<String, String>();
			params.put("token", token);
			params.put("customerid", userid);
			params.put("orderno", getIntent().getExtras().getString("orderid"));

			String ad_url = "https://www.shop.example/mobile/v1/index/uri/customer.account.getOrderDetails";
			executeRequest(new StringRequest(ad_url, params,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String arg0) {
							 progressDialog.dismiss();
							Log.e("listmap的……", arg0);
							// Only a result of "1" is handled; any other value leaves the form
							// visible and shows no message.
							if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
							 final List<Map<String, Object>> listmap = (List<Map<String, Object>>) ((Map<String, Object>) ((Map<String, Object>) Utils.parseJsonStr(arg0).get("data")).get("product_list")).get("product_info");
							
							
							// The order row gets its click listener only after a successful
							// response, so it does nothing before then.
							line_thesd.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									Intent intent=new Intent(Saidan.this,OrderDetailList.class);
									intent.putExtra("list", (Serializable) listmap);
									startActivity(intent);
								}
							});
							
							// Any single product with a non-null review_id is enough to hide the
							// form and show the already-reviewed label.
							for(int i=0;i<listmap.size();i++){
								
								if(listmap.get(i).get("review_id")!=null){
									line_sss.setVisibility(View.GONE);
									tv_yjpl.setVisibility(View.VISIBLE);
								}
							}
							
							
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError arg0) {
							 progressDialog.dismiss();
							Toast.makeText(Saidan.this, "获取失败", Toast.LENGTH_LONG).show();
						}
					}));
		
		
	}

	
	/**
	 * Only an exactly empty text is rejected, so text made only of spaces is submitted.
	 */
	public void uploadData(){
		if(et_content.getText().toString().equals("")){
			Toast.makeText(this, "请输入评论内容", Toast.LENGTH_SHORT).show();
		}else{
			
			progressDialog.show();
			// Disabled until a response arrives so a second tap cannot post the same review twice;
			// every callback branch enables it again.
			btn_submis.setEnabled(false);
			
			SharedPreferences share = FreshConstants.getUserShared(this);
			String userid=share.getString("userid","");
			String mobile=share.getString("mobile","");
			
			//图片ID链接串
			String imgids = "";
			// Joins ids with commas and cuts the trailing one, e.g. ["12","34"] gives "12,34," and
			// then "12,34". An empty list sends an empty string.
			if( listtags.size() != 0){
				for(int i=0;i< listtags.size();i++){   //获取上传的图片id 
					imgids = imgids + listtags.get(i)+",";
				}
				imgids = imgids.substring(0, imgids.length()-1);
			}
			
			Map<String, String> params = new HashMap<String, String>();
			params.put("customerid", userid);
			// Item and product ids are sent empty; the review is tied to the order only through
			// orderno.
			params.put("orderitemid", "");
			params.put("productid","");
			params.put("image_ids", imgids);
			params.put("review", et_content.getText().toString());
			params.put("starlevel", str_rating);
			// Keeps the first six characters and masks the rest, e.g. "abcdefghij" becomes
			// "abcdef******". A value of six characters or fewer, including the "" default, gets
			// the fixed default nickname.
			if(mobile!=null){
				
				if(mobile.length()>6){
					params.put("nikename", mobile.substring(0, 6)+"******");
				}else{
					params.put("nikename", "两鲜用户");
				}
				
			}
			
			params.put("orderno", getIntent().getExtras().getString("orderid"));   //订单号
			
			String ad_url="https://www.shop.example/mobile/v1/index/uri/catalog.product.addReview";
			
			Log.e("新提交的晒单url是多少******", "https://www.shop.example/mobile/v1/index/uri/catalog.product.addReview"+"?customerid="+userid+
			           "&orderitemid="+""+"&productid="+""+"&image_ids="+imgids+"&review="+et_content.getText().toString()+"&starlevel="+str_rating+
			          "&nikename="+params.get("nikename")+"&orderno="+getIntent().getExtras().getString("orderid"));
			 
			executeRequest(new StringRequest(ad_url, params, new Response.Listener<String>() {
				@Override
				public void onResponse(String arg0) {
					 progressDialog.dismiss();
					
					Log.e("listmap的新提交的晒单u……",arg0 );
					// On success the screen switches to the same already-reviewed state that
					// initData shows.
					if(Utils.parseJsonStr(arg0).get("result").toString().equals("1")){
						
				     Toast.makeText(Saidan.this, "晒单成功", Toast.LENGTH_LONG).show();
				     line_sss.setVisibility(View.GONE);
				     tv_yjpl.setVisibility(View.VISIBLE);
					 btn_submis.setEnabled(true);
					}else{
						Toast.makeText(Saidan.this, "晒单失败", Toast.LENGTH_LONG).show();
						btn_submis.setEnabled(true);
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError arg0) {
					 progressDialog.dismiss();
					Toast.makeText(Saidan.this, "晒单失败", Toast.LENGTH_LONG).show();
					btn_submis.setEnabled(true);
				}
			}));
		}
	}
	
	
	/**
	 * Request code 1 is the gallery and takes its URI from the result. Request code 0 is the
	 * camera, which relies on the photoUri stored before launch.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == RESULT_OK) {  //如果调用相机或相册成功
			if (requestCode == 1) {  //相册
				if (data == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				}

				photoUri = data.getData();
				if (photoUri == null) {
					Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
					return;
				}

			}
			
			String[] pojo = { MediaStore.Images.Media.DATA };
			
			// Turns the content URI into a filesystem path through the MediaStore DATA column.
			Cursor cursor = photoUri == null ? null : managedQuery(photoUri, pojo, null, null, null);
			if (cursor != null) {
				int cloumn_index = cursor.getColumnIndexOrThrow(pojo[0]);
				cursor.moveToFirst();
				picPath = cursor.getString(cloumn_index);
				// On Ice Cream Sandwich and later the managed cursor is left to the activity,
				// which manages its lifecycle.
				if ( android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					cursor.close();
				}
				
			}
			if (cursor == null || picPath == null) {  //界面重建后拍照地址丢失, 或查不到图片路径
				Toast.makeText(this, "选择图片文件出错", Toast.LENGTH_LONG).show();
				return;
			}
			// Keeps the last path segment as the file name, e.g. "/storage/DCIM/a.jpg" gives
			// "a.jpg".
			str_picname = picPath.split("/")[picPath.split("/").length-1];
			
			Log.e("imagePath是多少……",  "imagePath = " +picPath);
			Log.e("str_picname是多少……",  "str_picname = " +str_picname);
			
			// The image is decoded and compressed once for the local copy and again for the
			// upload.
			SaveBitmap(getimage(picPath), str_picname);   //存储本地
			picmaibo =  "/mnt/sdcard/draroto"+str_picname;  //获取保存路径
			
			reg(Saidan.this, getimage(picPath));   //上传图片到服务端
			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 获取图片bitmap
	 */
	private Bitmap getimage(String srcPath) {  
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		// 开始读入图片，此时把options.inJustDecodeBounds 设回true了  
		newOpts.inJustDecodeBounds = true;  
		// With inJustDecodeBounds set, this decode only fills outWidth and outHeight and allocates
		// no pixels.
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath,newOpts);// 此时返回bm为空  

		newOpts.inJustDecodeBounds = false;  
		int w = newOpts.outWidth;  
		int h = newOpts.outHeight; 
		float hh = 800f;
		float ww = 480f;
		int be = 1;
		// A landscape image wider than 480 is scaled by width / 480, and a portrait image taller
		// than 800 by height / 800. A square image keeps a factor of 1. For example 3264x2448
		// gives 3264 / 480 = 6.8, truncated to 6, and the decoder rounds a sample size down to a
		// power of two, so it decodes at 1/4.
		if (w > h && w > ww) {
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {
			be = (int) (newOpts.outHeight / hh);
		}
		
		if (be <= 0)  
			be = 1;  
		newOpts.inSampleSize = be;
		bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		return compressImage(bitmap);
	}

	/**
	 * Lowers JPEG quality in steps of 10 until the encoded size in whole kilobytes is 100 or less,
	 * so anything under 101 * 1024 bytes passes. The result is decoded again, so the returned
	 * bitmap has the same pixel size as the input but carries the JPEG loss.
	 */
	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		int options = 100;
		while (baos.toByteArray().length / 1024 > 100) {
			baos.reset();
			options -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
		}
		ByteArrayInputStream isBm = new ByteArrayInputStream(
				baos.toByteArray());
		Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);
		return bitmap;
	}
	
	/**
	 * Writes a full-quality JPEG into a fixed directory, creating it first if needed. The path is
	 * set before the write, so it is returned even when the write throws; exceptions are only
	 * printed.
	 */
	public static String SaveBitmap(Bitmap bmp,String name) {
        File file = new File("/mnt/sdcard/draroto");//新建文件夹
        String path=null;
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
        	
        	
            path=file.getPath()+"/"+name;
            
            FileOutputStream fileOutputStream = new FileOutputStream(path);//文件写入
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
            System.out.println("saveBmp is here");
            Log.e("保存成功是多少……", "保存成功");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;


    }
    /**
     * Converts density-independent pixels with the device's display metrics, e.g. 100 dp at
     * density 3.0 gives 300 px.
     */
    public static int dp2px(Context context, float dpVal)
    {
        return (int) TypedValue.applyDimension( 
                TypedValue.COMPLEX_UNIT_DIP, dpVal, context.getResources().getDisplayMetrics());
    }
	
	
	// 图片上传
		public void reg(final Context cont, Bitmap photodata) {
			// Encodes the bitmap as lossless PNG, so the upload can be larger than the 100 KB JPEG
			// target in compressImage. Base64.DEFAULT inserts line breaks into the string.
			try {	
				progressDialog.show();
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				photodata.compress(Bitmap.CompressFormat.PNG, 100, baos);
				baos.close();
				byte[] photo = baos.toByteArray();
				System.out.println("图片的大小："+photo.length);
				String photoBase64 = Base64.encodeToString(photo, 0, photo.length,
						Base64.DEFAULT);

				SharedPreferences userShared = FreshConstants.getUserShared(this);
				String customerid=userShared.getString("userid","");
				
				String token=userShared.getString("token","");
			
				AsyncHttpClient client = new AsyncHttpClient();
				RequestParams params = new RequestParams();
				params.put("imagebase", photoBase64);
				params.put("customerid", customerid);
				params.put("token", token);
				
				String url="https://www.shop.example/catalog/index/uploadPhoto";//图片上传地址
				
				client.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String content) {
						 progressDialog.dismiss();
						
						Log.e("上传成功…………",content);
						// The server reply must carry imageid and imageurl; the id is what later
						// goes into image_ids.
						String imageid = Utils.parseJsonStr(content).get("imageid").toString();
						String imageset = Utils.parseJsonStr(content).get("imageurl").toString();
						Toast.makeText(cont, "上传成功!", Toast.LENGTH_SHORT).show();
						View vv = getLayoutInflater().inflate(R.layout.sd_item, null); //上传的图片条目
						
						final ImageView iv_photos = (ImageView) vv.findViewById(R.id.iv_photos);//设置图片
						ImageView iv_del = (ImageView) vv.findViewById(R.id.iv_del);
						iv_photos.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						
						LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(dp2px(Saidan.this,100),dp2px(Saidan.this,100));
						// These margins are raw pixels, unlike the 100 dp size.
						localLayoutParams.setMargins(5, 0, 0, 15);
						
						// The id is added just before its view is appended, which keeps listtags
						// and ll_scrollItem at matching indexes.
						listtags.add(imageid);
						
						vv.setTag(imageid);
						iv_del.setTag(imageid);
				        // The thumbnail is decoded again from picPath rather than reusing the
				        // uploaded bitmap.
				        iv_photos.setImageBitmap(getimage(picPath));
						
						vv.setLayoutParams(localLayoutParams);
						ll_scrollItem.addView(vv);    //添加到线性布局里面去
						
						iv_del.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								
							   // Finds the tagged id's index in listtags and removes the view at
							   // the same index, which holds only while both lists were filled in
							   // step.
							   for(int i=0;i<listtags.size();i++){
								   if(listtags.get(i).equals(arg0.getTag().toString())){
									   
									   listtags.remove(i);
									   
									   ll_scrollItem.removeViewAt(i);
								   }
							   }	
							
							}
						});
					}
					@Override
					public void onFailure(Throwable e, String data) {
						// The dialog is dismissed on failure as well, so the screen is not left
						// blocked.
						if(progressDialog!=null){
							progressDialog.dismiss();
						}
						Toast.makeText(cont, "上传失败!", Toast.LENGTH_SHORT).show();
					}
				});		
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		
		
		 /**
		  * All Volley requests from this screen go through RequestManager with this activity
		  * passed along.
		  */
		 @Override
		public void executeRequest(Request request) {
			RequestManager.addRequest(request, this);
		}
	    @Override
		protected void onResume() {
			super.onResume();
			// TCAgent calls are paired with the activity's resume and pause.
			TCAgent.onResume(this);
		}
		@Override
		protected void onPause() {
			super.onPause();
			TCAgent.onPause(this);
		}
		
		   //为弹出窗口实现监听类
	    private OnClickListener itemsOnClick = new OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	menuWindow.dismiss();
	            switch (v.getId()) {
	            case R.id.item_popupwindows_camera: {
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						ContentValues values = new ContentValues();
						// Inserting an empty MediaStore row gives the camera a content URI to
						// write the photo to; onActivityResult later reads its DATA path.
						photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
						startActivityForResult(intent, 0);
					} else {
						// Only the camera branch needs mounted external storage; the gallery
						// branch starts without this check.
						Toast.makeText(Saidan.this, "内存卡不存在", Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.item_popupwindows_Photo: {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 1);
				}
				break;
				default:
					break;
			}
	        }
	         
	    };
}

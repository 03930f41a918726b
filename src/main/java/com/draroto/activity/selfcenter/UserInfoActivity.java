/*
 * Shows and edits the signed-in user's profile (sex, birthday and avatar) and links to the address
 * list and password screens, with starting values read from the user SharedPreferences. Sex and
 * birthday changes go to the same Volley update call. On success the new value is stored and the
 * activity restarts itself, so the screen reloads from preferences. For the avatar, a popup picks
 * camera or gallery, every path ends in reg, and reg's upload result is then linked to the account
 * by modifyHeaderPhoto. last_imageurl carries a changed avatar URL back to the caller with result
 * code 205 when the user leaves by the back button or back key.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.Utils;
import com.draroto.view.SelectPicPopupWindow;
import com.draroto.view.SelectSexPopupWindow;
import com.draroto.view.wheel.JudgeDate;
import com.draroto.view.wheel.ScreenInfo;
import com.draroto.view.wheel.WheelMain;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 *========================个人资料修改
 */
public class UserInfoActivity extends BaseActivity{
	
	private TextView tv_user_birthday, tv_user_sex;
	private LinearLayout ll_address_manager, ll_user_birthday,ll_user_nikename, ll_user_address;
	RelativeLayout rel_back, rel_photo;
	TextView tv_mm;
	/**
	 * Holds the tv_mm text re-wrapped with a size span; it is built once in initView.
	 */
	SpannableString msp = null;
	
	private ImageView iv_head_photo;//更改头像
	private Dialog progressDialog;//加载数据
	
	TextView tv_title;
	/**
	 * Camera output target; its name is fixed when the field initializer runs, in the form
	 * IMG_yyyyMMdd_HHmmss.jpg, so every camera shot in this instance overwrites the same file.
	 */
	private File tempFile = new File(Environment.getExternalStorageDirectory(), getPhotoFileName());
	/**
	 * Edge length in pixels of the square gallery crop; startPhotoZoom uses the same 300 as a
	 * literal.
	 */
	private int crop = 300;
	/**
	 * Stays empty until modifyHeaderPhoto succeeds; the empty string means no avatar change
	 * happened, so leaving sets no result.
	 */
	String last_imageurl = "";
	LinearLayout ll_personal_uppwd = null;
	
	/**
     * 弹出窗口选择：照相或者相册
     */
	private SelectPicPopupWindow menuWindowss;
	private SelectSexPopupWindow menuWindow;//修改性别
	/**
	 * Gallery crop output, read back by onActivityResult for request 100.
	 */
	private File sdcardTempFile;
	/**
	 * Display and picker values; str_sex may hold the placeholder text, which is only shown and
	 * never sent.
	 */
	private String str_birth, str_sex;//生日、性别
	/**
	 * Replaced each time the birthday popup opens; the confirm button reads the instance created
	 * for that popup.
	 */
	private WheelMain wheelMain;
	private String nikename;
	private TextView tv_user_nikename;
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Built without zero padding, so the fifth day of March becomes year-3-5.
	 */
	private String str_date;// 当前日期
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_userinfo);
		// Empty preferences fall back to "1990-01-01" so the date wheel gets a date that parses,
		// and to a placeholder label for sex.
		SharedPreferences sharep = FreshConstants.getUserShared(UserInfoActivity.this);
		str_birth = sharep.getString("birthday", "");
		if(str_birth.equals("")){
			str_birth = "1990-01-01";
		}
		str_sex = sharep.getString("sex", "");
		if(str_sex.equals("")){
			str_sex = "选择性别";
		}
		nikename = sharep.getString("nikename", "");
		initView();
	}
	
	public void initView() {
		View viewbanner= findViewById(R.id.viewbanner);
		// The banner view is hidden below API 19 (KitKat).
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
			viewbanner.setVisibility(View.GONE);
		}
		Calendar calendar = Calendar.getInstance();
		str_date = calendar.get(Calendar.YEAR) + "-"
				+ (calendar.get(Calendar.MONTH) + 1) + "-"
				+ calendar.get(Calendar.DAY_OF_MONTH);
		progressDialog = Utils.initProgressDialog(this); //加载数据
		// mkdir creates only the last directory level and its result is ignored.
		File filess = new File("/mnt/sdcard/draroto");
		if (!filess.exists()) {
			filess.mkdir();
		}
		//照片存储到sd卡
		sdcardTempFile = new File("/mnt/sdcard/draroto", "tmp_pic_"
				+ SystemClock.currentThreadTimeMillis() + ".jpg");
		tv_mm = (TextView) findViewById(R.id.tv_mm);
		tv_user_sex = (TextView) findViewById(R.id.tv_user_sex);
		tv_user_birthday = (TextView) findViewById(R.id.tv_user_birthday);
		tv_user_sex.setText(str_sex);
		tv_user_birthday.setText(str_birth);
		ll_user_address = (LinearLayout) findViewById(R.id.ll_user_address);
		ll_user_nikename = (LinearLayout)findViewById(R.id.ll_user_nikename);
		tv_user_nikename = (TextView)findViewById(R.id.tv_user_nikename);
		// Only shows the stored nickname again and a "not yet open" toast; nickname editing goes
		// nowhere.
		ll_user_nikename.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_user_nikename.setText(nikename);
				Toast.makeText(UserInfoActivity.this, "暂未开放，敬请期待", Toast.LENGTH_LONG).show();
			}
		});
		ll_user_address.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserInfoActivity.this, AddressListActivity.class);
				startActivity(intent);
			}
		});
		ll_address_manager = (LinearLayout) findViewById(R.id.ll_address_manager);
		ll_user_birthday = (LinearLayout)findViewById(R.id.ll_user_birthday);
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		iv_head_photo = (ImageView) findViewById(R.id.iv_head_photo);
		tv_title = (TextView)findViewById(R.id.tv_title);
		tv_title.setText("个人资料");
		// The self-restart after a sex or birthday update passes "headurl", so the avatar stays
		// visible on the new instance; app_icon is the placeholder.
		if(getIntent().getExtras()!=null){
			ImageLoader.getInstance().displayImage(getIntent().getExtras().getString("headurl"),  
					iv_head_photo, ImageLoadOptions.getOptions(R.drawable.app_icon));
		}
		ll_personal_uppwd = (LinearLayout)findViewById(R.id.ll_personal_uppwd);
		rel_photo = (RelativeLayout) findViewById(R.id.rel_photo);
		//改变字体大小
		msp = new SpannableString(tv_mm.getText().toString());
		// Sets the whole tv_mm text to 18dip; the true flag makes the size density-independent.
		msp.setSpan(new AbsoluteSizeSpan(18, true), 0, tv_mm.getText().toString()
				.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_mm.setText(msp);
		rel_photo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// A new popup is built on every click; itemsOnClick dismisses whichever instance
				// is in menuWindowss.
				menuWindowss = new SelectPicPopupWindow(UserInfoActivity.this, itemsOnClick);
				//显示窗口
				menuWindowss.showAtLocation((View) findViewById(R.id.rel_photo), 
						Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
				menuWindowss.update(); 
			}
		});
		ll_personal_uppwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent = new Intent(UserInfoActivity.this, UpdatePasswordActivity.class);
				startActivity(intent);
			}
		});
		rel_back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Same exit logic as the back key in dispatchKeyEvent: result 205 with the "url"
				// extra only when an avatar was changed.
				if(last_imageurl.equals("")){
					finish();
				}else{
					Intent intent = new Intent();
					intent.putExtra("url", last_imageurl);
					setResult(205, intent);
					finish();
				}
			}
		});
		
		/**
		 * 选择生日 
		 */
		ll_user_birthday.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE);
				final View menuview = inflater.inflate(R.layout.ac_time_wheelview_dialog, null);
				// Full-screen focusable popup; its dimmed background is part of the inflated view
				// area that the touch listener below uses for dismissal.
				final PopupWindow popupWindow = new PopupWindow(UserInfoActivity.this);
				popupWindow.setAnimationStyle(R.style.PopupAnimation);
		        popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
		        popupWindow.setHeight(LinearLayout.LayoutParams.MATCH_PARENT);
				popupWindow.setFocusable(true);
				ColorDrawable dw = new ColorDrawable(0xb0000000);
				popupWindow.setBackgroundDrawable(dw);
				
				ScreenInfo screenInfo = new ScreenInfo(UserInfoActivity.this);
				wheelMain = new WheelMain(menuview);

				wheelMain.screenheight = screenInfo.getHeight();
				final String time = str_birth;
				System.out.println(time+"++++++++++时间是多少？");
				Calendar calendar = Calendar.getInstance();
				// If str_birth does not match yyyy-MM-dd, the calendar keeps today's date. The
				// default "1990-01-01" gives year 1990, month 0 (Calendar months start at 0) and
				// day 1.
				if (JudgeDate.isDate(time, "yyyy-MM-dd")) {
					try {
						calendar.setTime(dateFormat.parse(time));
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);
				wheelMain.initDateTimePicker(year, month, day);//初始化
				popupWindow.setContentView(menuview);
				popupWindow.showAtLocation((View) findViewById(R.id.rel_photo), Gravity.BOTTOM|Gravity.CENTER, 0, 0); //设置layout在PopupWindow中显示的位置
				// On ACTION_UP, a touch above the top of line_dialog (the dimmed area) dismisses
				// the popup. Returning true consumes every touch on the root view.
				menuview.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						int height = menuview.findViewById(R.id.line_dialog).getTop();
						int y=(int) motionEvent.getY();
						if(motionEvent.getAction()==MotionEvent.ACTION_UP){
							if(y<height){
								popupWindow.dismiss();
							}
						}				
						return true;
					}
				});
				menuview.findViewById(R.id.tv_ensure).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Confirm closes the popup first, then sends whatever string
						// wheelMain.getTime produces as the new birthday.
						popupWindow.dismiss();
						modifyGenderOldRequest_birthday(wheelMain.getTime());
					}
				});
				menuview.findViewById(R.id.tv_cancel).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						popupWindow.dismiss();
					}
				});
			}
		});
		
		/**
		 * 选择性别 
		 */
		ll_address_manager.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Anchored to rel_photo like the other popups; itemsOnClick_sex receives the
				// choice.
				menuWindow = new SelectSexPopupWindow(UserInfoActivity.this, itemsOnClick_sex);
				menuWindow.showAtLocation((View) findViewById(R.id.rel_photo), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0); //设置layout在PopupWindow中显示的位置
			}
		});
	}
	/**
	 * 修改性别接口
	 */
	private void modifyGenderOldRequest(final String sex) {
		// The dialog is dismissed in both the response and the error listener. The id, token and
		// mobile are read from preferences and become empty strings when absent.
		progressDialog.show();
		SharedPreferences userShared = FreshConstants.getUserShared(this);
		String customerid = userShared.getString("userid", "");
		String token = userShared.getString("token", "");
		String mobile = userShared.getString("mobile", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", customerid);
		params.put("token", token); 
		params.put("mobile", mobile);
		params.put("sex", sex);
		StringRequest request = new StringRequest("https://www.grocer.example/mobile/v1/index/uri/customer.account.updateCustomerInfo", params, new Listener<String>() {
			@Override
			public void onResponse(String arg0) {
				progressDialog.dismiss();
				Log.e("arg0个人信息是多少……………………", arg0);
				// A result of "0" with the exact errmsg "invalid customer token." shows the
				// token-expired dialog and stops. Any other result that is not "1" falls through
				// to the failure toast.
				if (Utils.parseJsonStr(arg0).get("result").toString().equals("0")) {
					Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
					if (pointmap.containsKey("errmsg")) {
						if (pointmap.get("errmsg").equals("invalid customer token.")) {
							FreshConstants.operateDialog(UserInfoActivity.this, getResources().getString(R.string.token_unused));
							return;
						}
					}
				} 
				if (!Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
					showToast(UserInfoActivity.this, "修改失败");
				} else {
					showToast(UserInfoActivity.this, "修改成功");
					// Success restarts this screen with the current head URL and finishes this
					// instance. commit writes synchronously before the callback returns, so the
					// new instance's onCreate should read the new sex.
					Intent intent = new Intent(context, UserInfoActivity.class);
					intent.putExtra("headurl", FreshConstants.getUserShared(UserInfoActivity.this).getString("head_url", ""));
					startActivity(intent);
					finish();
					SharedPreferences userShared = FreshConstants.getUserShared(UserInfoActivity.this);
					SharedPreferences.Editor editor = userShared.edit();
					editor.putString("sex", sex);
					editor.commit();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				// Network errors only close the dialog; the user sees no message.
				progressDialog.dismiss();
			}
		});
		// Queued through BaseActivity's executeRequest.
		executeRequest(request);
	}
	/**
	 * 修改生日
	 */
	private void modifyGenderOldRequest_birthday(final String birthday) {
		// Same request and response flow as modifyGenderOldRequest; only the "birthday" field and
		// preference key differ.
		progressDialog.show();
		SharedPreferences userShared = FreshConstants.getUserShared(this);
		String customerid = userShared.getString("userid", "");
		String token = userShared.getString("token", "");
		String mobile = userShared.getString("mobile", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", customerid);
		params.put("token", token); 
		params.put("mobile", mobile);
		params.put("birthday", birthday);
		StringRequest request = new StringRequest("https://www.grocer.example/mobile/v1/index/uri/customer.account.updateCustomerInfo", params, new Listener<String>() {
			@Override
			public void onResponse(String arg0) {
				progressDialog.dismiss();
				Log.e("arg0个人信息是多少……………………", arg0);
				if (Utils.parseJsonStr(arg0).get("result").toString().equals("0")) {
					Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
					if (pointmap.containsKey("errmsg")) {
						if (pointmap.get("errmsg").equals("invalid customer token.")) {
							FreshConstants.operateDialog(UserInfoActivity.this, getResources().getString(R.string.token_unused));
							return;
						}
					}
				} 
				if (!Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
					showToast(UserInfoActivity.this, "修改失败");
				} else {
					showToast(UserInfoActivity.this, "修改成功");
					Intent intent = new Intent(context, UserInfoActivity.class);
					intent.putExtra("headurl", FreshConstants.getUserShared(UserInfoActivity.this).getString("head_url", ""));
					startActivity(intent);
					finish();
					SharedPreferences userShared = FreshConstants.getUserShared(UserInfoActivity.this);
					SharedPreferences.Editor editor = userShared.edit();
					// The stored value is exactly the picker string, and onCreate parses it as
					// yyyy-MM-dd the next time the popup opens.
					editor.putString("birthday", birthday);
					editor.commit();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				progressDialog.dismiss();
			}
		});
		executeRequest(request);
	}
	/**
     * 为弹出窗口实现监听类--选择照相或者相册
     */
    private OnClickListener itemsOnClick = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The popup closes before any intent starts, whichever item was tapped.
			menuWindowss.dismiss();
			switch (v.getId()) {
			
			case R.id.item_popupwindows_camera:
				//照相
				Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// 指定调用相机拍照后照片的储存路径
				cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(tempFile));
				startActivityForResult(cameraintent,101);
				break;
			case R.id.item_popupwindows_Photo:
				//相册
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(Media.EXTERNAL_CONTENT_URI, "image/*");
				// 指定裁剪后照片的储存路径
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(sdcardTempFile));
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);//输出是正方形图片
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", crop);
				intent.putExtra("outputY", crop);
				startActivityForResult(intent,100);
				break;
				 
			default:
				break;
			}
		}
	}; 
	
	 /**
     * 为弹出窗口实现监听类--选择性别
     */
    private OnClickListener itemsOnClick_sex = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The literal strings sent are also what gets stored in preferences and shown in
			// tv_user_sex.
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.item_man:
				modifyGenderOldRequest("男");
				break;
			case R.id.item_woman:
				modifyGenderOldRequest("女");
				break;

			default:
				break;
			}
		}
	};
	
	/** 
	 * 使用系统当前日期加以调整作为照片的名称 
	 */  
	private String getPhotoFileName() {  
	    Date date = new Date(System.currentTimeMillis());  
	    // The quotes make IMG literal text in the pattern; the rest is the current date and time.
	    SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss");  
	    return dateFormat.format(date) + ".jpg";  
	}
	/**接收拍照或者相册照片
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 100) {
			// decodeFile returns null if the crop wrote nothing; reg's catch then turns that into
			// the failure toast.
			Bitmap bmp = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
			Log.e("路径是什么……", sdcardTempFile.getAbsolutePath());
			reg(UserInfoActivity.this, bmp);
		} else if (requestCode == 101) {
			startPhotoZoom(Uri.fromFile(tempFile));
		}else if (requestCode == 102) {
            if (data != null) {
            	sentPicToNext(data);
            }
        }
	}
	
	// 裁剪图片方法实现
    private void startPhotoZoom(Uri uri) {
        // The camera flow crops in a second step: return-data true makes the crop activity put the
        // bitmap in the result extras under "data", and request 102 hands it to sentPicToNext.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");
        // aspectX , aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
      //将图片固定为300*300
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        //return-data为true时，会直接返回bitmap数据
        intent.putExtra("return-data", true);
        // 关闭人脸识别
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, 102);
    }
    
    // 将剪裁后的图片上传
    private void sentPicToNext(final Intent picdata) {
        Bundle bundle = picdata.getExtras();
        ByteArrayOutputStream baos = null;
        if (bundle != null) {
            // The cropped bitmap is uploaded only when present; the JPEG step that follows just
            // prints the byte array reference.
            Bitmap photo = bundle.getParcelable("data");
            if(photo != null){
				reg(UserInfoActivity.this, photo);
			}
            try {
                    baos = new ByteArrayOutputStream();
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    byte[] photodata = baos.toByteArray();
                    System.out.println(photodata.toString());
                } catch (Exception e) {
                    e.getStackTrace();
                } finally {
                    try {
                        if (baos != null) {
                            baos.close();
                            baos = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
        }
    }
    
    //将一个文件转化为Base64字符串
	public static String encodeBase64File(String path) throws Exception {  
		File  file = new File(path);  
		FileInputStream inputFile = new FileInputStream(file);  
		byte[] buffer = new byte[(int)file.length()];  
		inputFile.read(buffer);  
		inputFile.close();  
		return Base64.encodeToString(buffer, Base64.DEFAULT);  
		}
	
	/**
	 *上传更改头像
	* @param cont
	* @param photodata
	 */
	public void reg(final Context cont, Bitmap photodata) {
		// Any exception in the encoding or request setup closes the dialog and shows the failure
		// toast. This includes a null bitmap.
		try {
			progressDialog.setTitle("正在上传文件...");
			progressDialog.show();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 100 is ignored and the bitmap is sent at
			// full size.
			photodata.compress(Bitmap.CompressFormat.PNG, 100, baos);
			baos.close();
			byte[] buffer = baos.toByteArray();
			System.out.println("图片的大小："+buffer.length);
			String photo = Base64.encodeToString(buffer, 0, buffer.length,
					Base64.DEFAULT);
			SharedPreferences userShared = FreshConstants.getUserShared(this);
			String customerid = userShared.getString("userid", "");
			String token = userShared.getString("token", "");
			// Sent as form parameters through AsyncHttpClient rather than the Volley queue used
			// for the profile updates.
			RequestParams params = new RequestParams();
			params.put("imagebase", photo);
			params.put("customerid", customerid);
			params.put("token", token);
			String url = "https://www.grocer.example/catalog/index/uploadPhoto";
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(url, params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode,
								String content) {
							progressDialog.dismiss();
							Log.e("上传成功………………", content);
							// A reply without "imageid" counts as failure. Otherwise the id and
							// URL go to modifyHeaderPhoto, and the success toast appears before
							// that second request finishes.
							if (Utils.parseJsonStr(content).get("imageid") == null) {
								Toast.makeText(cont, "头像上传失败!",
										Toast.LENGTH_SHORT).show();
								return;
							}
							String imageid = Utils.parseJsonStr(content).get("imageid").toString();
							String imageurl = Utils.parseJsonStr(content).get("imageurl").toString();
							modifyHeaderPhoto(imageid,imageurl);
							Toast.makeText(cont, "头像上传成功!",
									Toast.LENGTH_SHORT).show();
						}

						@Override
						public void onFailure(
								Throwable error, String content) {
							progressDialog.dismiss();
							Toast.makeText(cont, "头像上传失败!",
									Toast.LENGTH_SHORT).show();
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			progressDialog.dismiss();
			Toast.makeText(cont, "头像上传失败!", Toast.LENGTH_SHORT).show();
		}
	}
	/** 
	 *修改头像接口
	 */ 
	protected void modifyHeaderPhoto(String headImageId,final String headImageUrl) {
		// The second step after reg links the uploaded image id to the account.
		progressDialog.setTitle("正在修改...");
		progressDialog.show();
		SharedPreferences userShared = FreshConstants.getUserShared(this);
		String customerid =userShared.getString("userid", "");
		String token = userShared.getString("token", "");
		String str_mobile = userShared.getString("mobile", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", customerid); //会员ID
		params.put("token", token);
		params.put("mobile", str_mobile);//手机号
		params.put("headimageid", headImageId);
		StringRequest request = new StringRequest("https://www.grocer.example/mobile/v1/index/uri/customer.account.updateCustomerInfo", params, new Listener<String>() {
			@Override
			public void onResponse(String arg0) {
				progressDialog.dismiss();
				Log.e("arg0个人信息是多少……………………", arg0);
				// Only result "1" changes anything: the new avatar is drawn, remembered in
				// last_imageurl for the caller, and saved as head_url. Any other result closes the
				// dialog silently, with no token check.
				if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
					ImageLoader.getInstance().displayImage(headImageUrl, iv_head_photo, ImageLoadOptions.getOptions(R.drawable.app_icon));
					last_imageurl = headImageUrl;
					SharedPreferences userShared = FreshConstants.getUserShared(UserInfoActivity.this);
					SharedPreferences.Editor editor = userShared.edit();
					editor.putString("head_url", last_imageurl);
					editor.commit();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError arg0) {
				progressDialog.dismiss();
			}
		});
		executeRequest(request);
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
			return super.onKeyDown(keyCode, event);
	}
	
	/**拦截键盘的返回事件
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The back key is handled on any action other than ACTION_UP, in practice ACTION_DOWN. It
		// finishes with the same result as rel_back, and the event is still passed to super
		// afterwards.
		if (event.getAction() == KeyEvent.ACTION_UP) {
		}else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if(last_imageurl.equals("")){
					finish();
				}else{
					Intent intent = new Intent();
					intent.putExtra("url", last_imageurl);
					setResult(205, intent);
					finish();
				}	
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// TCAgent calls are paired with the lifecycle: onResume here, onPause below.
		TCAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}
}

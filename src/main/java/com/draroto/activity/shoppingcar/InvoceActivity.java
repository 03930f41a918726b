/*
 * Collects invoice preferences for an order and hands them back to the caller as a result. With no
 * intent extras, it finishes at once with code 225. Otherwise `initView` binds the views and
 * pre-fills from the `type`, `newType`, `comname` and `invtype` extras. Invoice types are fetched
 * from the server each time the type field is tapped and chosen on a wheel in a full-screen popup.
 * Confirm checks the person/company choice held in `str_type` and returns 226 with the extras.
 * Back and the no-invoice row set 225.
 */
package com.draroto.activity.shoppingcar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.Utils;
import com.draroto.view.CleanableEditText;
import com.draroto.view.wheel2.WheelViewNew;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.draroto.view.wheel2.OnWheelScrollListener;
import com.draroto.view.wheel2.ArrayWheelAdapter;

public class InvoceActivity extends BaseActivity {
	RelativeLayout line_type;
	LinearLayout line_company;
	WheelViewNew year;
	Button btn_ac_invoice_confim;
	RadioButton rb_ac_invoice_person, rb_ac_invoice_group;
	private RelativeLayout rl_no_note;
	private RelativeLayout rl_yes_note;
	TextView tv_inv;
	private TextView tv_title;
	Dialog progressDialog;
	CleanableEditText et_comname;
	private RadioButton iv_sss, iv_ssss;
	int height = 0;
	int width = 0;
	private RelativeLayout rel_back;
	/**
	 * Holds the invoice holder label, either "个人" or "公司". The radio buttons and pre-fill switch
	 * it, and confirm branches on exactly these two strings.
	 */
	String str_type = "个人";
	OnWheelScrollListener scrollListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelViewNew wheel) {
		}

		@Override
		public void onScrollingFinished(WheelViewNew wheel) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without extras the layout is never inflated, so `initView` and every listener run only
		// when extras exist.
		if ((getIntent() == null) || (getIntent().getExtras() == null)) {
			Intent intent = new Intent();
			setResult(225, intent);
			finish();
		}else{
			setContentView(R.layout.ac_invoice);
			initView();
		}
	}

	public void initView() {
		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}
		// One loading dialog is created here and reused for every invoice-type fetch.
		progressDialog = Utils.createLoadingDialog(this, "正在加载……");
		et_comname = (CleanableEditText) findViewById(R.id.et_comname);
		tv_inv = (TextView) findViewById(R.id.tv_inv);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("发票信息");
		line_company = (LinearLayout) findViewById(R.id.line_company);
		line_type = (RelativeLayout) findViewById(R.id.line_type);
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		rl_no_note = (RelativeLayout) findViewById(R.id.rl_no_note);
		rl_yes_note = (RelativeLayout) findViewById(R.id.rl_yes_note);
		iv_sss = (RadioButton) findViewById(R.id.iv_sss);
		iv_ssss = (RadioButton) findViewById(R.id.iv_ssss);
		rel_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(225, intent);
				finish();
			}
		});
		rl_no_note.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picking "no invoice" unchecks both indicators and records 225, but the screen
				// stays open until confirm or back.
				iv_sss.setChecked(false);
				iv_ssss.setChecked(false);
				Intent intent = new Intent();
				setResult(225, intent);
			}
		});
		rl_yes_note.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// `iv_sss` and `iv_ssss` are always toggled together by these two rows; confirm
				// reads `iv_ssss` as "invoice wanted".
				iv_sss.setChecked(true);
				iv_ssss.setChecked(true);
			}
		});
		btn_ac_invoice_confim = (Button) findViewById(R.id.btn_ac_invoice_confim);
		rb_ac_invoice_person = (RadioButton) findViewById(R.id.rb_ac_invoice_person);
		rb_ac_invoice_group = (RadioButton) findViewById(R.id.rb_ac_invoice_group);
		// 获取屏幕尺寸
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		// 获取当前屏幕的高度
		int height = metric.heightPixels;
		int width = metric.widthPixels;
		// 获取radiobutton 对应的布局参数
		RadioGroup.LayoutParams itemRb = (RadioGroup.LayoutParams) rb_ac_invoice_person
				.getLayoutParams();
		// Each radio button gets half the screen width minus 20 dp. For example, 1080 px at
		// density 3.0 gives (1080 − 60) / 2 = 510 px.
		itemRb.width = (width - dp2px(context, 20)) / 2;
		rb_ac_invoice_person.setLayoutParams(itemRb);
		itemRb = (RadioGroup.LayoutParams) rb_ac_invoice_group
				.getLayoutParams();
		itemRb.width = (width - dp2px(context, 20)) / 2;
		rb_ac_invoice_group.setLayoutParams(itemRb);
		Bundle bundle = getIntent().getExtras();
		// A `type` of "1" means an invoice was chosen before. `newType` "1" restores the person
		// layout and "2" restores the company layout with the company row shown, each with the
		// saved name and invoice type.
		if (bundle.getString("type").equals("1")) {
			iv_ssss.setChecked(true);
			iv_sss.setChecked(true);
			System.out.println(bundle.getString("newType") + "------.");
			if (bundle.getString("newType").equals("1")) {
				line_company.setVisibility(View.GONE);
				str_type = "个人";
				et_comname.setText(bundle.getString("comname"));
				tv_inv.setText(bundle.getString("invtype"));
			} else if (bundle.getString("newType").equals("2")) {
				rb_ac_invoice_group.setChecked(true);
				line_company.setVisibility(View.VISIBLE);
				str_type = "公司";
				et_comname.setText(bundle.getString("comname"));
				tv_inv.setText(bundle.getString("invtype"));
			}
		}

		rb_ac_invoice_person.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressLint("ResourceAsColor")
			public void onClick(View v) {
				line_company.setVisibility(View.GONE);
				str_type = "个人";
			}
		});

		rb_ac_invoice_group.setOnClickListener(new View.OnClickListener() {

			@Override
			@SuppressLint("ResourceAsColor")
			public void onClick(View v) {
				line_company.setVisibility(View.VISIBLE);
				str_type = "公司";
			}
		});
		// Tapping the type field fetches the current invoice types with empty parameters. The
		// dialog is dismissed on both success and error, but only a `result` of "1" opens the
		// wheel.
		tv_inv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				progressDialog.show();
				Map<String, String> map_pramas = new HashMap<String, String>();
				StringRequest mRequest = new StringRequest(
						"https://www.grocer.example/mobile/v1/index/uri/cache/catalog.index.getInvoiceType", map_pramas,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String arg0) {
								progressDialog.dismiss();
								Log.e("arg0个人信息是多少……………………", arg0);
								if ((Utils.parseJsonStr(arg0).get("result")
										.toString()).equals("1")) {
									Map<String, Object> m = (Map<String, Object>) Utils
											.parseJsonStr(arg0).get("data");
									List<String> liststr = (List<String>) m
											.get("invoice_list");
									// The wheel adapter takes an array, so the server's
									// `invoice_list` is copied in order; an empty list produces an
									// empty wheel.
									String[] str = new String[liststr.size()];
									for (int i = 0; i < liststr.size(); i++) {
										str[i] = liststr.get(i);
									}
									showSelectDialog(InvoceActivity.this,
											"选择发票类型", str);
								}
							}

						}, new com.android.volley.Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								progressDialog.dismiss();
							}
						});
				executeRequest(mRequest);
			}
		});
		// Confirm returns 226 only when an invoice is wanted and the needed fields are non-empty:
		// the type for a person, and the company name then the type for a company. `companyname`
		// is empty for a person.
		btn_ac_invoice_confim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (iv_ssss.isChecked()) {
					if (str_type.equals("个人")) {
						if (TextUtils
								.isEmpty(tv_inv.getText().toString())) {
							showToast(InvoceActivity.this, "请选择发票类型");
						}else{
							Intent intent = new Intent();
							intent.putExtra("companyname", "");
							intent.putExtra("invocetype", tv_inv.getText()
									.toString());
							intent.putExtra("type", str_type);
							intent.putExtra("need", "1");
							setResult(226, intent);
							finish();
						}
					} else if (str_type.equals("公司")) {
						if (TextUtils.isEmpty(et_comname.getText().toString())) {
							showToast(InvoceActivity.this, "公司名称不能为空");
						} else {
							if (TextUtils.isEmpty(tv_inv.getText().toString())) {
								showToast(InvoceActivity.this, "请选择发票类型");
							} else {
								Intent intent = new Intent();
								intent.putExtra("companyname", et_comname
										.getText().toString());
								intent.putExtra("invocetype", tv_inv.getText()
										.toString());
								intent.putExtra("type", str_type);
								intent.putExtra("need", "1");
								setResult(226, intent);
								finish();
							}
						}
					}
				} else {
					// With no invoice wanted, it finishes with whatever result was last set, such
					// as 225 from the no-invoice row, or the default cancel if none was set.
					if (!iv_sss.isChecked()){
						finish();
					}else{
						Toast.makeText(InvoceActivity.this, "请选择需要发票", Toast.LENGTH_LONG).show();
					}
				}
			}
		});
	}

	/**
	 * Converts dp to whole pixels with the display density. For example, 20 dp at density 3.0
	 * gives 60, and fractions are truncated by the cast.
	 */
	public static int dp2px(Context context, float dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				dpVal, context.getResources().getDisplayMetrics());
	}

	/**
	 * Builds a focusable full-screen popup holding a wheel over `left`; ensure writes the selected
	 * entry into `tv_inv`, and cancel just closes it.
	 */
	private void showSelectDialog(Context context, String title,
			final String[] left) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View menuview = inflater.inflate(
				R.layout.ac_create_order_wheelview_dialog, null);
		final PopupWindow popupWindow = new PopupWindow(this);
		popupWindow.setAnimationStyle(R.style.PopupAnimation);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setFocusable(true);
		ColorDrawable dw = new ColorDrawable();
		popupWindow.setBackgroundDrawable(dw);
		final WheelViewNew wheelview = (WheelViewNew) menuview
				.findViewById(R.id.wheelviewnew);
		wheelview.setViewAdapter(new ArrayWheelAdapter<String>(this, left));
		popupWindow.setContentView(menuview);
		// `rl_no_note` only serves as the anchor supplying a window token; the popup is placed at
		// the bottom centre of the screen.
		popupWindow.showAtLocation((View) findViewById(R.id.rl_no_note), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		// 点击弹窗内容以外的区域时关闭
		menuview.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Because the popup fills the screen, an outside tap is detected as a release
				// above the top of `line_dialog`. Returning true consumes every touch on the root
				// view.
				int height = menuview.findViewById(R.id.line_dialog).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						popupWindow.dismiss();
					}
				}
				return true;
			}
		});
		menuview.findViewById(R.id.tv_ensure).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						popupWindow.dismiss();
						// The wheel's current index maps straight into `left`, so the text shown
						// is the string at that position.
						tv_inv.setText(left[wheelview.getCurrentItem()]);
						
					}
				});
		menuview.findViewById(R.id.tv_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						popupWindow.dismiss();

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

	// 点击手机【返回键】也会返回225
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// As in the coupon screen, back finishes on key down with 225, and the up event is passed
		// on unchanged.
		if (event.getAction() == KeyEvent.ACTION_UP) {
		} else {
			int key = event.getKeyCode();
			if (key == KeyEvent.KEYCODE_BACK) {
				Intent intent = new Intent();
				setResult(225, intent);
				finish();
			}
		}

		return super.dispatchKeyEvent(event);
	}
}

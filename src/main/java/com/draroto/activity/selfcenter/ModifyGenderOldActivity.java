/*
 * Lets the customer choose a gender and a birthday, then saves both to the server and to the user
 * SharedPreferences. onCreate binds the views, builds today's date as str_date, prefills the
 * gender icons and birthday text from the stored preferences, and routes every click to onClick.
 * Tapping the birthday text opens a wheel date picker seeded from str_date. The commit button runs
 * canModify and, when both values are set, modifyGenderOldRequest. genderValue and the text of
 * tv_birthday are the shared state: the click handlers and setViewData write them, and the
 * validation and request read them.
 */
package com.draroto.activity.selfcenter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.draroto.view.wheel.JudgeDate;
import com.draroto.view.wheel.ScreenInfo;
import com.draroto.view.wheel.WheelMain;
import com.tendcloud.tenddata.TCAgent;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 修改性别和生日界面
 * 
 */
public class ModifyGenderOldActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Empty means no gender has been chosen. Otherwise it holds exactly "男" or "女", the same text
	 * that is sent as sex and stored in preferences.
	 */
	private String genderValue = "";// 性别
	private ImageView iv_select_man, iv_select_woman;
	private TextView tv_birthday;
	private Button bt_commit_gender_old;
	WheelMain wheelMain;
	private Dialog alertDialog;
	private String defaultDate;

	Dialog progressDialog;
	TextView tv_title;

	/**
	 * Checks gender first, then birthday, and shows a toast only for the first missing value.
	 * Returns true only when both are non-empty.
	 */
	private boolean canModify() {
		if (TextUtils.isEmpty(genderValue)) {
			Toast.makeText(this, "请选择性别", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(tv_birthday.getText())) {
			Toast.makeText(this, "请选择生日", Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * The back arrow also goes to onClick, where the default branch finishes the activity.
	 */
	private void initClick() {
		iv_select_man.setOnClickListener(this);
		iv_select_woman.setOnClickListener(this);
		tv_birthday.setOnClickListener(this);

		bt_commit_gender_old.setOnClickListener(this);
		findViewById(R.id.rel_back).setOnClickListener(this);

	}

	private void initView() {

		// Created once here and reused by every save request, which shows it before sending and
		// dismisses it in both listeners.
		progressDialog = Utils.createLoadingDialog(this, "正在加载……");
		iv_select_man = (ImageView) findViewById(R.id.iv_select_man);
		iv_select_woman = (ImageView) findViewById(R.id.iv_select_woman);
		tv_birthday = (TextView) findViewById(R.id.tv_birthday);
		bt_commit_gender_old = (Button) findViewById(R.id.bt_commit_gender_old);
		tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("修改信息");
	}

	private void modifyGenderOldRequest() {
		progressDialog.show();
		// The id, token and mobile are read at send time, so empty strings are sent if any of them
		// is missing.
		SharedPreferences sp = FreshConstants.getUserShared(this);
		String customerid = sp.getString("userid", "");
		String token = sp.getString("token", "");
		String mobile = sp.getString("mobile", "");
		Map<String, String> params = new HashMap<String, String>();
		params.put("customerid", customerid);
		params.put("token", token);
		params.put("mobile", mobile);
		params.put("birthday", tv_birthday.getText().toString());
		params.put("sex", genderValue);
		Log.e("birthday是多少……………", tv_birthday.getText().toString());
		Log.e("sex是多少……………", genderValue);
		executeRequest(new StringRequest(
				"https://www.shop.example/mobile/v1/index/uri/customer.account.updateCustomerInfo",
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						Log.e("arg0个人信息是多少……………", arg0);
						// A result of "0" whose data.errmsg equals the token error text opens the
						// token-expired dialog and returns, which skips the failure toast below.
						if (Utils.parseJsonStr(arg0).get("result").toString().equals("0")) {
							Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
							if (pointmap.containsKey("errmsg") && pointmap.get("errmsg").equals("invalid customer token.")) {
								FreshConstants.operateDialog(ModifyGenderOldActivity.this, getResources()
										.getString(R.string.token_unused));
								return;
							}
						}
						
						// Any result other than "1" shows the failure toast, including a "0" with
						// a different errmsg.
						if (!Utils.parseJsonStr(arg0).get("result").toString()
								.equals("1")) {
							showToast(ModifyGenderOldActivity.this, "修改失败");
						} else {
							showToast(ModifyGenderOldActivity.this, "修改成功");
							Intent intent = new Intent(
									ModifyGenderOldActivity.this,
									UserInfoActivity.class);
							// After starting UserInfoActivity with request code 253, the sent sex
							// and birthday are committed to the user preferences so that
							// setViewData prefills them next time. Then this screen finishes.
							startActivityForResult(intent, 253);
							SharedPreferences sp;
							sp = FreshConstants.getUserShared(ModifyGenderOldActivity.this);
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("sex", genderValue);
							editor.putString("birthday", tv_birthday.getText().toString());
							editor.commit();
							finish();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError arg0) {
						// A network failure only closes the loading dialog and shows no message.
						progressDialog.dismiss();
					}
				}));

	}

	/**
	 * Any stored sex that is non-empty, not "null" and not "男" selects the female icon. An empty
	 * or "null" value leaves both icons as laid out and genderValue empty, so canModify will ask
	 * for a gender.
	 */
	private void setViewData() {
		SharedPreferences sharep = FreshConstants.getUserShared(this);
		String str_birth = sharep.getString("birthday", "");
		String str_sex = sharep.getString("sex", "");
		Log.e("str_birth^^^^^^^^^^", str_birth);
		Log.e("str_sex^^^^^^^^^^", str_sex);
		if (!TextUtils.isEmpty(str_sex) && !"null".equals(str_sex)) {
			if ("男".equals(str_sex)) {
				genderValue = "男";
				iv_select_man.setImageDrawable(getResources().getDrawable(
						R.drawable.gender_old_select));
				iv_select_woman.setImageDrawable(getResources().getDrawable(
						R.drawable.gender_old_no_select));
			} else {
				genderValue = "女";
				iv_select_man.setImageDrawable(getResources().getDrawable(
						R.drawable.gender_old_no_select));
				iv_select_woman.setImageDrawable(getResources().getDrawable(
						R.drawable.gender_old_select));
			}
		}

		// The birthday text is prefilled only when the stored value is non-empty and not the text
		// "null".
		if (!TextUtils.isEmpty(str_birth) && !"null".equals(str_birth)) {
			tv_birthday.setText(str_birth);
		}

	}

	/**
	 * The dialog is shown first and then sized to three quarters of the screen width, with its
	 * height wrapping the content. For example, a width of 1080 px gives 810 px.
	 */
	private void showDialog() {
		alertDialog = new Dialog(this, R.style.MyDialogStyle);
		alertDialog.show();
		Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
		int width = d.getWidth();
		int height = d.getHeight();
		alertDialog.getWindow().setLayout((3 * width / 4), WindowManager.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Starts the DatePicker at today, with today as the latest date that can be picked, then moves
	 * it to defaultDate, which is parsed as yyyy-MM-dd. The submit and cancel listeners are
	 * attached inside the try, after that parse.
	 */
	private void showbritherDialog() {

		showDialog();
		alertDialog.setCanceledOnTouchOutside(true);
		Window window = alertDialog.getWindow();
		window.setContentView(R.layout.maintabs_activity);
		final DatePicker datePicker = (DatePicker) window.findViewById(R.id.datepicker);
		Calendar calendar = Calendar.getInstance();
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH),
				null);
		datePicker.setMaxDate(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Calendar birthCal = Calendar.getInstance();
			birthCal.setTime(sdf.parse(defaultDate));
			datePicker.updateDate(birthCal.get(Calendar.YEAR), birthCal.get(Calendar.MONTH),
					birthCal.get(Calendar.DAY_OF_MONTH));
			TextView cancel = (TextView) window.findViewById(R.id.cancel);// 获取到取消按钮
			TextView submit = (TextView) window.findViewById(R.id.submit);
			submit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					int num = datePicker.getMonth();
					// DatePicker months are zero-based, hence num + 1. Parts are not zero-padded,
					// so a month index of 2 with day 5 ends in -3-5.
					defaultDate = datePicker.getYear() + "-" + (num + 1) + "-" + datePicker.getDayOfMonth();
					tv_birthday.setText(datePicker.getYear() + "-" + (num + 1) + "-" + datePicker.getDayOfMonth());
					alertDialog.dismiss();
				}
			});

			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					alertDialog.dismiss();
				}
			});

		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	String str_date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_gender_old);
		initView();
		Calendar cal = Calendar.getInstance();
		// Builds today's date in the same unpadded form, with the month shifted from Calendar's
		// zero-based index; for example, index 0 gives month 1.
		str_date = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DAY_OF_MONTH);
		setViewData();
		initClick();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_select_man:
			genderValue = "男";
			iv_select_man.setImageDrawable(getResources().getDrawable(R.drawable.gender_old_select));
			iv_select_woman.setImageDrawable(getResources().getDrawable(R.drawable.gender_old_no_select));
			break;
		case R.id.iv_select_woman:
			genderValue = "女";
			iv_select_man.setImageDrawable(getResources().getDrawable(R.drawable.gender_old_no_select));
			iv_select_woman.setImageDrawable(getResources().getDrawable(R.drawable.gender_old_select));
			break;
		// Each tap inflates a fresh picker view and a new WheelMain, given the screen height from
		// ScreenInfo.
		case R.id.tv_birthday:
			LayoutInflater inflater = LayoutInflater.from(ModifyGenderOldActivity.this);
			final View timepickerview = inflater.inflate(R.layout.timepicker, null);
			ScreenInfo screenInfo = new ScreenInfo(ModifyGenderOldActivity.this);
			wheelMain = new WheelMain(timepickerview);
			wheelMain.screenheight = screenInfo.getHeight();
			// The wheel always starts at today's date from str_date, not at the birthday already
			// shown. If str_date is not accepted as yyyy-MM-dd, the Calendar keeps the current
			// time.
			String time = str_date;
			Calendar calendar = Calendar.getInstance();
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
			wheelMain.initDateTimePicker(year, month, day);
			new AlertDialog.Builder(ModifyGenderOldActivity.this).setTitle("选择时间").setView(timepickerview)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The confirm button copies wheelMain.getTime() into tv_birthday;
							// cancel leaves the shown birthday unchanged.
							tv_birthday.setText(wheelMain.getTime());
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							return;
						}
					}).show();

			break;
		case R.id.bt_commit_gender_old:
			// The request is sent only after canModify has shown its toast for any missing gender
			// or birthday.
			if (canModify()) {
				modifyGenderOldRequest();
			}
			break;
		// Any other view registered in initClick, which here is only rel_back, finishes the
		// activity.
		default:
			finish();
			break;
		}

	}

	/**
	 * Being an instance field, it is created when the activity is constructed, so it already
	 * exists when onClick parses str_date.
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onResume() {
		super.onResume();
		// Kept paired with TCAgent.onPause below, so the analytics calls bracket this screen's
		// time in the foreground.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

}

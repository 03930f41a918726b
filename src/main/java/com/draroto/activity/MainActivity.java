/*
 * Hosts five child activities as tabs of a TabHost whose indicators are empty, so separate radio
 * buttons act as the visible tab bar and switch tabs through onCheckedChanged. onCreate registers
 * broadcast receivers, builds the views and tabs, then shows a welcome image for up to two
 * seconds; initView must run before initData because initData uses the buttons and TabHost it
 * sets. Other screens switch tabs or refresh the cart count badge by sending broadcasts with fixed
 * action strings, and the badge always reads "count" from the "user" preferences. Pressing back
 * twice within 800 ms clears two preference files and ends the process.
 */
package com.draroto.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.draroto.activity.classification.ClassificationActivity;
import com.draroto.activity.flashbuy.FlashBuyMapActivity;
import com.draroto.activity.home.HomeActivity2;
import com.draroto.activity.selfcenter.SelfCenterActivity;
import com.draroto.activity.shoppingcar.ShoppingCarActivity;
import com.draroto.utils.ExampleUtil;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.draroto.view.SystemStatusManager;
import com.dalmevo.widget.dialog.CustomDialog;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.update.UmengUpdateAgent;

/**
 * Toasts here are shown with show(), and the annotation only silences the lint check for toasts.
 */
@SuppressLint("ShowToast")
public class MainActivity extends TabActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Assigned at the end of initView; dispatchKeyEvent uses it for the exit toast and to clear
	 * preferences.
	 */
	private Context context = null;
	private TabHost mTabHost;
	private RadioButton rbHome, rbAround, rbRecommend, rbComplaints, rbFlashBuy;
	private RadioGroup main_tabs;
	private Intent homeIntent, aroundIntent, recommedIntent, complaintsIntent, flashBuyIntent;
	TextView tv_shopping_car_num;
	/**
	 * Static so other classes can read it; true only between onResume and onPause.
	 */
	public static boolean isForeground = false;

	/**
	 * Set in onCheckedChanged to 0, 1, 2 or 3 for the first four buttons and to 5 for
	 * radio_button4, so values are not contiguous.
	 */
	public static int currintIndex = 0;

	// 与极光相关改的
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	/**
	 * MessageReceiver reads KEY_MESSAGE and KEY_EXTRAS from incoming intents; KEY_TITLE is not
	 * read in this class.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	/**
	 * Each tag must match between buildTabSpec in initData and the setCurrentTabByTag calls, or
	 * the switch finds no tab.
	 */
	private static final String tabHome = "TAB_HOME";

	private static final String tabAround = "TAG_AROUND";

	private static final String tabRecommend = "TAB_RECOMMEND";

	private static final String tabComplaints = "TAB_COMPLAINTS";

	private static final String tabFlashBuy = "TAB_FLASH_BUY";

	private static final String tabPrice = "TAB_PRICE";

	/**
	 * Taken from the launching intent's "flag" extra; stays null when absent, which keeps the
	 * welcome image visible.
	 */
	private String str_flag;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window flags are changed before setContentView so they apply when the content is first
		// laid out.
		setTranslucentStatus();
		setContentView(R.layout.maintabs_activity);
		UmengUpdateAgent.update(this);

		// Each of these six receivers is unregistered in onDestroy; the action strings must match
		// exactly what the senders use.
		registerReceiver(tomapac, new IntentFilter("tomap"));
		registerReceiver(tofenleiac, new IntentFilter("tifenlei"));
		registerReceiver(toshoppingcar, new IntentFilter("tohome"));
		registerReceiver(tohomeac, new IntentFilter("shoppingcartohome"));
		registerReceiver(toselfcenter, new IntentFilter("toself"));
		registerReceiver(shoppingcarnum, new IntentFilter("shoppingcarnum"));

		registerMessageReceiver();

		initView();
		initData();
		initWelcome();

		// getMemoryClass returns the per-app heap limit in megabytes, which is only logged here.
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		final int memoryMax = am.getMemoryClass();
		Log.e("memoryMax", "memoryMaxSize:" + memoryMax);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus() {
		// FLAG_TRANSLUCENT_STATUS exists only from API 19, so older devices skip it and only get
		// the tint manager below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			Window win = getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
			win.setAttributes(winParams);
		}
		SystemStatusManager tintManager = new SystemStatusManager(this);
		// 激活状态栏
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setStatusBarTintColor(Color.TRANSPARENT);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Default 0 matches no case; only radio_button1 and radio_button3 are handled, and
		// checking the button fires onCheckedChanged, which switches the tab.
		int checkid = intent.getIntExtra("checkId", 0);
		switch (checkid) {
		case R.id.radio_button1:
			rbAround.setChecked(true);
			break;

		case R.id.radio_button3:

			rbComplaints.setChecked(true);
			break;

		default:
			break;
		}
	}

	private void initWelcome() {
		final ImageView iv = (ImageView) findViewById(R.id.iv_welcome);
		// Any exception while reading the extra is swallowed, leaving str_flag null.
		try {
			if (getIntent().getStringExtra("flag") != null) {
				str_flag = getIntent().getStringExtra("flag");
			}
		} catch (Exception e) {

		}
		// A flag of "0" hides the image at once; null or any other value shows it, for example "1"
		// keeps it visible until the delayed hide.
		if ("0".equals(str_flag)) {
			iv.setVisibility(View.GONE);
		} else {
			iv.setVisibility(View.VISIBLE);
		}
		// The Handler is built on the main thread, so the runnable hides the image there after
		// 2000 ms whatever the flag was.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				iv.setVisibility(View.GONE);
			}
		}, 2000);
	}

	private void initView() {
		// getTabHost is a TabActivity method and needs the inflated layout to contain a TabHost
		// with the framework tabhost id.
		mTabHost = getTabHost();

		homeIntent = new Intent(MainActivity.this, HomeActivity2.class);

		aroundIntent = new Intent(MainActivity.this, ClassificationActivity.class);
		recommedIntent = new Intent(MainActivity.this, ShoppingCarActivity.class);
		complaintsIntent = new Intent(MainActivity.this, SelfCenterActivity.class);
		flashBuyIntent = new Intent(MainActivity.this, FlashBuyMapActivity.class);
		main_tabs = (RadioGroup) findViewById(R.id.main_tabs);
		rbHome = (RadioButton) findViewById(R.id.radio_button0);
		rbAround = (RadioButton) findViewById(R.id.radio_button1);
		rbRecommend = (RadioButton) findViewById(R.id.radio_button2);
		rbComplaints = (RadioButton) findViewById(R.id.radio_button3);
		rbFlashBuy = (RadioButton) findViewById(R.id.radio_button4);

		tv_shopping_car_num = (TextView) findViewById(R.id.tv_shopping_car_num);

		// 读取购物车数量显示
		SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
		// The count is stored as a string; if it is not numeric, the badge keeps the text and
		// visibility from the layout.
		String str_count = sp.getString("count", "0");
		if (FreshConstants.isNum(str_count)) {
			if ("0".equals(str_count)) {
				tv_shopping_car_num.setText(str_count);
				tv_shopping_car_num.setVisibility(View.GONE);

			} else {
				tv_shopping_car_num.setText(str_count);
				tv_shopping_car_num.setVisibility(View.VISIBLE);
			}

		}

		context = MainActivity.this;
	}

	private void initData() {
		// Listeners go on each button, not on main_tabs, so every check change, including
		// unchecking, reaches onCheckedChanged.
		rbHome.setOnCheckedChangeListener(this);
		rbAround.setOnCheckedChangeListener(this);
		rbRecommend.setOnCheckedChangeListener(this);
		rbComplaints.setOnCheckedChangeListener(this);
		rbFlashBuy.setOnCheckedChangeListener(this);

		mTabHost.addTab(buildTabSpec(tabHome, homeIntent));
		mTabHost.addTab(buildTabSpec(tabAround, aroundIntent));
		mTabHost.addTab(buildTabSpec(tabRecommend, recommedIntent));
		mTabHost.addTab(buildTabSpec(tabComplaints, complaintsIntent));
		mTabHost.addTab(buildTabSpec(tabFlashBuy, flashBuyIntent));
		// Checking home fires onCheckedChanged; the explicit setCurrentTabByTag still selects home
		// if the button was already checked and no event fired.
		rbHome.setChecked(true);
		mTabHost.setCurrentTabByTag(tabHome);

	}

	/**
	 * 构造TabHost的Tab标签页
	 * 
	 * @param tag
	 *            表示标签页的标记
	 * @param intent
	 *            表示标签的内容
	 * @return 表示TabHost的标签页
	 */
	private TabHost.TabSpec buildTabSpec(String tag, Intent intent) {
		// The indicator is empty because the radio buttons supply the visible tab labels.
		return mTabHost.newTabSpec(tag).setContent(intent).setIndicator("");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The event for the button being unchecked is ignored, so each tap runs only one switch
		// branch.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				currintIndex = 0;
				mTabHost.setCurrentTabByTag(tabHome);
				Utils.hideSystemKeyBoard(getApplicationContext(), buttonView);
				break;

			case R.id.radio_button1:
				currintIndex = 1;
				mTabHost.setCurrentTabByTag(tabAround);
				Utils.hideSystemKeyBoard(getApplicationContext(), buttonView);
				break;
			case R.id.radio_button4:
				// This branch stores 5 rather than 4 and does not hide the soft keyboard.
				currintIndex = 5;
				mTabHost.setCurrentTabByTag(tabFlashBuy);
				break;
			case R.id.radio_button2:
				currintIndex = 2;
				mTabHost.setCurrentTabByTag(tabRecommend);
				Utils.hideSystemKeyBoard(getApplicationContext(), buttonView);
				break;

			case R.id.radio_button3:
				currintIndex = 3;
				mTabHost.setCurrentTabByTag(tabComplaints);
				Utils.hideSystemKeyBoard(getApplicationContext(), buttonView);
				break;

			default:
				break;
			}

		}
	}

	/**
	 * 监听返回key
	 */
	long firstTime;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only key-down events reach the back handling; up events pass straight to the default
		// dispatch.
		if (event.getAction() == KeyEvent.ACTION_UP)
			return super.dispatchKeyEvent(event);
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			long secondTime = System.currentTimeMillis();
			// Example: presses 500 ms apart exit, while presses 900 ms apart show the toast again
			// and restart the window from the second press.
			if (secondTime - firstTime > 800) {
				Toast.makeText(context, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				firstTime = secondTime;
				return true;
			} else {
				// 清空输入过的数据，下次进入不保留上次的数据
				try {
					// Both preference files are wiped before exit, and any failure is swallowed so
					// the exit still proceeds.
					SharedPreferences sp = context.getSharedPreferences("spdata", Context.MODE_PRIVATE);
					sp.edit().clear().commit();
					SharedPreferences spa = context.getSharedPreferences("spdatas", Context.MODE_PRIVATE);
					spa.edit().clear().commit();
				} catch (Exception e) {
				}
				// finishAll is called on the application object, then this activity finishes, then
				// System.exit ends the process, so nothing after it runs.
				BaseApplication.getInstance().finishAll();
				finish();
				System.exit(0);
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * 提示对话框
	 * 
	 * @param context
	 * @param title
	 *            对话框的标题
	 * @param message
	 *            对话框的消息
	 * @param positiveButtonText
	 *            正确按钮的文字
	 * @param negativeButtonText
	 *            错误按钮的文字
	 */
	public void operateDialog(Context context, String title, String message, String positiveButtonText,
			String negativeButtonText) {
		// The positive button clears both the "userinfo" and "user" preference files and then
		// broadcasts "com.weixi.action1"; the negative button only dismisses.
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveButtonText, new android.content.DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences sahred = getSharedPreferences("userinfo", Context.MODE_PRIVATE);
				sahred.edit().clear().commit();

				SharedPreferences shared = getSharedPreferences("user", Context.MODE_PRIVATE);
				shared.edit().clear().commit();
				Intent intent = new Intent("com.weixi.action1");
				sendBroadcast(intent);
				dialog.dismiss();
			}
		});

		builder.setNegativeButton(negativeButtonText, new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.createB2().show();
	}

	/**
	 * Registered for the action "tohome" yet selects the ShoppingCarActivity tab and refreshes the
	 * count badge, hiding it when the count is "0".
	 */
	private BroadcastReceiver toshoppingcar = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			rbRecommend.setChecked(true);
			mTabHost.setCurrentTabByTag(tabRecommend);
			SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
			String str_count = sp.getString("count", "0");

			tv_shopping_car_num.setText(str_count);
			if ("0".equals(str_count)) {
				tv_shopping_car_num.setVisibility(View.GONE);
			} else {
				tv_shopping_car_num.setVisibility(View.VISIBLE);
			}
		}

	};

	/**
	 * Registered for "shoppingcartohome"; selects the HomeActivity2 tab.
	 */
	private BroadcastReceiver tohomeac = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			rbHome.setChecked(true);
			mTabHost.setCurrentTabByTag(tabHome);
		}

	};

	/**
	 * Registered for "tifenlei"; selects the ClassificationActivity tab.
	 */
	private BroadcastReceiver tofenleiac = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			rbAround.setChecked(true);
			mTabHost.setCurrentTabByTag(tabAround);
		}

	};

	/**
	 * Registered for "tomap"; selects the FlashBuyMapActivity tab.
	 */
	private BroadcastReceiver tomapac = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			rbFlashBuy.setChecked(true);
			mTabHost.setCurrentTabByTag(tabFlashBuy);
		}

	};

	/**
	 * Registered for "toself"; selects the SelfCenterActivity tab.
	 */
	private BroadcastReceiver toselfcenter = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			rbComplaints.setChecked(true);
			mTabHost.setCurrentTabByTag(tabComplaints);
		}

	};

	/**
	 * Registered for "shoppingcarnum"; only refreshes the badge text and visibility without
	 * changing tabs.
	 */
	private BroadcastReceiver shoppingcarnum = new BroadcastReceiver() {

		@Override
		public void onReceive(Context arg0, Intent intent) {
			SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
			String str_count = sp.getString("count", "0");
			tv_shopping_car_num.setText(str_count);
			if ("0".equals(str_count)) {
				tv_shopping_car_num.setVisibility(View.GONE);
			} else {
				tv_shopping_car_num.setVisibility(View.VISIBLE);
			}
		}

	};

	@Override
	protected void onResume() {
		// Set before super.onResume so the flag is already true while the rest of resume runs.
		isForeground = true;
		super.onResume();
		TCAgent.onResume(this);
		SharedPreferences sp = getSharedPreferences("user", Context.MODE_PRIVATE);
		String str_count = sp.getString("count", "0");
		// Only the text is refreshed here; badge visibility stays as last set by initView or a
		// receiver.
		tv_shopping_car_num.setText(str_count);

	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
		TCAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Every receiver registered in onCreate and registerMessageReceiver is released here,
		// since a receiver still registered at destroy is leaked.
		unregisterReceiver(mMessageReceiver);
		unregisterReceiver(tomapac);
		unregisterReceiver(tofenleiac);
		unregisterReceiver(toshoppingcar);
		unregisterReceiver(tohomeac);
		unregisterReceiver(toselfcenter);
		unregisterReceiver(shoppingcarnum);
		super.onDestroy();
	}

	private MessageReceiver mMessageReceiver;

	/**
	 * Each call creates and registers a new receiver and overwrites mMessageReceiver, so onDestroy
	 * releases only the latest one.
	 */
	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// The extras line is appended only when ExampleUtil.isEmpty reports the extras as
			// non-empty.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String messge = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + messge + "\n");
				if (!ExampleUtil.isEmpty(extras)) {
					showMsg.append("extras : " + extras + "\n");
				}
			}
		}
	}
}

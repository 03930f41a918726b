/*
 * Shows the "more" screen with the app version, two entries that open SetInfoActivity with a web
 * address and a title, and a logout button. onCreate reads userid and token from the user
 * preferences and then calls initView before initClick, because initClick attaches listeners to
 * the views that initView looks up. A logout click first checks FreshConstants.hasLogined and
 * sends a user who is not logged in to LoginActivity. A logged-in user gets a confirmation from
 * operateDialog, which posts the logout request. A successful response clears the user
 * preferences, sends two broadcasts, keeps the last mobile number in a separate preferences file
 * and closes the screen.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.draroto.view.AlertDialog;
import com.dalmevo.util.AndroidUtil;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 更多页面
 */
public class MoreInfoActivity extends BaseActivity implements
        View.OnClickListener {

    private LinearLayout ll_message_push, ll_about_fresh, ll_help_center;
    private Button bt_logout;
    private TextView tv_title, tv_version_info;
    private ImageView iv_back;
    private PopupWindow popupWindow;
    /**
     * Created in initView and reused by the logout flow, which shows it when the confirm button is
     * pressed and dismisses it from the request listeners.
     */
    Dialog progressDialog;
    private CheckBox cb_msg_push;
    private String userid;
    private String token;
    private SharedPreferences sp;
    TextView tv_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_more);
        SharedPreferences sp = FreshConstants.getUserShared(this);
        userid = sp.getString("userid", "");
        token = sp.getString("token", "");
        initView();
        initClick();
    }

    private void initClick() {
        iv_back.setOnClickListener(this);
        ll_about_fresh.setOnClickListener(this);
        ll_help_center.setOnClickListener(this);
        bt_logout.setOnClickListener(this);

    }

    private void initView() {
        View viewbanner = findViewById(R.id.viewbanner);
        // The banner view is hidden below API 19 (KitKat).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            viewbanner.setVisibility(View.GONE);
        }
        // Must be created here, before operateDialog can run, because the confirm click calls show
        // on it directly.
        progressDialog = Utils.createLoadingDialog(this, "正在加载……");
        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("更多");

        tv_version = (TextView) findViewById(R.id.tv_version);
        // The label is the fixed prefix followed directly by the version name, with no separator.
        tv_version.setText("当前版本"+ AndroidUtil.getVersionName(this));
        ll_about_fresh = (LinearLayout) findViewById(R.id.ll_about_fresh);
        ll_help_center = (LinearLayout) findViewById(R.id.ll_help_center);
        bt_logout = (Button) findViewById(R.id.bt_logout);
    }


    /**
     * Builds a confirmation dialog whose positive button performs the logout; the negative button
     * has no listener of its own.
     */
    public void operateDialog(Context context, String title, String message) {
        new AlertDialog(this).builder().setTitle(title)
                .setMsg(message).setNegativeButton("", null)
                .setPositiveButton("", new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        progressDialog.show();
                        // Credentials are read from the preferences again at click time rather
                        // than taken from the fields set in onCreate.
                        SharedPreferences userShared = FreshConstants.getUserShared(MoreInfoActivity.this);
                        String customerid = userShared.getString("userid", "");
                        String token = userShared.getString("token", "");

                        // The mobile number is read before onResponse clears the preferences, and
                        // it is final so the listener can keep it and store it afterwards.
                        final String the_mobile = userShared.getString("mobile", "");

                        String url = "https://www.shop.example/mobile/v1/index/uri/customer.account.customerLogout";
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("customerid", customerid);
                        params.put("token", token);

                        Request<String> request = new StringRequest(url, params, new Response.Listener<String>() {


                            @Override
                            public void onResponse(String arg0) {
                                progressDialog.dismiss();

                                Log.e("arg0个人信息是多少……………………", arg0);
                                // clear removes every key in the user preferences, including
                                // userid, token and mobile. commit writes synchronously before the
                                // broadcasts go out.
                                FreshConstants.getUserShared(MoreInfoActivity.this).edit().clear().commit();
                                showToast(MoreInfoActivity.this, "退出成功");

                                // Two broadcasts, "shoppingcarnum" and then "logout", let
                                // receivers elsewhere react to the signed-out state.
                                Intent intentsp = new Intent("shoppingcarnum");
                                sendBroadcast(intentsp);
                                Intent intent = new Intent("logout");
                                sendBroadcast(intent);
                                Log.e("退出的手机号是多少…………",the_mobile);

                                // "userphone" is a separate preferences file, so the saved number
                                // survives the clear above and holds the number of the account
                                // that just logged out.
                                SharedPreferences sharedphone = getSharedPreferences("userphone", Context.MODE_PRIVATE);
                                sharedphone.edit().putString("phone", the_mobile).commit();
                                MoreInfoActivity.this.finish();

                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError arg0) {
                                // On a network error the preferences are left untouched, so the
                                // user stays logged in and the screen stays open.
                                progressDialog.dismiss();

                            }
                        });

                        executeRequest(request);
                        progressDialog.dismiss();
                    }
                }).show();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // TCAgent.onResume here is paired with TCAgent.onPause in onPause for every visible period
        // of the screen.
        TCAgent.onResume(this);
    }

    @Override
    public void onClick(View v) {
        Intent it;
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.ll_help_center:// 帮助
                it = new Intent(MoreInfoActivity.this, SetInfoActivity.class);
                it.putExtra("url", "https://www.shop.example/guide?name=app");
                it.putExtra("title", "示例商城 Shop.example | 购...");
                startActivity(it);
                break;
            case R.id.ll_about_fresh:
                it = new Intent(MoreInfoActivity.this, SetInfoActivity.class);
                it.putExtra("url",
                        "https://www.shop.example/our-story?name=app");
                it.putExtra("title", "示例商城 Shop.example | 关...");
                startActivity(it);
                break;
            case R.id.bt_logout:
                // A user who is not logged in gets a toast and LoginActivity, and the return skips
                // the confirmation dialog.
                if (!FreshConstants.hasLogined(this)) {
                    showToast(this, "你尚未登录,快去登录吧");
                    Intent intent = new Intent(this, LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                operateDialog(this, "提示", "确定退出登录吗？");

                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }
}

/*
 * Lists the user's coupons, with pull-to-refresh. onCreate reads userid, token and mobile from the
 * user preferences, installs the refresh task and loads the list once. getUserCoupones posts
 * customerId, mobile and a fixed client type. On a result of "1", it counts the coupons that are
 * neither used nor expired for the summary line and gives the whole list to CouponeListAdapter.
 * The pullSuccess flag is shared between the response listener and the refresh task: onUpdateStart
 * clears it and reloads, and updateBackground waits until it becomes true or the wait runs out.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.adapter.CouponeListAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshListView;

/**
 * 我的优惠卷界面。
 */
public class MyCouponeListActivity extends BaseActivity implements
        View.OnClickListener {

    List<Map<String, Object>> couponDetailBeans = new ArrayList<Map<String, Object>>();
    private TextView title_center_text, tv_myconpones;
    private RelativeLayout title_left;
    private ListView lv_coupones;
    private RelativeLayout rl_coupones;
    private String userid;
    private String token;
    private String mobile;
    private CouponeListAdapter adapter;
    /**
     * Replaced by a new loading dialog on every load, including each pull-to-refresh.
     */
    private Dialog dialog;

    private boolean isClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_my_coupones);
        View viewbanner = findViewById(R.id.viewbanner);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            viewbanner.setVisibility(View.GONE);
        }
        SharedPreferences spPreferences = FreshConstants.getUserShared(this);
        userid = spPreferences.getString("userid", "");
        token = spPreferences.getString("token", "");
        mobile = spPreferences.getString("mobile", "");
        title_left = (RelativeLayout) findViewById(R.id.rel_back);
        title_left.setOnClickListener(MyCouponeListActivity.this);
        title_center_text = (TextView) findViewById(R.id.tv_title);
        // onCreate later casts this view to PullToRefreshListView, so the layout must declare that
        // type or a ClassCastException follows.
        lv_coupones = (ListView) findViewById(R.id.lv_coupones);
        title_center_text.setVisibility(View.VISIBLE);
        tv_myconpones = (TextView) findViewById(R.id.tv_myconpones);
        rl_coupones = (RelativeLayout) findViewById(R.id.rl_coupones);
        title_center_text.setText("优惠券");
        // 设置下拉刷新
        SetPullListListent();
        // 获取所有优惠券。
        getUserCoupones();

    }

    /**
     * 获取用户优惠券。
     */
    private void getUserCoupones() {
        String url = "https://wx.shop.example/couponcode/list";
        Map<String, String> params = new HashMap<String, String>();

        params.put("customerId", userid);
        params.put("mobile", mobile);
        params.put("clientType", "APP_ANDROID");
        Log.e("新url是多少******", "https://wx.shop.example/couponcode/list" + "?customerid="
                + userid + "&clientType=APP_ANDROID");
        // A new dialog is created and shown for each call. Either listener dismisses it, so it
        // closes whether the request succeeds or fails.
        dialog = Utils.createLoadingDialog(this, "正在加载....");
        dialog.show();
        Request<String> request = new StringRequest(url, params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String arg0) {
                        Log.e("arg0************", arg0);
                        // The flag is set before the result is checked, so the refresh wait ends
                        // even when the server reports a failure.
                        pullSuccess = true;
                        dialog.dismiss();
                        // Any result other than "1" leaves the current list and summary unchanged
                        // and shows no message.
                        if (Utils.parseJsonStr(arg0).get("result").toString()
                                .equals("1")) {
                            List<Map<String, Object>> mapnews = (List<Map<String, Object>>) Utils
                                    .parseJsonStr(arg0).get("data");
                            // 循环查看是否有可用卷,如果大于0就赋值给可用卷的布局
                            int num = 0;
                            for (int i = 0; i < mapnews.size(); i++) {
                                // The boolean casts need used and expired to be present as
                                // booleans; a missing key makes the unboxing throw
                                // NullPointerException.
                                boolean used = (boolean) (mapnews.get(i).get("used"));
                                boolean expired = (boolean) (mapnews.get(i)
                                        .get("expired"));
                                // For example, with three coupons where one is used, one is
                                // expired and one is neither, num ends at 1.
                                if (used == false && expired == false) {
                                    num++;
                                }
                            }
                            if (mapnews.size() > 0 && mapnews != null) {
                                // The summary shows num in red inside the "unused coupons"
                                // sentence and is made visible only when the list is non-empty.
                                tv_myconpones.setVisibility(View.VISIBLE);
                                tv_myconpones
                                        .setText(Html
                                                .fromHtml("有<font color='red'>"
                                                        + num
                                                        + "</font>张优惠券未使用"));

                                adapter = new CouponeListAdapter(
                                        MyCouponeListActivity.this, mapnews);
                                lv_coupones.setAdapter(adapter);
                            } else {
                                // An empty list hides the ListView and shows the empty-state
                                // layout. The summary keeps whatever state it had before.
                                lv_coupones.setVisibility(View.GONE);
                                rl_coupones.setVisibility(View.VISIBLE);
                            }

                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError arg0) {
                        // Only the dialog is closed here. pullSuccess stays false, so a running
                        // refresh wait lasts its full length.
                        dialog.dismiss();
                    }
                });
        executeRequest(request);

    }

    /**
     * Written by onUpdateStart (false) and onResponse (true), and polled by the loop in
     * updateBackground.
     */
    boolean pullSuccess;

    public void SetPullListListent() {
        ((PullToRefreshListView) lv_coupones)
                .setOnUpdateTask(new RefreshableListView.OnUpdateTask() {

                    @Override
                    public void updateUI() {

                    }

                    @Override
                    public void updateBackground() {
                        // The toast is posted to the main looper, so it can be shown from whatever
                        // thread runs updateBackground.
                        Handler handler = new Handler(Looper.getMainLooper());
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(MyCouponeListActivity.this,
                                        "数据更新成功！", Toast.LENGTH_SHORT).show();
                            }
                        };
                        // The "update successful" toast is queued before the wait starts, so it
                        // appears whatever the request's outcome.
                        handler.post(runnable);
                        // wait for the load to finish, at most two rounds
                        int i = 1;
                        // i starts at 1 and becomes 2 after the first sleep and 3 after the
                        // second, which breaks the loop. The wait is therefore at most two 2.8 s
                        // sleeps, about 5.6 s, and ends sooner if pullSuccess is true when the
                        // loop condition is checked.
                        while (!pullSuccess) {
                            try {
                                Thread.sleep(2800);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (++i == 3)
                                break;
                        }
                    }

                    @Override
                    public void onUpdateStart() {
                        // The flag is cleared before the reload, so the background wait tracks the
                        // new request and not an earlier success.
                        pullSuccess = false;
                        getUserCoupones();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rel_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TCAgent.onResume and TCAgent.onPause bracket each period in which the screen is visible.
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }
}

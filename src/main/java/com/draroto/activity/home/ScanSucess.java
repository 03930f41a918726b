/*
 * Turns a scanned code string into an action: the server classifies it, and the screen then
 * closes, opens product details, or claims a coupon for the signed-in user. onCreate sends the
 * classify request first and then reads userid and token from the user preferences, so the
 * response handlers rely on those fields being set by the time they run. Claiming needs a user id,
 * and without one the login screen is opened. onRestart then either closes this screen or retries
 * the claim. isGetCustomerCoupon records that a claim got a server answer, so later restarts do
 * not claim twice.
 */
package com.draroto.activity.home;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.activity.selfcenter.LoginActivity;
import com.draroto.activity.selfcenter.MyCouponeListActivity;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * 扫描成功后调用接口换取卡券的页面
 */
public class ScanSucess extends BaseActivity implements OnClickListener {

    /**
     * Loading dialog, created again for each claim and dismissed in both the success and the error
     * callback.
     */
    private Dialog dialog;
    private ImageView close;
    private TextView tv_search;//我的优惠券
    private TextView tv_title;//文字提醒

    /**
     * Raw scanned string from the "result" intent extra. It is sent as "scan" for classification
     * and reused unchanged as the coupon code and as the sku.
     */
    private String result;

    //true说明已经请求过领取
    private boolean isGetCustomerCoupon;
    /**
     * A null userid is how every path detects that no one is logged in. token defaults to an empty
     * string instead, so only userid is checked.
     */
    private String userid = null;
    private String token = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_scan_scuess);
        initView();
        getData();

        //获取用户信息
        SharedPreferences sp = FreshConstants.getUserShared(this);
        userid = sp.getString("userid", null);
        token = sp.getString("token", "");
    }


    protected void onResume() {
        super.onResume();
        TCAgent.onResume(ScanSucess.this);
    }

    /**
     * Runs when the user comes back to this screen, for example from the login screen opened by a
     * claim. userid is the value read in onCreate. If it is null the screen closes; otherwise the
     * claim is retried unless an earlier attempt already got a server answer.
     */
    protected void onRestart() {
        super.onRestart();
        if (userid == null) {
            finish();
        } else if (!isGetCustomerCoupon) {
            request_addCustomerCoupon();
        }
    }

    /**
     * Posts an empty parameter map and, when result is "1", shows both texts with the name from
     * the "coupon" field. Any other result only sets the claim flag. No error listener is passed.
     */
    private void reqeust_app_download() {

        Map<String, String> params = new HashMap<String, String>();

        executeRequest(new StringRequest("https://www.shop.example/mobile/v1/index/uri/catalog.index.getAppUrl", params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String arg0) {
                        // Every field access parses the response string again through
                        // Utils.parseJsonStr, and result is compared as the string "1".
                        if ((Utils.parseJsonStr(arg0).get("result").toString()
                                .equals("1"))) {

                            tv_title.setVisibility(View.VISIBLE);

                            tv_search.setVisibility(View.VISIBLE);

                            // 卡券内容转换属性
                            String coupon_name = Utils.parseJsonStr(arg0)
                                    .get("coupon").toString();

                            tv_title.setText("已成功领取:" + coupon_name);

                            // The flag is set on both branches, so onRestart stops retrying once
                            // the server has answered at all.
                            isGetCustomerCoupon = true;

                        } else {
                            isGetCustomerCoupon = true;
                        }
                    }
                }, null));
    }

    /**
     * Both the coupon text and the link to the coupon list stay hidden until a claim succeeds.
     */
    private void initView() {
        close = (ImageView) findViewById(R.id.close);
        close.setOnClickListener(this);

        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_search = (TextView) findViewById(R.id.tv_search);
        tv_search.setOnClickListener(this);
        tv_title.setVisibility(View.GONE);
        tv_search.setVisibility(View.GONE);
    }

    /**
     * If the extra is missing, result is null and the request below sends the literal text "null".
     */
    private void getData() {
        result = getIntent().getStringExtra("result");
        request_getRouterByScan(result);
    }

    /**
     * close ends the screen; tv_search, visible only after a successful claim, opens the coupon
     * list without closing this screen.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close:
                finish();
                break;
            case R.id.tv_search:
                //领取结束，跳转到我的优惠卡券列表
                Intent intent = new Intent(ScanSucess.this, MyCouponeListActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 根据扫描结果获取二维码类型并跳转
     */
    private void request_getRouterByScan(final String result) {

        // Routes on the server's "type" field. "other" or any unknown type shows a toast and
        // closes, "sku" closes and opens product details, and "couponcode" starts the claim. If
        // result is not "1", nothing happens and the screen stays open with its texts hidden. A
        // network error only shows a toast.
        Map<String, String> params = new HashMap<String, String>();
        // Concatenating with an empty string turns a null scan into "null" instead of putting a
        // null into the map.
        params.put("scan", result + "");

        System.out.println(
                "++++++++++++++++++++++++"
                        + "https://www.shop.example/mobile/v1/index/uri/catalog.index.getRouterByScan" + "?scan=" + result);
        executeRequest(new StringRequest("https://www.shop.example/catalog/index/getRouterByScan", params,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String arg0) {
                        Log.e("a'r'g是多少********************", arg0);
                        if ((Utils.parseJsonStr(arg0).get("result").toString()
                                .equals("1"))) {
                            String type = Utils.parseJsonStr(arg0).get("type").toString();
                            System.out.println("type是多少：" + type);


                            if ("other".equals(type)) {
                                //表示无法识别的二维码
                                Toast.makeText(ScanSucess.this, "你的二维码无效，请稍后重试", Toast.LENGTH_LONG).show();
                                finish();
                            } else if ("sku".equals(type)) {
                                //表示是商品二维码
                                //关闭当前Activity,跳转到商品详情页面
                                System.out.println("跳转到商品详情页面：");
                                // finish() only marks the screen to close and does not stop this
                                // method, so toDetail still starts the detail screen with the same
                                // scanned string.
                                finish();
                                toDetail(result);
                            } else if ("couponcode".equals(type)) {
                                System.out.println("执行到这里就好了！");
                                // The coupon code sent to the server is the scanned string itself
                                // (see the couponcode parameter below).
                                request_addCustomerCoupon();
                            } else {
                                finish();
                                Toast.makeText(ScanSucess.this, "你的二维码无效，请稍后重试", Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError arg0) {
                Toast.makeText(ScanSucess.this, "请求异常，请稍后重试！", Toast.LENGTH_LONG)
                        .show();
            }
        }));
    }

    /**
     * 客户添加一个优惠券
     */
    private void request_addCustomerCoupon() {
        // Without a user id no request is made. The login screen opens and the toast explains why,
        // and onRestart decides what happens on return.
        if (userid == null) {
            Intent intent = new Intent(ScanSucess.this, LoginActivity.class);
            startActivity(intent);
            showToast(ScanSucess.this, "请先登录");
        } else {

            Map<String, String> params = new HashMap<String, String>();
            params.put("customerid", userid + "");
            params.put("token", token + "");
            params.put("couponcode", result + "");
            System.out.println("www.shop.example/customer/account/addCustomerCoupon" + "?customerid=" + userid + "&couponcode=" + result);
            // A new dialog is created on every call, so a retry from onRestart replaces the
            // field's earlier dialog.
            dialog = Utils.createLoadingDialog(ScanSucess.this, "正在获取优惠信息...");
            dialog.show();
            executeRequest(new StringRequest(
                    "https://www.shop.example/customer/account/addCustomerCoupon", params,
                    new Response.Listener<String>() {

                        @Override
                        public void onResponse(String arg0) {

                            // The dialog is dismissed before the response is inspected, so it
                            // closes whether the claim succeeded or failed.
                            dialog.dismiss();

                            Log.e("获取优惠券", arg0);
                            if ((Utils.parseJsonStr(arg0).get("result").toString()
                                    .equals("1"))) {

                                tv_title.setVisibility(View.VISIBLE);

                                tv_search.setVisibility(View.VISIBLE);

                                //设置优惠卡券文字高亮显示
                                //卡券内容转换属性
                                String coupon_name = Utils.parseJsonStr(arg0)
                                        .get("coupon_name").toString();
                                // The red span runs from the end of the prefix to the end of the
                                // coupon name. With coupon_name "100减20", prefix length 7 and name
                                // length 6 give the span [7, 13), so the trailing "的优惠券!" keeps
                                // the default color.
                                String prefix = "已成功领取满:";
                                String info = prefix + coupon_name + "的优惠券!";
                                System.out.println(info + "_____________________");
                                SpannableString msp = new SpannableString(info);
                                msp.setSpan(new ForegroundColorSpan(Color.RED),
                                        prefix.length(), (prefix + coupon_name).length(),
                                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                                tv_title.setText(msp);

                                isGetCustomerCoupon = true;

                            } else {
                                Toast.makeText(ScanSucess.this, "获取异常，请稍后重试..", Toast.LENGTH_LONG).show();
                                // A rejected claim also counts as attempted, so returning to the
                                // screen does not resend it.
                                isGetCustomerCoupon = true;
                            }
                        }
                    }, new ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError arg0) {
                            // The flag is not set on a network error, so the next onRestart with a
                            // user id tries the claim again.
                            dialog.dismiss();
                            Toast.makeText(ScanSucess.this, "请求异常，请稍后重试！", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }));
        }
    }

    /**
     * 扫码商品二维码跳转至商品详情页面
     *
     * @param sku
     */
    private void toDetail(String sku) {
        // Only the "sku" extra is passed; the search screen's detail intent also adds productid
        // and categoryid.
        Intent intent = new Intent(ScanSucess.this, ProductDetailsActivity.class);
        intent.putExtra("sku", sku);
        startActivity(intent);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with TCAgent.onResume so each visit to this screen is recorded as a page session.
        TCAgent.onPause(ScanSucess.this);
    }
}

/*
 * Shows the signed-in customer's shipping addresses from the shop API and returns the one the user
 * taps to the calling screen. initData, and onActivityResult when a child screen returns result
 * code 236, post the stored userid and token to the address-list endpoint. On success they bind a
 * ShoppingAddressListAdapter to the returned address_list and install an item-click handler. If
 * the launching intent's "param" extra is "1", a tap first asks the server to make that address
 * the default and returns only if that succeeds; otherwise the tapped map is returned at once, in
 * both cases with result code 233. The add button fetches a district list and opens AddAddress
 * with it, and the progressDialog field is shown before and dismissed after every request.
 */
package com.draroto.activity.selfcenter;

import static com.draroto.utils.FreshConstants.operateDialog;
import static com.draroto.utils.Utils.parseJsonStr;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.adapter.ShoppingAddressListAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.swipeback.BackActivity;
import com.tendcloud.tenddata.TCAgent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择地址 设置默认地址
 */
public class ShoppingAddressListActivity extends BackActivity {
    /**
     * Plain ListView found in initView; it gets a new adapter and a new click listener after every
     * successful list fetch.
     */
    private ListView mPullRefreshListView;
    /**
     * Address maps from the latest response's address_list; click positions index into this list,
     * so it must always be the same list the current adapter shows.
     */
    List<Map<String, Object>> listmap_comment;
    ShoppingAddressListAdapter adapter;
    private TextView tv_title = null;
    private RelativeLayout rel_back;
    ImageView iv_address;
    /**
     * One dialog shared by every request on this screen; listeners read the field when they run,
     * so they dismiss whichever dialog it holds at that moment.
     */
    Dialog progressDialog;
    /**
     * Loaded from the user SharedPreferences in initData and reloaded in onActivityResult; the
     * set-default click path reads its own local copies instead.
     */
    String userid, token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView looks up its views with
        // findViewById.
        this.setContentView(R.layout.shopping_address_list);
        initView();
        // Runs after initView because its response handler binds the adapter to
        // mPullRefreshListView, which initView assigns.
        initData();
    }

    /**
     * Loads the address list once when the screen is created and wires item taps to return or
     * set-default behaviour.
     */
    public void initData() {
        // The dialog is created here, before any click or response can use it; the add button's
        // handler in initView relies on this having run.
        progressDialog = Utils.initProgressDialog(this);
        progressDialog.show();
        SharedPreferences sp = FreshConstants.getUserShared(this);
        userid = sp.getString("userid", "");
        token = sp.getString("token", "");
        Map<String, String> params = new HashMap<>();
        params.put("customerid", userid);
        params.put("token", token);
        params.put("default", "false");
        String ad_url = "https://www.shop-api.example/mobile/v1/index/uri/customer.account.getAddressList";
        Log.e("url是多少…………", ad_url);

        StringRequest rq = new StringRequest(ad_url, params,
                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Dismissed first so the dialog closes for every response, including
                        // result values other than 1 and 0, which leave the list untouched.
                        progressDialog.dismiss();
                        Log.e("listmap的……", response);
                        // The response is parsed again for each field read, and result is compared
                        // through toString, so any parsed value that prints as 1 takes this
                        // branch.
                        if (parseJsonStr(response).get("result").toString().equals("1")) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> map = (Map<String, Object>) parseJsonStr(
                                    response).get("data");
                            // Unchecked cast; the list object from the parsed JSON is kept as is
                            // and shared with the adapter.
                            listmap_comment = (List<Map<String, Object>>) map.get("address_list");
                            adapter = new ShoppingAddressListAdapter(
                                    ShoppingAddressListActivity.this,
                                    listmap_comment);
                            mPullRefreshListView.setAdapter(adapter);
                            // The listener reads listmap_comment when a tap happens, so position
                            // always indexes the list from the most recent fetch.
                            mPullRefreshListView
                                    .setOnItemClickListener(new OnItemClickListener() {

                                        @Override
                                        public void onItemClick(
                                                AdapterView<?> parent, View view,
                                                final int position, long id) {
                                            // Selects the mode: "1" makes the server set the
                                            // tapped address as default before returning; any
                                            // other value returns the tapped address directly.
                                            if(getIntent().getExtras().getString("param").equals("1")){
                                                progressDialog.show();
                                                SharedPreferences sp = FreshConstants.getUserShared(ShoppingAddressListActivity.this);
                                                String userid = sp.getString("userid","");
                                                String token = sp.getString("token", "");
                                                Map<String,String> params = new HashMap<>();
                                                params.put("customerid",userid);
                                                params.put("token",token);
                                                // Sends the tapped map's customer_address_id;
                                                // toString lets a numeric or string id from the JSON
                                                // work the same way.
                                                params.put("addressid",listmap_comment.get(position).get("customer_address_id").toString());
                                                String ad_url = "https://www.shop-api.example/mobile/v1/index/uri/customer.account.setDefaultAddress";
                                                Log.e("url是多少…………",ad_url);
                                                // position is final so this asynchronous listener
                                                // can still use it when the response arrives after
                                                // onItemClick has returned.
                                                StringRequest r = new StringRequest(ad_url, params, new Listener<String>() {
                                                    @Override
                                                    public void onResponse(String response) {
                                                        progressDialog.dismiss();
                                                        Log.e("listmap的……", response);
                                                        if (parseJsonStr(response).get("result").toString().equals("1")){
                                                            Toast.makeText(ShoppingAddressListActivity.this,"设置默认地址",Toast.LENGTH_LONG).show();
                                                            Intent intent = new Intent();
                                                            // The map is stored as a Serializable extra; the
                                                            // cast throws ClassCastException if the parsed map
                                                            // type does not implement Serializable.
                                                            intent.putExtra("map",(Serializable)listmap_comment.get(position));
                                                            // Result code 233 is used in both modes, so the
                                                            // caller gets the same result code whether or not
                                                            // the default was changed.
                                                            setResult(233, intent);
                                                            finish();
                                                        }else{
                                                            // The screen stays open on a refused request, so the
                                                            // user can tap the same or another address again.
                                                            Toast.makeText(ShoppingAddressListActivity.this,"设置默认地址失败",Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                }, new ErrorListener() {
                                                    @Override
                                                    public void onErrorResponse(VolleyError error) {
                                                        // On a network error the dialog is closed and the
                                                        // list stays usable for another tap.
                                                        Toast.makeText(ShoppingAddressListActivity.this,"设置默认地址失败",Toast.LENGTH_LONG).show();
                                                        progressDialog.dismiss();
                                                    }
                                                });
                                                executeRequest(r);
                                            }else{
                                                Intent intent = new Intent();
                                                intent.putExtra("map",(Serializable)listmap_comment.get(position));
                                                Log.e("选中json是什么****", JSON.toJSONString(listmap_comment.get(position)));
                                                setResult(233, intent);
                                                finish();
                                            }
                                        }
                                    });
                        } else if (parseJsonStr(response).get("result").toString()
                                .equals("0")) {
                            @SuppressWarnings("unchecked")
                            Map<String, Object> pointmap = (Map<String, Object>) parseJsonStr(
                                    response).get("data");
                            // containsKey is checked first so a data map without errmsg skips the
                            // branch instead of calling equals on null.
                            if (pointmap.containsKey("errmsg")
                                    && pointmap.get("errmsg").equals(
                                    "invalid customer token.")) {
                                operateDialog(
                                        ShoppingAddressListActivity.this,
                                        ShoppingAddressListActivity.this
                                                .getResources().getString(
                                                R.string.token_unused));

                            }
                        }
                    }
                }, new ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a request error only a toast is shown; the list keeps no adapter, so nothing
                // can be tapped.
                Toast.makeText(ShoppingAddressListActivity.this, "获取失败",
                        Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        });
        executeRequest(rq);

    }

    /**
     * Every request on this screen goes through here, passing this activity along to
     * RequestManager with the request.
     */
    protected void executeRequest(Request request) {
        RequestManager.addRequest(request, this);
    }

    /**
     * Binds the title, back and add-address views; it must run before initData, which uses
     * mPullRefreshListView.
     */
    public void initView() {
        View viewbanner=findViewById(R.id.viewbanner);
        // Below KitKat (API 19) the viewbanner view is removed from layout; on API 19 and later it
        // keeps its layout visibility.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
            viewbanner.setVisibility(View.GONE);
        }
        mPullRefreshListView = (ListView) findViewById(R.id.lv_address);
        tv_title = (TextView) findViewById(R.id.tv_title);
        rel_back = (RelativeLayout) findViewById(R.id.rel_back);
        iv_address = ((ImageView) findViewById(R.id.iv_address));
        tv_title.setText("地址管理");
        rel_back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without calling setResult, so the caller gets no result code 233 and no
                // "map" extra.
                finish();
            }
        });
        iv_address.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the dialog created in initData, so this handler depends on initData having
                // run before the first click.
                progressDialog.show();
                Map<String,String> params = new HashMap<>();
                params.put("region","上海");
                String theurl = "https://www.shop-api.example/mobile/v1/index/uri/cache/catalog.index.getDistrictForIos?region=上海";
                Log.e("地址的url是多少*************",theurl);
                // The region value travels in the params map passed to this request.
                StringRequest r = new StringRequest("https://www.shop-api.example/mobile/v1/index/uri/cache/catalog.index.getDistrictForIos",params, new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        Log.e("arg0个人信息是多少………………", response);
                        // Only result 1 opens the add screen; any other result, like a request
                        // error, just closes the dialog.
                        if(parseJsonStr(response).get("result").toString().equals("1")){
                            // The district_list found under data is handed on unchanged as the
                            // "list" extra.
                            List<Map<String,Object>> listmap = (List<Map<String, Object>>) ((Map<String,Object>)parseJsonStr(response).get("data")).get("district_list");
                            Intent intent = new Intent(ShoppingAddressListActivity.this,AddAddress.class);
                            intent.putExtra("list",(Serializable)listmap);
                            intent.putExtra("name", "-1");
                            intent.putExtra("title", "添加地址");
                            intent.putExtra("btn", "确认添加地址");
                            intent.putExtra("phone", "");
                            intent.putExtra("address", "");
                            intent.putExtra("addressid", "");
                            // Request code 271 is sent, but onActivityResult switches only on the
                            // result code, so this request code is never checked there.
                            startActivityForResult(intent, 271);
                        }
                    }
                }, new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed district request closes the dialog without a message, and the
                        // add screen is not opened.
                        progressDialog.dismiss();
                    }
                });
                executeRequest(r);
            }
        });
    }

    /**
     * 作用：把dp单位转化成px单位
     */
    private int dp2px(int dp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, getResources().getDisplayMetrics()));
    }

    /**
     * Reacts only to result code 236 from a child screen by fetching the address list again; every
     * other result code does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode){
            case 236:
                // A new dialog replaces the field, and the listeners below read the field when
                // they run, so they dismiss this new dialog.
                progressDialog = Utils.initProgressDialog(this);
                progressDialog.show();
                SharedPreferences sp = FreshConstants.getUserShared(this);
                // The stored userid and token are read again here in case they changed while the
                // child screen was open.
                userid = sp.getString("userid", "");
                token = sp.getString("token", "");
                Map<String, String> params = new HashMap<>();
                params.put("customerid", userid);
                params.put("token", token);
                params.put("default", "false");
                String ad_url = "https://www.shop-api.example/mobile/v1/index/uri/customer.account.getAddressList";
                Log.e("newurl是多少…………", ad_url);

                StringRequest rq = new StringRequest(ad_url, params,
                        new Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Dismissed before the result check so the dialog closes whatever
                                // the server returns.
                                progressDialog.dismiss();
                                Log.e("listmap的……", response);
                                // Unlike initData, this reload handles only result 1; any other
                                // result keeps the current adapter and list.
                                if (parseJsonStr(response).get("result").toString().equals("1")) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, Object> map = (Map<String, Object>) parseJsonStr(
                                            response).get("data");
                                    // Replacing listmap_comment together with the adapter keeps
                                    // tap positions matched to the rows shown.
                                    listmap_comment = (List<Map<String, Object>>) map.get("address_list");
                                    adapter = new ShoppingAddressListAdapter(
                                            ShoppingAddressListActivity.this,
                                            listmap_comment);
                                    mPullRefreshListView.setAdapter(adapter);
                                    // The new listener replaces the one set in initData and
                                    // behaves the same way against the reloaded list.
                                    mPullRefreshListView
                                            .setOnItemClickListener(new OnItemClickListener() {

                                                @Override
                                                public void onItemClick(
                                                        AdapterView<?> parent, View view,
                                                        final int position, long id) {
                                                    // Same mode switch as in initData: "1" sets the
                                                    // default on the server before returning the
                                                    // address.
                                                    if(getIntent().getExtras().getString("param").equals("1")){
                                                        progressDialog.show();
                                                        SharedPreferences sp = FreshConstants.getUserShared(ShoppingAddressListActivity.this);
                                                        String userid = sp.getString("userid","");
                                                        String token = sp.getString("token", "");
                                                        Map<String,String> params = new HashMap<>();
                                                        params.put("customerid",userid);
                                                        params.put("token",token);
                                                        // The id is read from the reloaded list at this
                                                        // position, so it matches the row that was tapped.
                                                        params.put("addressid",listmap_comment.get(position).get("customer_address_id").toString());
                                                        String ad_url = "https://www.shop-api.example/mobile/v1/index/uri/customer.account.setDefaultAddress";
                                                        Log.e("url是多少…………",ad_url);
                                                        StringRequest r = new StringRequest(ad_url, params, new Listener<String>() {
                                                            @Override
                                                            public void onResponse(String response) {
                                                                progressDialog.dismiss();
                                                                Log.e("listmap的……", response);
                                                                if (parseJsonStr(response).get("result").toString().equals("1")){
                                                                    Toast.makeText(ShoppingAddressListActivity.this,"设置默认地址",Toast.LENGTH_LONG).show();
                                                                    Intent intent = new Intent();
                                                                    // Returns the tapped map with result code 233 only
                                                                    // after the server confirms the change.
                                                                    intent.putExtra("map",(Serializable)listmap_comment.get(position));
                                                                    setResult(233, intent);
                                                                    finish();
                                                                }else{
                                                                    // On a refused change the screen stays open and the
                                                                    // user can tap again.
                                                                    Toast.makeText(ShoppingAddressListActivity.this,"设置默认地址失败",Toast.LENGTH_LONG).show();
                                                                }
                                                            }
                                                        }, new ErrorListener() {
                                                            @Override
                                                            public void onErrorResponse(VolleyError error) {
                                                                // Network failure shows the same failure toast and
                                                                // closes the dialog.
                                                                Toast.makeText(ShoppingAddressListActivity.this,"设置默认地址失败",Toast.LENGTH_LONG).show();
                                                                progressDialog.dismiss();
                                                            }
                                                        });
                                                        executeRequest(r);
                                                    }else{
                                                        Intent intent = new Intent();
                                                        // Without the set-default mode, the tapped map is
                                                        // returned at once with no server call.
                                                        intent.putExtra("map",(Serializable)listmap_comment.get(position));
                                                        Log.e("选中json是什么****", JSON.toJSONString(listmap_comment.get(position)));
                                                        setResult(233, intent);
                                                        finish();
                                                    }
                                                }
                                            });
                                }
                            }
                        }, new ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed reload keeps the previous adapter, so the old list stays on
                        // screen and can still be tapped.
                        Toast.makeText(ShoppingAddressListActivity.this, "获取失败",
                                Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                });
                executeRequest(rq);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // TCAgent gets the resume only after the superclass runs; onPause sends the matching
        // pause, so the two calls stay paired.
        TCAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the TCAgent.onResume call in onResume, sent after the superclass pause.
        TCAgent.onPause(this);
    }
}

/*
 * Builds a home screen list from three JSON responses: a product list, a banner list and a third
 * list handed to FirstListViewAdapter. Each load first fills the list from Volley's cached bodies
 * through loadCacheData, then requests the product list. A successful product response calls
 * loadBannerData, which in turn calls getHtmlItemData, so the three requests run one after another
 * and each rebuilds the adapter from the shared fields listmap and listmap_banner. The flags
 * loadFinished and pullSuccess are written by the response listeners and read by the delayed
 * progress check and the pull-list wait loop. A loadType of "0" is a plain load; any other value
 * is a pull refresh whose header must be completed.
 */
package com.draroto.activity.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draroto.activity.BaseApplication;
import com.draroto.activity.R;
import com.draroto.adapter.FirstListViewAdapter;
import com.draroto.http.http.HttpService;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.PullToRefreshView2;
import com.draroto.view.zxing.MipcaActivityCapture;
import com.google.gson.JsonSyntaxException;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import garvonex.pulltorefreshlistview.widget.RefreshableListView;
import garvonex.pulltorefreshlistview.widget.extend.PullToRefreshListView;

/**
 * Activity that handles its own header button clicks and the header and footer pulls of
 * PullToRefreshView2.
 */
public class HomeActivity extends Activity implements View.OnClickListener,
        PullToRefreshView2.OnHeaderRefreshListener, PullToRefreshView2.OnFooterRefreshListener {


    /**
     * Must be a PullToRefreshListView in the layout, because setPullListListener casts it to that
     * type and would throw ClassCastException otherwise.
     */
    private ListView lv_index = null;
    /**
     * Product rows, each prefixed with four null entries. It stays null until a cached or fresh
     * body is parsed, and onResume uses that null to decide whether to start a load.
     */
    List<Map<String, Object>> listmap;
    /**
     * Banner entries taken from data.banner_list. It is set to an empty list when the result is
     * not "1" or parsing throws.
     */
    List<Map<String, Object>> listmap_banner;
    FirstListViewAdapter adapter;
    /**
     * These three fields are reassigned just before each request and reused as keys into the
     * Volley cache, so the error listeners read back the body stored for the same URL.
     */
    String mainurl = "";
    String bannerurl = "";
    String htmlurls = "";

    //refresh
    PullToRefreshView2 mPullToRefreshView;
    /**
     * Set to true by the listeners in loadMainData and read by the wait loop in
     * setPullListListener. Nothing shown here sets it back to false.
     */
    boolean pullSuccess;//刷新数据成功与否的标记
    boolean loadFinished;//请求数据成功与否的标记
    /**
     * Created once in onCreate. It is shown by the delayed check in initListViewData and dismissed
     * by whichever listener finishes first.
     */
    Dialog progressDialog;

    //关闭对话框的监听，对话框通过tag传入
    private View.OnClickListener mDialogClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Dialog dialog = (Dialog) v.getTag();
            dialog.dismiss();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the activity with the application object so it can be tracked alongside other
        // open activities.
        BaseApplication.getInstance().addActivity(this);
        // Has to come before setContentView, because window features cannot be requested once
        // content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ac_first_page);
        // The dialog is built before any load, because the delayed runnable in initListViewData
        // calls show() on it without a null check.
        if (progressDialog == null) {
            progressDialog = Utils.createLoadingDialog(HomeActivity.this, "数据加载中……");
        }
        findViewById(R.id.ll_location).setOnClickListener(this);
        mPullToRefreshView = (PullToRefreshView2) findViewById(R.id.main_pull_refresh_view);
        mPullToRefreshView.setOnHeaderRefreshListener(this);
        mPullToRefreshView.setOnFooterRefreshListener(this);

        // Seeds the header's last-updated label with the current time before the first refresh.
        mPullToRefreshView.setLastUpdated(new Date().toLocaleString());
        lv_index = (ListView) findViewById(R.id.lv_index);
        // Has to run after lv_index is found, because it casts and configures that view.
        setPullListListener();
        findViewById(R.id.ed_liangxian_head_view_find).setOnClickListener(this);
        findViewById(R.id.ed_liangxian_head_view_find).setVisibility(View.VISIBLE);
        findViewById(R.id.ib_liangxian_head_view_sanner).setOnClickListener(this);
        findViewById(R.id.ib_liangxian_head_view_sanner).setVisibility(View.VISIBLE);
        View viewbanner = findViewById(R.id.viewbanner);
        // Below API 19 the top banner view is removed from layout with GONE, so it takes no space.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {//4.4以前的版本隐藏顶部的banner
            viewbanner.setVisibility(View.GONE);
        }
        // Starts the first load. If loadCacheData leaves listmap null, onResume also calls
        // initListViewData("0"), because the network listeners have not returned by then.
        initListViewData("0");

    }


    /**
     * @param loadType 0表示正常加载，1表示下拉刷新加载
     */
    public void initListViewData(final String loadType) {
        //2s后若请求仍未完成（loadFinished为false），显示进度对话框
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // Runs on the main thread 2000 ms after the load starts. The dialog appears only
                // if no listener has set loadFinished yet and the activity is not finishing;
                // showing a dialog for a finishing activity can fail.
                if (!loadFinished && !isFinishing()) {
                    progressDialog.show();
                }
            }
        }, 2000);
        // Being offline only produces a toast. Loading still goes ahead, and the cached bodies
        // fill the list.
        boolean net = Utils.isNetLink(HomeActivity.this);
        if (!net) {
            Toast.makeText(HomeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
        }
        // The cached data is shown at once. The network chain that follows replaces the adapter
        // when its responses arrive.
        loadCacheData();
        //先获取main的获取的商品数据
        loadMainData(loadType);
    }

    /**
     * Last step of the request chain. Every branch of the success listener ends by setting a new
     * adapter: with the fetched data list when result equals "1", otherwise with only the product
     * and banner lists.
     */
    private void getHtmlItemData() {
        Map<String, Object> map_html = new HashMap<String, Object>();
        htmlurls = "https://api.example/mobile/v1/index/uri/cache/getbanner.index.getBannerZhang";
        BaseApplication.volleyHttpClient.get(htmlurls, map_html, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                List<Map<String, Object>> htmllistmap = null;
                Log.i("i", "" + response);
                try {
                    String json = response.toString();
                    Map<String, Object> resp = Utils.parseJsonStr(json);
                    // Checks for a missing result before comparing, so a body without that key
                    // takes the else branch instead of throwing.
                    if (resp.get("result") != null && "1".equals(resp.get("result").toString())) {
                        htmllistmap = (List<Map<String, Object>>) resp.get("data");
                        adapter = new FirstListViewAdapter(HomeActivity.this, listmap, listmap_banner, htmllistmap);
                        lv_index.setAdapter(adapter);
                    } else {
                        adapter = new FirstListViewAdapter(HomeActivity.this, listmap, listmap_banner);
                        lv_index.setAdapter(adapter);
                    }
                } catch (Exception e) {
                    adapter = new FirstListViewAdapter(HomeActivity.this, listmap, listmap_banner);
                    lv_index.setAdapter(adapter);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String json = "";
                List<Map<String, Object>> htmlmap_list = null;
                // On a network error, falls back to the body Volley cached for the same URL. If no
                // entry exists, json stays "".
                if (HttpService.httpQueue.getCache().get(htmlurls) != null) {
                    // Builds the string from the cached bytes with the platform default charset.
                    String jsonStr = new String(HttpService.httpQueue.getCache().get(htmlurls).data);
                    if (jsonStr != null) {
                        try {
                            Log.e("执行处缓存数据******", "执行了缓存数据****");
                            Log.e("打印出缓存数据******", jsonStr);
                            json = jsonStr;
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // String.valueOf turns a missing result into the text "null", so an empty or
                // uncached body falls through to the adapter without the third list.
                if ("1".equals(String.valueOf(Utils.parseJsonStr(json).get("result")))) {
                    htmlmap_list = (List<Map<String, Object>>) Utils.parseJsonStr(json).get("data");
                    adapter = new FirstListViewAdapter(HomeActivity.this, listmap, listmap_banner, htmlmap_list);
                    lv_index.setAdapter(adapter);
                } else {
                    adapter = new FirstListViewAdapter(HomeActivity.this, listmap, listmap_banner);
                    lv_index.setAdapter(adapter);
                }
            }
        });
    }

    /**
     * Queues a request through RequestManager with this activity as the second argument.
     */
    protected void executeRequest(Request<?> request) {
        RequestManager.addRequest(request, this);
    }

    @Override
    public void onClick(View v) {
        // Handles the three header controls wired up in onCreate; all other ids are ignored.
        switch (v.getId()) {
            case R.id.ll_location://点击地点按钮，弹出提示对话框
                showFlashBuyDialog();
                break;
            case R.id.ed_liangxian_head_view_find:
                //点击查找按钮
                Intent findIntent = new Intent(HomeActivity.this, SearchActivity.class);
                startActivity(findIntent);
                break;
            case R.id.ib_liangxian_head_view_sanner:
                //扫描二维码
                Intent sanner = new Intent(HomeActivity.this, MipcaActivityCapture.class);
                startActivity(sanner);
                break;
            default:
                break;
        }
    }

    private void showFlashBuyDialog() {

        // The dialog is final so the negative button's listener can capture it and close it.
        final Dialog dialog = new Dialog(HomeActivity.this, R.style.flashbuyDialog);
        View view = getLayoutInflater().inflate(R.layout.ac_home_dialog, null);
        view.findViewById(R.id.btn_neg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setContentView(view);
        dialog.show();
    }

    /**
     * Connects the list's pull-to-update callbacks. updateBackground waits for the product
     * request, and updateUI then shows the success toast.
     */
    private void setPullListListener() {
        ((PullToRefreshListView) lv_index)
                .setOnUpdateTask(new RefreshableListView.OnUpdateTask() {

                    @Override
                    public void updateBackground() {
                        Log.i("index", "setOnUpdateTask--->updateBackground");


                        //更新UI
                        Handler handler = new Handler(Looper.getMainLooper());

                        // The load is posted to the main looper so initListViewData, which creates
                        // a Handler and touches views, runs on the UI thread while this callback
                        // blocks in the sleep loop below.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A pull on this list reloads only when FreshConstants reports a
                                // logged-in user. Otherwise the loop below simply waits out its
                                // time.
                                if (FreshConstants.hasLogined(HomeActivity.this))
                                    initListViewData("1");
                            }
                        });
                        //updateBackground须等请求成功后再执行updateUI
                        //因此采取睡眠延时操作，一直等待最多4s
                        int time = 0;
                        // Worked case: if pullSuccess is still false, the loop sleeps 1000 ms four
                        // times and breaks when time reaches 4, about 4 s. If pullSuccess is
                        // already true, it returns at once.
                        while (!pullSuccess) {
                            try {
                                Thread.sleep(1000);

                            } catch (InterruptedException e) {
                                // An interrupt is only printed. The counter still advances, so the
                                // loop keeps its four-pass limit.
                                e.printStackTrace();
                            }
                            if (++time == 4) {//4s后不管有无success，强制break；
                                break;
                            }
                        }

                    }

                    @Override
                    public void updateUI() {//主要进行数据更新后的提示消息，此时已进行数据更新
                        // Shown after every wait, whether or not the request actually succeeded.
                        Toast.makeText(HomeActivity.this, "更新数据成功", Toast.LENGTH_SHORT).show();
                        Log.i("index", "setOnUpdateTask--->updateUI");

                    }

                    @Override
                    public void onUpdateStart() {
                        Log.i("index", "setOnUpdateTask--->onUpdateStart");

                    }
                });
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView2 view) {
        // A header pull reloads everything with loadType "1", so the banner or product listener
        // later calls onHeaderRefreshComplete.
        initListViewData("1");
    }

    @Override
    public void onFooterRefresh(PullToRefreshView2 view) {
        // The footer pull is completed right away, so no further data is loaded from the footer.
        mPullToRefreshView.onFooterRefreshComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the analytics page session. onPause closes it, so the two calls must stay paired.
        TCAgent.onResume(this);
        //首次进入时标记为0
        if (listmap == null) {
            // listmap is still null here when neither the cache nor a response has filled it, so a
            // fresh load starts.
            Log.e("执行了onReSume", "执行onResume");
            initListViewData("0");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
    }

    /**
     * Second step of the chain, called from loadMainData. Each of its paths sets listmap_banner
     * and then calls getHtmlItemData.
     */
    private void loadBannerData(final String loadType) {
        Map<String, Object> map_banner = new HashMap<String, Object>();
        bannerurl = "https://api.example/mobile/v1/index/uri/cache/catalog.index.getBannerList";
        BaseApplication.volleyHttpClient.get(bannerurl, map_banner, new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                String json = response.toString();
                // loadFinished is set when the banner request or the main request ends and is never
                // cleared here. Once it is set, the 2-second check in initListViewData no longer
                // shows the dialog on later loads.
                loadFinished = true;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Log.e("listmap的……", json);
                try {
                    // Worked case: result "1" reads data.banner_list. A missing result or data
                    // throws NullPointerException and lands in the catch, which uses an empty
                    // banner list.
                    if (Utils.parseJsonStr(json).get("result").toString().equals("1")) {
                        // 轮播图获取成功
                        Map<String, Object> map_banner = (Map<String, Object>) Utils.parseJsonStr(json).get("data");
                        listmap_banner = (List<Map<String, Object>>) map_banner.get("banner_list");
                        getHtmlItemData();//正常加载banner和fenl数据
                        // For a pull refresh, a successful banner load completes the header with
                        // an "updated at" label; the failure paths pass null.
                        if (!loadType.equals("0")) {
                            mPullToRefreshView.onHeaderRefreshComplete("更新于:" + new Date().toLocaleString());
                        }
                    } else {
                        listmap_banner = new ArrayList<Map<String, Object>>();
                        getHtmlItemData();
                        if (!loadType.equals("0")) {
                            mPullToRefreshView.onHeaderRefreshComplete(null);
                        }
                    }
                } catch (Exception e) {
                    listmap_banner = new ArrayList<Map<String, Object>>();
                    getHtmlItemData();
                    if (!loadType.equals("0")) {
                        mPullToRefreshView.onHeaderRefreshComplete(null);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String json = "";
                // On a network error, the banner body cached under bannerurl is used if present;
                // otherwise json stays "".
                if (HttpService.httpQueue.getCache().get(bannerurl) != null) {
                    String jsonStr = new String(HttpService.httpQueue.getCache().get(bannerurl).data);
                    if (jsonStr != null) {
                        try {
                            Log.e("执行处缓存数据******", "执行了缓存数据****");
                            Log.e("打印出缓存数据******", jsonStr);
                            json = jsonStr;
                        } catch (JsonSyntaxException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }

                loadFinished = true;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // The header is completed before parsing, so a parse exception below cannot leave
                // the pull spinner running.
                if (!loadType.equals("0")) {
                    mPullToRefreshView.onHeaderRefreshComplete(null);
                }
                Log.e("listmap的……", json);
                // With no cache, json is "" and the result check fails, so an empty banner list is
                // used and the chain still reaches getHtmlItemData.
                if ("1".equals(String.valueOf(Utils.parseJsonStr(json).get("result")))) {
                    // 轮播图获取成功
                    Map<String, Object> map_banner = (Map<String, Object>) Utils.parseJsonStr(json).get("data");
                    listmap_banner = (List<Map<String, Object>>) map_banner.get("banner_list");
                    getHtmlItemData();//正常加载banner和fenl数据
                } else {
                    listmap_banner = new ArrayList<Map<String, Object>>();
                    getHtmlItemData();
                }
            }
        });
    }

    //loadType 0表示初始化加载，1表示下拉刷新加载
    private void loadMainData(final String loadType) {
        // First network step. Its listeners set pullSuccess, fill listmap and hand off to
        // loadBannerData, or end the load with a toast.
        Map<String, Object> map_main = new HashMap<String, Object>();
        mainurl = "https://api.example/mobile/v1/index/uri/cache/catalog.product.getHomeCategoryProducts";
        BaseApplication.volleyHttpClient.get(mainurl, map_main, new Response.Listener() {

            @Override
            public void onResponse(Object response) {
                String json = response.toString();
                // Set as soon as any response arrives, before parsing, so the pull-list wait loop
                // is released even if parsing fails.
                pullSuccess = true;
                try {
                    if (Utils.parseJsonStr(json).get("result").toString().equals("1")) {
                        // 商品列表获取成功
                        if (!Utils.parseJsonStr(json).containsKey("data")) {//服务器异常
                            loadFinished = true;
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(HomeActivity.this, "服务器异常", Toast.LENGTH_LONG).show();
                            pullSuccess = true;
                            if (HttpService.httpQueue.getCache().get(mainurl) != null) {
                                String jsonStr = new String(HttpService.httpQueue.getCache().get(mainurl).data);
                                if (jsonStr != null) {
                                    try {
                                        Log.e("执行处缓存数据******", "执行了缓存数据****");
                                        Log.e("打印出缓存数据******", jsonStr);
                                        return;
                                    } catch (JsonSyntaxException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                }
                            }
                            // Four nulls are inserted at index 0, so real products start at
                            // position 4. Worked case: 10 products give a list of 14.
                            listmap = (List<Map<String, Object>>) Utils.parseJsonStr(json).get("data");
                            listmap.add(0, null);
                            listmap.add(0, null);
                            listmap.add(0, null);
                            listmap.add(0, null);
                            loadBannerData(loadType);
                            if (!loadType.equals("0")) {
                                mPullToRefreshView.onHeaderRefreshComplete("更新于:" + new Date().toLocaleString());
                            }
                        } else {
                            // Normal success path. The header refresh is not completed here;
                            // loadBannerData's listener completes it when the banner request ends.
                            listmap = (List<Map<String, Object>>) Utils.parseJsonStr(json).get("data");
                            listmap.add(0, null);
                            listmap.add(0, null);
                            listmap.add(0, null);
                            listmap.add(0, null);
                            loadBannerData(loadType);
                        }
                    } else {
                        // A result other than "1" ends the load without starting the banner
                        // request.
                        loadFinished = true;
                        progressDialog.dismiss();
                        Toast.makeText(HomeActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                        if (!loadType.equals("0")) {
                            mPullToRefreshView.onHeaderRefreshComplete(null);
                        }
                    }
                } catch (Exception e) {
                    // Catches any parse or cast failure in the success listener and only reports
                    // it with a toast and a dismissed dialog.
                    Toast.makeText(HomeActivity.this, "服务器异常", Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the load is marked finished and the header completed first.
                // It then returns if a cached product body exists, because loadCacheData already
                // put that body on screen.
                try {
                    Toast.makeText(HomeActivity.this, "服务器异常", Toast.LENGTH_LONG).show();
                    loadFinished = true;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (!loadType.equals("0")) {
                        mPullToRefreshView.onHeaderRefreshComplete(null);
                    }
                    pullSuccess = true;
                    String json = "";
                    if (HttpService.httpQueue.getCache().get(mainurl) != null) {
                        String jsonStr = new String(HttpService.httpQueue.getCache().get(mainurl).data);
                        if (jsonStr != null) {
                            try {
                                Log.e("执行处缓存数据******", "执行了缓存数据****");
                                Log.e("打印出缓存数据******", jsonStr);
                                return;
                            } catch (JsonSyntaxException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                    }
                    // Reached only without a cache entry, so json is "". Any exception from
                    // parsing or adding is caught below and shown as a toast.
                    listmap = (List<Map<String, Object>>) Utils.parseJsonStr(json).get("data");
                    listmap.add(0, null);
                    listmap.add(0, null);
                    listmap.add(0, null);
                    listmap.add(0, null);
                    loadBannerData(loadType);
                } catch (Exception e) {
                    Toast.makeText(HomeActivity.this, "服务器异常", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Reads the cached bodies of the three URLs synchronously and sets an adapter from them. Any
     * exception is swallowed, so the fields can stay partly set; for example, a null listmap makes
     * add throw before the banner and third caches are read.
     */
    public void loadCacheData() {
        try {
            // Sets the same URL strings the requests use, so cache lookups here and in the error
            // listeners hit the same keys.
            mainurl = "https://api.example/mobile/v1/index/uri/cache/catalog.product.getHomeCategoryProducts";
            String jsonStr = "";
            if (HttpService.httpQueue.getCache().get(mainurl) != null) {
                jsonStr = new String(HttpService.httpQueue.getCache().get(mainurl).data);
                if (jsonStr != null) {
                    try {
                        Log.e("执行处缓存数据home******", "执行了缓存数据home****");
                        Log.e("打印出缓存数据home******", jsonStr);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Uses the same four leading nulls as loadMainData, so cached and fresh lists keep the
            // same positions in the adapter.
            listmap = (List<Map<String, Object>>) Utils.parseJsonStr(jsonStr).get("data");
            listmap.add(0, null);
            listmap.add(0, null);
            listmap.add(0, null);
            listmap.add(0, null);
            bannerurl = "https://api.example/mobile/v1/index/uri/cache/catalog.index.getBannerList";
            jsonStr = "";
            if (HttpService.httpQueue.getCache().get(bannerurl) != null) {
                jsonStr = new String(HttpService.httpQueue.getCache().get(bannerurl).data);
                if (jsonStr != null) {
                    try {
                        Log.e("执行处缓存数据banner******", "执行了缓存数据banner****");
                        Log.e("打印出缓存数据banner******", jsonStr);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A cached banner body without a result key throws here, which skips the adapter
            // update and leaves the banner field as it was.
            if (Utils.parseJsonStr(jsonStr).get("result").toString().equals("1")) {
                // 轮播图获取成功
                Map<String, Object> map_banner = (Map<String, Object>) Utils.parseJsonStr(jsonStr).get("data");
                listmap_banner = (List<Map<String, Object>>) map_banner.get("banner_list");
            } else {
                listmap_banner = new ArrayList<Map<String, Object>>();
            }

            htmlurls = "https://api.example/mobile/v1/index/uri/cache/getbanner.index.getBannerZhang";
            jsonStr = "";
            if (HttpService.httpQueue.getCache().get(htmlurls) != null) {
                jsonStr = new String(HttpService.httpQueue.getCache().get(htmlurls).data);
                if (jsonStr != null) {
                    try {
                        Log.e("执行处缓存数据html******", "执行了缓存数据html****");
                        Log.e("打印出缓存数据html******", jsonStr);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
            List<Map<String, Object>> htmllistmap = null;
            // Same choice as getHtmlItemData: result "1" passes the cached third list to the
            // adapter, and any other result omits it.
            if (Utils.parseJsonStr(jsonStr).get("result").toString().equals("1")) {
                htmllistmap = (List<Map<String, Object>>) Utils.parseJsonStr(jsonStr).get("data");
                adapter = new FirstListViewAdapter(HomeActivity.this, listmap, listmap_banner, htmllistmap);
                lv_index.setAdapter(adapter);
            } else {
                adapter = new FirstListViewAdapter(HomeActivity.this, listmap, listmap_banner);
                lv_index.setAdapter(adapter);
            }
        } catch (Exception e) {
        }
    }
}

/*
 * A product search screen that has three parts: hot-search labels fetched from the server, a
 * search history, and a grid of results. The history is stored in the "search_history" preferences
 * as one comma-joined string. Hot and history labels, as well as the keyboard search key, all set
 * searchKey and call toSearch. toSearch posts the product search, fills the GridAdapter, and
 * appends the key to the history only when the server reports a non-zero product total. Showing
 * and hiding ll_search, gridView, ll_no_search and ll_yes_search switches between the browsing
 * state and the results state. Clearing the input box rebuilds the browsing state from the
 * preferences.
 */
package com.draroto.activity.home;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.adapter.GridAdapter;
import com.draroto.adapter.GridAdapter.CallBack;
import com.draroto.utils.Utils;
import com.draroto.view.ActionBarView;
import com.draroto.view.AnimationEditTest;
import com.draroto.view.BGAFlowLayout;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements GridAdapter.CallBack so the adapter can ask this screen to refresh the cart badge in
 * the action bar.
 */
public class SearchActivity extends BaseActivity implements CallBack {
    private ActionBarView actionBarView;//主头部
    private ArrayAdapter<String> arr_adapter;//自动提示下拉框
    private Dialog dialog;
    private ImageView iv_yu_frame;
    private LinearLayout ll_search;//热门搜索
    private LinearLayout ll_no_search;//搜索无结果
    private LinearLayout ll_yes_search;//搜索历史
    private LinearLayout ll_seach_null;//搜索下拉框为0的时候
    private GridView gridView;//搜索结果
    private BGAFlowLayout mFlowLayout;//自定义流式布局（热门搜索）
    private BGAFlowLayout bga_flow;//自定义流式布局（搜索历史）

    private TextView tv_clean;//清除搜索历史
    /**
     * The keyword for the next search. It is set by a label click or by the keyboard action just
     * before toSearch reads it.
     */
    private String searchKey;
    private AnimationDrawable anim;//帧动画

    int shoppingposition;

    /**
     * GridView数据适配器
     */
    private List<Map<String, Object>> listmap;
    /**
     * Created on the first non-empty result and refilled through notifyData later. An empty result
     * replaces it with a new adapter over an empty list.
     */
    private GridAdapter gridAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_search_main);
        initView();//初始化控件
        request_hotSearchList();//热门搜索
        initHistory();
    }

    /**
     * The stored string looks like "milk,tea,eggs,". split drops the trailing empty piece, giving
     * [milk, tea, eggs]. Reversing gives eggs, tea, milk, so the newest keyword is shown first.
     * Empty pieces such as the middle of "a,,b" are skipped. An absent or empty history hides the
     * history panel.
     */
    private void initHistory() {
        SharedPreferences getsp = getSharedPreferences("search_history", Context.MODE_PRIVATE);
        String history = getsp.getString("history", "");
        System.out.println("历史记录是多少？？" + history);
        if (history == null || history.equals("")) {
            ll_yes_search.setVisibility(View.GONE);
        } else {
            String[] history_arr = history.split(",");//去掉逗号
            // 进行反转排序，然后显示出来
            List<String> list = Arrays.asList(history_arr);
            // Arrays.asList is backed by history_arr, so reversing the list also reverses the
            // array in place.
            Collections.reverse(list);//顺序逆序。排序出来
            for (String newlist : list) {
                // 判断字符串是否为空
                if (!TextUtils.isEmpty(newlist)) {
                    bga_flow.addView(getLabel(newlist),
                            new MarginLayoutParams(
                                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                }
            }
            if (history_arr.length > 50) {//超过50个发过来的数组就需要重新拷贝
                String[] newArrays = new String[50];
                System.arraycopy(history_arr, 0, newArrays, 0, 50);//数组的赋值
            }
        }
    }

    private void initView() {
        iv_yu_frame = (ImageView) findViewById(R.id.iv_yu_frame);
        ll_search = (LinearLayout) findViewById(R.id.ll_search);
        ll_no_search = (LinearLayout) findViewById(R.id.ll_no_search);
        ll_yes_search = (LinearLayout) findViewById(R.id.ll_yes_search);
        tv_clean = (TextView) findViewById(R.id.tv_clean);

        // One loading dialog is created here and reused by every search.
        dialog = Utils.createLoadingDialog(SearchActivity.this, "正在拼了命的加载...");
        //自定义流式布局
        bga_flow = (BGAFlowLayout) findViewById(R.id.bga_flow);

        gridView = (GridView) findViewById(R.id.gridViewwxx);
        //头部搜索框
        actionBarView = (ActionBarView) findViewById(R.id.actionbar);
        actionBarView.button_back.setVisibility(View.VISIBLE);
        // 清空输入框时重新显示搜索历史
        actionBarView.et_search.setmListener(new AnimationEditTest.OnClearListener() {
            // Runs when the input box is cleared. All history labels are removed first so the
            // rebuild does not duplicate them, and then they are re-added newest first from the
            // stored string. The hot-search panel is shown again while the grid and the no-result
            // panel are hidden. If no history is stored, only the history panel is hidden.
            @Override
            public void onClear() {

                bga_flow.removeAllViews();

                SharedPreferences getsp = getSharedPreferences("search_history", Context.MODE_PRIVATE);
                String history = getsp.getString("history", "");
                if (history != null && !history.equals("")) {
                    ll_yes_search.setVisibility(View.VISIBLE);

                    //去掉逗号
                    String[] history_arr = history.split(",");

                    // 进行反转排序，然后显示出来
                    List<String> list = Arrays.asList(history_arr);
                    Collections.reverse(list);//顺序逆序。排序出来
                    list.toArray(history_arr);
                    for (String newlist : list) {
                        bga_flow.addView(getLabel(newlist),
                                new MarginLayoutParams(
                                        LayoutParams.WRAP_CONTENT,
                                        LayoutParams.WRAP_CONTENT));
                    }
                    if (history_arr.length > 50) {//超过50个发过来的数组就需要重新拷贝
                        String[] newArrays = new String[50];
                        System.arraycopy(history_arr, 0, newArrays, 0, 50);//数组的赋值
                    }
                    //显示刷新
                    ll_search.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);
                    ll_no_search.setVisibility(View.GONE);
                    ll_yes_search.setVisibility(View.VISIBLE);
                } else {
                    ll_yes_search.setVisibility(View.GONE);
                }
            }
        });
        actionBarView.et_search.setVisibility(View.VISIBLE);
        actionBarView.et_search
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    // Only the keyboard's search action is handled. Returning false for any other
                    // action leaves it to the default handling.
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            // 隐藏键盘
                            InputMethodManager imm = (InputMethodManager) actionBarView.et_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                            // The keyword comes from the view passed to the listener, which is the
                            // action bar's search box.
                            searchKey = v.getText().toString();
                            toSearch();
                            handled = true;
                        }
                        return handled;
                    }
                });
        tv_clean.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                cleanHistory(v);
            }
        });

    }

    /**
     * 热门搜索接口
     */
    private void request_hotSearchList() {
        // When result is "0" a toast is shown. Otherwise each entry of data.hotsearch_list becomes
        // a clickable label in the hot-search flow layout. A missing list leaves size at 0, so no
        // labels are added. No error listener is passed, so a failed request shows nothing.
        Map<String, String> params = new HashMap<String, String>();
        executeRequest(new StringRequest("https://www.shop.example/mobile/v1/index/uri/catalog.index.hotSearchList",
                params, new Response.Listener<String>() {

            @Override
            public void onResponse(String arg0) {
                Log.e("arg0是多少***************", arg0);
                if (Utils.parseJsonStr(arg0).get("result").toString()
                        .equals("0")) {
                    showToast(SearchActivity.this, "暂无热门信息");
                } else {
                    Map<String, Object> map = null;
                    List<String> hotsearch_list = null;
                    int size = 0;
                    // Unchecked casts: the parsed JSON is expected to hold a map under "data" and
                    // a list of strings under "hotsearch_list".
                    map = (Map<String, Object>) Utils.parseJsonStr(arg0).get(
                            "data");
                    hotsearch_list = (List<String>) map.get("hotsearch_list");
                    if (hotsearch_list != null) {
                        size = hotsearch_list.size();
                    }
                    mFlowLayout = (BGAFlowLayout) findViewById(R.id.flowlayout);
                    for (int i = 0; i < size; i++) {
                        mFlowLayout.addView(getLabel(hotsearch_list.get(i)),
                                new MarginLayoutParams(
                                        LayoutParams.WRAP_CONTENT,
                                        LayoutParams.WRAP_CONTENT));
                    }
                }
            }
        }, null));
    }

    /**
     * 获取LabelView
     *
     * @param text
     * @return
     */
    private TextView getLabel(final String text) {
        // Builds one single-line, end-ellipsized label for both the hot-search and the history
        // layouts. Clicking a label searches for exactly its own text.
        TextView labelView = new TextView(this);
        labelView.setTextColor(0xff313331);
        labelView.setBackgroundResource(R.drawable.selector_ac_ca_two);
        labelView.setGravity(Gravity.CENTER);
        labelView.setSingleLine(true);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        // Padding of 5dp, converted to pixels by BGAFlowLayout.dp2px, on all four sides.
        int padding = BGAFlowLayout.dp2px(this, 5);//dip转化为经过像素转化
        labelView.setPadding(padding, padding, padding, padding);
        labelView.setText(text);
        labelView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchKey = text;
                toSearch();
            }
        });
        return labelView;
    }

    /**
     * editor.clear() removes every key in the "search_history" preferences, not only "history",
     * and commit writes it synchronously before the labels are removed and the panel is hidden.
     */
    public void cleanHistory(View v) {
        // 清空SharedPreferences里面的数据
        SharedPreferences sp = getSharedPreferences("search_history", Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.clear();
        editor.commit();
        bga_flow.removeAllViews();
        // 隐藏控件
        ll_yes_search.setVisibility(View.GONE);
        // 显示文字提示
        Toast.makeText(SearchActivity.this, "清除成功", Toast.LENGTH_SHORT).show();


    }
    /**
     * 搜索的方法
     *
     */
    private void toSearch() {
        // The screen switches to the results state before the request is sent. The keyword is
        // copied into the input box so that a label click shows what was searched. With an empty
        // keyword a toast is shown, the grid is hidden again, and ll_search stays hidden.
        ll_search.setVisibility(View.GONE);
        gridView.setVisibility(View.VISIBLE);
        // 将查询的结果，粘贴到输入框内
        actionBarView.et_search.setText(searchKey + "");
        /**
         * 搜索接口
         */
        Map<String, String> params = new HashMap<String, String>();
        if (searchKey.equals("")) {
            Toast.makeText(SearchActivity.this, "请输入关键字", 2)
                    .show();
            gridView.setVisibility(View.GONE);
        } else {
            ll_yes_search.setVisibility(View.GONE);
            params.put("product_name", searchKey + "");
            // The dialog is dismissed in the response and the error callbacks. If the result is
            // not "1", only the dismissal happens and the grid keeps its previous rows.
            dialog.show();
            executeRequest(new StringRequest("https://www.shop.example/mobile/v1/index/uri/catalog.product.productSearch",
                    params, new Response.Listener<String>() {
                @SuppressWarnings("unchecked")
                @Override
                public void onResponse(String arg0) {
                    Log.e("搜索结果***********", arg0);
                    dialog.dismiss();
                    if ((Utils.parseJsonStr(arg0).get("result").toString()
                            .equals("1"))) {
                        int product_total = 0;
                        Map map = new HashMap();
                        Map map2 = new HashMap();
                        map = (Map) Utils.parseJsonStr(arg0).get("data");
                        String pro = map.get("product_total").toString();
                        product_total = Integer.parseInt(pro);
                        // The history is written only when the server reports at least one
                        // product, so keywords with no matches are never saved.
                        if (product_total != 0) {
                            // 所有的搜索关键字存放在SharedPreferences中
                            if (!TextUtils.isEmpty(searchKey)) {
                                //把搜索关键字append到一起
                                SharedPreferences mysp = getSharedPreferences(
                                        "search_history", Context.MODE_PRIVATE);
                                String old_text = mysp.getString("history", "");
                                StringBuilder builder = new StringBuilder(old_text);
                                // Duplicates are detected by searching for "keyword," in the
                                // stored string. With history "milk,tea," a search for "tea" saves
                                // nothing. A search for "eggs" stores "milk,tea,eggs," and appends
                                // a new label after the existing ones.
                                builder.append(searchKey + ",");
                                //判断当前的关键字是否在缓存中存在，避免保存相同的关键字
                                if (!old_text.contains(searchKey + ",")) {
                                    //保存搜索历史记录
                                    Editor myeditor = mysp.edit();
                                    myeditor.putString("history", builder.toString());
                                    myeditor.commit();
                                    bga_flow.addView(getLabel(searchKey),
                                            new MarginLayoutParams(
                                                    LayoutParams.WRAP_CONTENT,
                                                    LayoutParams.WRAP_CONTENT));
                                }
                            }
                            // The rows are read from data.product_list.product_info.
                            map2 = (Map) map.get("product_list");
                            listmap = (List) map2.get("product_info");
                            // A non-zero total whose list is missing or empty shows the no-result
                            // panel along with the hot-search panel instead of the grid.
                            if (product_total == 0 || listmap == null
                                    || listmap.size() == 0) {
                                ll_no_search.setVisibility(View.VISIBLE);
                                ll_search.setVisibility(View.VISIBLE);
                            } else {
                                if (gridAdapter == null) {
                                    gridAdapter = new GridAdapter(
                                            SearchActivity.this, listmap);
                                    gridAdapter.setCallBack(SearchActivity.this);

                                    gridView.setAdapter(gridAdapter);
                                } else {
                                    gridAdapter.notifyData(listmap);
                                }
                                // gridview点击事件
                                gridView.setOnItemClickListener(new OnItemClickListener() {
                                    // Missing product_id, sku or categories fields default to an
                                    // empty string, so ProductDetailsActivity always receives the
                                    // productid, categoryid and sku extras.
                                    @Override
                                    public void onItemClick(
                                            AdapterView<?> parent, View view,
                                            int position, long id) {
                                        String str_product_id = "";
                                        String sku = "";
                                        String str_categories = "";
                                        if (listmap.get(position).get(
                                                "product_id") != null) {
                                            str_product_id = listmap
                                                    .get(position)
                                                    .get("product_id")
                                                    .toString();

                                        }
                                        if (listmap.get(position).get("sku") != null) {
                                            sku = listmap.get(position).get("sku").toString();
                                        }
                                        if (listmap.get(position)
                                                .get("categories") != null) {
                                            str_categories = listmap.get(
                                                    position).get("categories")
                                                    .toString();
                                        }
                                        Intent intent = new Intent(
                                                SearchActivity.this,
                                                ProductDetailsActivity.class);
                                        intent.putExtra("productid",
                                                str_product_id);
                                        intent.putExtra("categoryid",
                                                str_categories);
                                        intent.putExtra("sku", sku);
                                        startActivity(intent);
                                    }
                                });
                            }

                        } else {
                            // A zero total shows the no-result panel and starts the frame
                            // animation. The adapter is also replaced with one over an empty list,
                            // so earlier results cannot reappear when the grid is shown again.
                            ll_no_search.setVisibility(View.VISIBLE);
                            ll_search.setVisibility(View.VISIBLE);
                            ll_yes_search.setVisibility(View.GONE);
                            // R.anim.iv_frame is set as the background and read back as an
                            // AnimationDrawable, which must be started explicitly.
                            iv_yu_frame.setBackgroundResource(R.anim.iv_frame);
                            anim = (AnimationDrawable) iv_yu_frame
                                    .getBackground();
                            anim.start();
                            listmap = new ArrayList<Map<String, Object>>();
                            gridAdapter = new GridAdapter(
                                    SearchActivity.this, listmap);
                            gridAdapter
                                    .setCallBack(SearchActivity.this);
                            gridView.setVisibility(View.GONE);
                            gridView.setAdapter(gridAdapter);
                            dialog.dismiss();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError arg0) {
                    // On a network error only the dialog is dismissed, and the views stay in the
                    // results state.
                    dialog.dismiss();
                }
            }));
        }

    }

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        TCAgent.onResume(SearchActivity.this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(SearchActivity.this);
    }

    /**
     * Called through the callback registered on GridAdapter, so a cart change made from a result
     * row is reflected in the action bar's count.
     */
    @Override
    public void onCallBack() {
        actionBarView.notifyShopingCartCount();
    }
}

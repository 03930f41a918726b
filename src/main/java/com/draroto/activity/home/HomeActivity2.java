/*
 * Builds a storefront home screen from three cached GET endpoints: a category product list, a
 * banner list and a list handed to an HTML item view. Each load first renders whatever the Volley
 * cache holds. It then runs a network chain in fixed order: the product request's callback starts
 * the banner request, whose callback starts the third request, whose callback calls loadData. The
 * results live in the shared fields listmap, listmap_banner and listData, and loadData rebuilds
 * every section container from them on each call. A delayed loading dialog, gated by loadFinished,
 * covers slow loads, and header clicks open search, the scanner or a dialog.
 */
package com.draroto.activity.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.draroto.activity.BaseApplication;
import com.draroto.activity.R;
import com.draroto.activity.WebViewActivity;
import com.draroto.activity.classification.ExclusiveActivity;
import com.draroto.activity.classification.ProductDetailsActivity;
import com.draroto.adapter.FirstListViewAdapterHtmlItem;
import com.draroto.adapter.FirstListViewAdapterNativeItem;
import com.draroto.adapter.IndexFourQuick;
import com.draroto.adapter.IndexListItem;
import com.draroto.adapter.IndexListLastNewItem;
import com.draroto.adapter.IndexListThreeItem;
import com.draroto.http.http.HttpService;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.autoscroll.TagViewPager;
import com.draroto.view.zxing.MipcaActivityCapture;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 两鲜界面
 */
public class HomeActivity2 extends Activity implements View.OnClickListener {

	/**
	 * Seven section containers from the layout. loadData empties and refills every one, so all
	 * must be found in onCreate before the first load runs.
	 */
	private LinearLayout line_banner, line_fourview, line_nativeitem,
			line_htmlitem, line_uitype1, line_uitype2, line_uitype3;
	/**
	 * URLs of the three endpoints. Each is assigned before its request and reused as the Volley
	 * cache key in the failure callbacks and in loadCacheData.
	 */
	String mainurl = "";
	String bannerurl = "";
	String htmlurls = "";
	/**
	 * Set true once the product or banner request settles, including their failure paths. The
	 * 2-second delayed task in initListViewData shows the loading dialog only while this is still
	 * false. Nothing here resets it, so after the first load the delayed dialog stays hidden on
	 * later refreshes.
	 */
	boolean loadFinished;
	PullToRefreshScrollView mPullRefreshScrollView;
	ScrollView mScrollView;
	boolean pullSuccess;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseApplication.getInstance().addActivity(this);
		// Window features must be requested before setContentView, or Android throws, so this
		// order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_first_page2);
		// Must follow setContentView, because initRefresh looks up the pull view in the inflated
		// layout.
		initRefresh();
		// Created before the first load so that the delayed show task and the callbacks that
		// dismiss it always find an instance.
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(this, "数据加载中……");// 数据加载中
		}
		findViewById(R.id.ll_location).setOnClickListener(this);
		line_banner = (LinearLayout) findViewById(R.id.line_banner);
		line_fourview = ((LinearLayout) findViewById(R.id.line_fourview));
		line_nativeitem = (LinearLayout) findViewById(R.id.line_nativeitem);
		line_htmlitem = (LinearLayout) findViewById(R.id.line_htmlitem);
		line_uitype1 = ((LinearLayout) findViewById(R.id.line_uitype1));
		line_uitype2 = ((LinearLayout) findViewById(R.id.line_uitype2));
		line_uitype3 = ((LinearLayout) findViewById(R.id.line_uitype3));
		findViewById(R.id.ed_liangxian_head_view_find).setOnClickListener(this);
		findViewById(R.id.ed_liangxian_head_view_find).setVisibility(View.VISIBLE);
		findViewById(R.id.ib_liangxian_head_view_sanner).setOnClickListener(this);
		findViewById(R.id.ib_liangxian_head_view_sanner).setVisibility(View.VISIBLE);

		View viewbanner = findViewById(R.id.viewbanner);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			viewbanner.setVisibility(View.GONE);
		}

		// First load uses pullType "0", which silences the "更新成功" and "更新失败" toasts the callbacks
		// show for pull refreshes.
		initListViewData("0");
	}

	/**
	 * Sets the pull header texts and allows pulling only from the top. A pull reloads with
	 * pullType "1" and closes the header after 100 ms without waiting for the requests, so the
	 * header closing does not mean fresh data has arrived.
	 */
	public void initRefresh() {
		mPullRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview);
		mPullRefreshScrollView.getLoadingLayoutProxy().setLastUpdatedLabel("");
		mPullRefreshScrollView.getLoadingLayoutProxy()
				.setPullLabel("向下拉刷新…"); // 下拉时显示的文本
		mPullRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
                "正在更新…"); // 正在刷新时显示的文本
		mPullRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel(
                "松开更新…");
		mPullRefreshScrollView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						initListViewData("1");
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								mPullRefreshScrollView.onRefreshComplete();
							}
						}, 100);
					}
				});
	}

	/**
	 * Shows cached content at once, then fetches fresh data. pullType "0" marks a silent first or
	 * resume load; any other value makes the callbacks toast success or failure.
	 */
	public void initListViewData(String pullType) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Shows the dialog only if no request settled within 2 seconds and the activity is
				// not finishing, so no dialog is raised for a screen that is going away.
				if (!loadFinished && !isFinishing())
					progressDialog.show();
			}
		}, 2000);
		boolean net = Utils.isNetLink(this);
		// The network check only warns. Loading goes ahead either way, so when offline the cache
		// render stays and the request failure paths run.
		if (!net) {
			Toast.makeText(HomeActivity2.this, "网络异常",
					Toast.LENGTH_SHORT).show();

		}
		// Cache first fills the screen before the network chain starts; loadCacheData calls
		// loadData itself.
		loadCacheData();
		loadMainData(pullType);
	}

	/**
	 * html数据加载
	 */
	List<Map<String, Object>> listData;

	/**
	 * Last link of the chain, started from the banner callbacks. A response with result "1" puts
	 * its data array into listData; any other result or a parse failure sets an empty list. Every
	 * response path ends in loadData, so the page is rebuilt even when this request's content is
	 * bad.
	 */
	private void getHtmlItemData() {
		Map<String, Object> map_html = new HashMap<String, Object>();
		htmlurls = "https://www.shop.example/mobile/v1/index/uri/cache/getbanner.index.getBannerZhang";
		BaseApplication.volleyHttpClient.get(htmlurls, map_html, new Response.Listener() {

			@Override
			public void onResponse(Object response) {
				Log.i("i", response + "");
				try {
					Map<String, Object> resp = Utils.parseJsonStr(response
							.toString());
					if (resp.get("result") != null
							&& "1".equals(resp.get("result").toString())) {
						listData = (List<Map<String, Object>>) resp.get("data");
						loadData();
					} else {
						listData = new ArrayList<Map<String, Object>>();
						loadData();
					}

				} catch (Exception e) {
					listData = new ArrayList<Map<String, Object>>();
					loadData();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure it reads the cached body for htmlurls and dismisses the dialog. Both
				// branches then call loadData, which rebuilds from listData as it already stands,
				// whether from the cache render or an earlier response.
				try {

					String json = "";
					if (HttpService.httpQueue.getCache().get(
							htmlurls) != null) {
						String cacheJson = new String(HttpService.httpQueue.getCache()
								.get(htmlurls).data);
						if (cacheJson != null) {

							try {
								Log.e("执行处缓存数据******", "执行了缓存数据****");
								Log.e("打印出缓存数据******", cacheJson);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							json = cacheJson;
						}
					}
					if (progressDialog != null)
						progressDialog.dismiss();

					if ("1".equals(String.valueOf(Utils.parseJsonStr(json)
							.get("result")))) {
						List<Map<String, Object>> list = (List<Map<String, Object>>) Utils
								.parseJsonStr(json).get("data");
						loadData();
					} else {
						loadData();
					}
				} catch (Exception e) {
				}

			}
		});
	}

	protected void executeRequest(Request request) {
		RequestManager.addRequest(request, this);
	}

	@Override
	public void onClick(View v) {
		// Header clicks: the location area opens a dialog, the find field opens SearchActivity and
		// the scan button opens MipcaActivityCapture.
		switch (v.getId()) {
		case R.id.ll_location:
			showFlashBuyDialog();
			break;
			case R.id.ed_liangxian_head_view_find:
				Intent findIntent = new Intent(this, SearchActivity.class);
				startActivity(findIntent);
				break;
			case R.id.ib_liangxian_head_view_sanner:
				Intent sanner = new Intent(this, MipcaActivityCapture.class);
				startActivity(sanner);
				
				break;
		default:
			break;
		}
	}

	/**
	 * The dialog is a local, so each click builds a fresh one. btn_neg is the only wired button
	 * and it only dismisses the dialog.
	 */
	private void showFlashBuyDialog() {
		final Dialog dialog = new Dialog(this, R.style.flashbuyDialog);
		View view = getLayoutInflater().inflate(R.layout.ac_home_dialog, null);
		view.findViewById(R.id.btn_neg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
					}
				});
		dialog.setContentView(view);
		dialog.show();

	}

	/**
	 * Dismisses the Dialog stored as the clicked view's tag. Any view given this listener must
	 * carry its Dialog through setTag before it is clicked.
	 */
	private View.OnClickListener mDialogClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			Dialog dialog = (Dialog) arg0.getTag();
			dialog.dismiss();
		}

	};

	@Override
	protected void onResume() {
		super.onResume();
		TCAgent.onResume(this);

		// Reloads only while listmap is still null, meaning neither the cache nor a response has
		// supplied a product list yet. onResume runs right after onCreate, so when loadCacheData
		// left listmap null a second load starts at once.
		if (listmap == null) {
			Log.e("执行了onReSume", "执行onResume");
			initListViewData("0");
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the TCAgent.onResume call in onResume.
		TCAgent.onPause(this);
	}

	/**
	 * listmap holds one map per product section; listmap_banner holds banner maps whose
	 * banner_url, app_url, productid, categories and share_title keys getBannerView reads.
	 */
	List<Map<String, Object>> listmap, listmap_banner;
	Dialog progressDialog;

	/**
	 * Second link, started from loadMainData after listmap is set. A success sets loadFinished and
	 * dismisses the dialog before parsing. Result "1" takes data.banner_list; any other result or
	 * a parse error yields an empty list. getHtmlItemData runs on every response path, so the
	 * chain always goes on to loadData.
	 */
	private void loadBannerData(final String pullType) {
		Map<String, Object> map_banner = new HashMap<String, Object>();
		bannerurl = "https://www.shop.example/mobile/v1/index/uri/cache/catalog.index.getBannerList";
		BaseApplication.volleyHttpClient.get(bannerurl, map_banner, new Response.Listener() {

			@Override
			public void onResponse(Object response) {
				String json = response.toString();
				loadFinished = true;
				if (progressDialog != null)
					progressDialog.dismiss();

				Log.e("listmap的……", json);
				try {
					if (Utils.parseJsonStr(json).get("result").toString()
							.equals("1")) {
						Map<String, Object> map_banner = (Map<String, Object>) Utils
								.parseJsonStr(json).get("data");
						listmap_banner = (List<Map<String, Object>>) map_banner
								.get("banner_list");
						getHtmlItemData();
						// Only a pull refresh (pullType other than "0") reports success.
						if (!pullType.equals("0")) {
							Toast.makeText(HomeActivity2.this, "更新成功",
									Toast.LENGTH_SHORT).show();
						}
					} else {
						listmap_banner = new ArrayList<Map<String, Object>>();
						getHtmlItemData();
						if (!pullType.equals("0")) {
							Toast.makeText(HomeActivity2.this, "更新失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
					listmap_banner = new ArrayList<Map<String, Object>>();
					getHtmlItemData();
					if (!pullType.equals("0")) {
						Toast.makeText(HomeActivity2.this, "更新失败",
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure a pull is told at once, then the cached banner body is parsed in its
				// place. If that throws, the empty catch stops the chain here and this request
				// never reaches loadData.
				if (!pullType.equals("0")) {
					Toast.makeText(HomeActivity2.this, "更新失败",
							Toast.LENGTH_SHORT).show();
				}
				try {

					String json = "";
					if (HttpService.httpQueue.getCache().get(
							bannerurl) != null) {
						String cacheJson = new String(HttpService.httpQueue.getCache()
								.get(bannerurl).data);
						if (cacheJson != null) {

							try {
								Log.e("执行处缓存数据******", "执行了缓存数据****");
								Log.e("打印出缓存数据******", cacheJson);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							json = cacheJson;
						}
					}
					loadFinished = true;
					if (progressDialog != null)
						progressDialog.dismiss();

					Log.e("listmap的……", json);
					if ("1".equals(String.valueOf(Utils.parseJsonStr(json)
							.get("result")))) {
						Map<String, Object> map_banner = (Map<String, Object>) Utils
								.parseJsonStr(json).get("data");
						listmap_banner = (List<Map<String, Object>>) map_banner
								.get("banner_list");
						getHtmlItemData();
					} else {
						listmap_banner = new ArrayList<Map<String, Object>>();
						getHtmlItemData();
					}

				} catch (Exception e) {
				}

			}
		});
	}

	/**
	 * First link. Result "1" with a data key stores the list in listmap and starts loadBannerData.
	 * Any other result or a parse error shows "服务器异常", marks loading finished and ends the chain
	 * without loadData, so the cache render stays. pullSuccess is set true on every response.
	 */
	private void loadMainData(final String pullType) {
		Map<String, Object> map_main = new HashMap<String, Object>();
		mainurl = "https://www.shop.example/mobile/v1/index/uri/cache/catalog.product.getHomeCategoryProducts";
		BaseApplication.volleyHttpClient.get(mainurl, map_main, new Response.Listener() {

			@Override
			public void onResponse(Object response) {
				String json = response.toString();
				pullSuccess = true;
				try {
					if (Utils.parseJsonStr(json).get("result").toString()
							.equals("1")) {// 请求成功
						// Result "1" without data shows the errors. If a cached main body exists
						// it returns, keeping the cache render. Otherwise listmap becomes the
						// value of the missing key and the chain continues.
						if (!Utils.parseJsonStr(json).containsKey("data")) {// data为空
							loadFinished = true;
							if (progressDialog != null)
								progressDialog.dismiss();
							if (!pullType.equals("0")) {
								Toast.makeText(HomeActivity2.this, "更新失败",
										Toast.LENGTH_SHORT).show();
							}
							Toast.makeText(HomeActivity2.this, "服务器异常", Toast.LENGTH_LONG)
									.show();
							pullSuccess = true;
							if (HttpService.httpQueue.getCache().get(mainurl) != null) {
								String cacheJson =new String( HttpService.httpQueue
										.getCache().get(mainurl).data);
								if (cacheJson != null) {
									try {
										Log.e("执行处缓存数据******", "执行了缓存数据****");
										Log.e("打印出缓存数据******", cacheJson);
										return;
									} catch (JsonSyntaxException e) {
										e.printStackTrace();
										return;
									}
								}
							}
							listmap = (List<Map<String, Object>>) Utils
									.parseJsonStr(json).get("data");
							loadBannerData(pullType);
						} else {
							listmap = (List<Map<String, Object>>) Utils
									.parseJsonStr(json).get("data");
							loadBannerData(pullType);
						}
					} else {
						loadFinished = true;
						if (progressDialog != null)
							progressDialog.dismiss();
						if (!pullType.equals("0")) {
							Toast.makeText(HomeActivity2.this, "更新失败",
									Toast.LENGTH_SHORT).show();
						}
						Toast.makeText(HomeActivity2.this, "服务器异常",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					if (!pullType.equals("0")) {
						Toast.makeText(HomeActivity2.this, "更新失败",
								Toast.LENGTH_SHORT).show();
					}
					Toast.makeText(HomeActivity2.this, "服务器异常",
							Toast.LENGTH_SHORT).show();
					loadFinished = true;
					progressDialog.dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure the dialog is closed and loading is marked finished. A cached main
				// body, if present, makes it return and keep the cache render. Otherwise it
				// continues the chain from the json local, and any exception only shows the toast.
				try {
					Toast.makeText(HomeActivity2.this, "服务器异常", Toast.LENGTH_LONG)
							.show();
					loadFinished = true;
					if (progressDialog != null)
						progressDialog.dismiss();
					pullSuccess = true;
					String json = "";
					if (HttpService.httpQueue.getCache().get(mainurl) != null) {
						String cacheJson =new String( HttpService.httpQueue.getCache()
								.get(mainurl).data);
						if (cacheJson != null) {
							try {
								Log.e("执行处缓存数据******", "执行了缓存数据****");
								Log.e("打印出缓存数据******", cacheJson);
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							}
							return;
						}
					}
					listmap = (List<Map<String, Object>>) Utils
							.parseJsonStr(json).get("data");
					loadBannerData(pullType);
				} catch (Exception e) {

					Toast.makeText(HomeActivity2.this, "服务器异常", Toast.LENGTH_LONG)
							.show();
				}

			}
		});
	}

	/**
	 * Fills listmap, listmap_banner and listData from the Volley cache entries keyed by the three
	 * URLs, then calls loadData so a screen appears before any network reply. It also sets the URL
	 * fields that the failure paths use as keys. One try wraps all three steps and its catch is
	 * empty, so an exception in any step skips the later steps, including loadData.
	 */
	public void loadCacheData() {
		try {
			mainurl = "https://www.shop.example/mobile/v1/index/uri/cache/catalog.product.getHomeCategoryProducts";
			String mainJson = "";
			if (HttpService.httpQueue.getCache().get(mainurl) != null) {
				String cacheJson = new String( HttpService.httpQueue.getCache()
						.get(mainurl).data);
				if (cacheJson != null) {
					try {
						Log.e("执行处缓存数据******home", "执行了缓存数据****home");
						Log.e("打印出缓存数据******home", cacheJson);
						mainJson = cacheJson;
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
			}
			// listmap is replaced here even when a later step fails, and onResume treats a null
			// value as "nothing loaded yet".
			listmap = (List<Map<String, Object>>) Utils.parseJsonStr(mainJson)
					.get("data");

			bannerurl = "https://www.shop.example/mobile/v1/index/uri/cache/catalog.index.getBannerList";
			String bannerJson = "";
			if (HttpService.httpQueue.getCache().get(bannerurl) != null) {
				String cacheJson =new String( HttpService.httpQueue.getCache()
						.get(bannerurl).data);
				if (cacheJson != null) {
					try {
						Log.e("执行处缓存数据******banner", "执行了缓存数据****banner");
						Log.e("打印出缓存数据******banner", cacheJson);
						bannerJson = cacheJson;
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
			}
			if (Utils.parseJsonStr(bannerJson).get("result").toString()
					.equals("1")) {
				Map<String, Object> map_banner = (Map<String, Object>) Utils
						.parseJsonStr(bannerJson).get("data");
				listmap_banner = (List<Map<String, Object>>) map_banner
						.get("banner_list");
			} else {
				listmap_banner = new ArrayList<Map<String, Object>>();
			}

			htmlurls = "https://www.shop.example/mobile/v1/index/uri/cache/getbanner.index.getBannerZhang";
			String htmlJson = "";
			if (HttpService.httpQueue.getCache().get(
					htmlurls) != null) {
				String cacheJson = new String(HttpService.httpQueue.getCache()
						.get(htmlurls).data);
				if (cacheJson != null) {
					try {
						Log.e("执行处缓存数据******html", "执行了缓存数据****html");
						Log.e("打印出缓存数据******html", cacheJson);
						htmlJson = cacheJson;
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					}
				}
			}

			// Both branches call loadData. On a non-"1" result, listData keeps its earlier value.
			if (Utils.parseJsonStr(htmlJson).get("result").toString()
					.equals("1")) {
				listData = (List<Map<String, Object>>) Utils
						.parseJsonStr(htmlJson).get("data");
				loadData();
			} else {
				loadData();
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Builds the banner area at full screen width with a 16:7 shape. A null or empty list gives
	 * the homebannernull placeholder; otherwise an auto-advancing TagViewPager gets one page per
	 * map.
	 */
	public View getBannerView(final List<Map<String, Object>> urlBeans) {
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int heightPixels = metric.heightPixels;
		int width = metric.widthPixels;
		View vv = null;
		if (urlBeans == null) {
			vv = getLayoutInflater().inflate(R.layout.homebannernull, null);
			FrameLayout query_frames = (FrameLayout) vv
					.findViewById(R.id.query_frames);
			RelativeLayout.LayoutParams titlrel = (RelativeLayout.LayoutParams) query_frames
					.getLayoutParams();
			titlrel.width = width;
			// Integer division, for example width 1080 gives 1080 * 7 / 16 = 7560 / 16 = 472
			// pixels high.
			titlrel.height = width * 7 / 16;
			query_frames.setLayoutParams(titlrel);
		} else if (urlBeans != null && urlBeans.size() == 0) {
			vv = getLayoutInflater().inflate(R.layout.homebannernull, null);
			FrameLayout query_frames = (FrameLayout) vv
					.findViewById(R.id.query_frames);
			RelativeLayout.LayoutParams titlrel = (RelativeLayout.LayoutParams) query_frames
					.getLayoutParams();
			titlrel.width = width;
			titlrel.height = width * 7 / 16;
			query_frames.setLayoutParams(titlrel);
		} else {
			vv = getLayoutInflater().inflate(R.layout.xichehome, null);
			TagViewPager viewPager = (TagViewPager) vv
					.findViewById(R.id.myviewpager);
			FrameLayout.LayoutParams titl = (FrameLayout.LayoutParams) viewPager
					.getLayoutParams();
			titl.width = width;
			titl.height = width * 7 / 16;
			viewPager.setLayoutParams(titl);
			viewPager.init(R.drawable.indicator_focused,
					R.drawable.indicator, 20, 5, 2, 20);
			// Moves to the next page every 4000 ms.
			viewPager.setAutoNext(true, 4000);
			viewPager.setOnGetView(new TagViewPager.OnGetView() {
				@Override
				public View getView(ViewGroup container, final int position) {
					// Each page is an ImageView stretched with FIT_XY and loaded from the map's
					// banner_url, with banner_default passed in the load options.
					ImageView iv = new ImageView(HomeActivity2.this);
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					ImageLoader.getInstance().displayImage(
							urlBeans.get(position).get("banner_url")
									.toString(), iv,
							ImageLoadOptions.getOptions(
									R.drawable.banner_default));
					iv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// The target is chosen by the first non-empty key in the order
							// app_url, productid, categories. For example, a map with productid
							// "12" and categories "3" but no app_url opens ProductDetailsActivity
							// with productid "12", categoryid "3" and an empty sku. A map with
							// none of these keys does nothing.
							Map<String, Object> data = urlBeans.get(position);
							if (data.get("app_url") != null
									&& !TextUtils.isEmpty(data.get("app_url")
											.toString())) {
								Intent intent = new Intent(
										HomeActivity2.this,
										WebViewActivity.class);
								intent.putExtra("url", data.get("app_url")
										.toString());
								intent.putExtra("share_title", data.get(
										"share_title") == null ? "" : data.get(
										"share_title").toString());
								startActivity(intent);
							} else if (data.get("productid") != null
									&& !TextUtils.isEmpty(data.get("productid")
											.toString())) {
								Intent intent = new Intent(
										HomeActivity2.this,
										ProductDetailsActivity.class);
								intent.putExtra("productid", urlBeans.get(position)
										.get("productid").toString());
								intent.putExtra("categoryid", data.get(
										"categories") == null ? "" : data.get(
										"categories").toString());
								intent.putExtra("sku", "");
								startActivity(intent);
							} else if (data.get("categories") != null
									&& !TextUtils.isEmpty(data.get("categories")
											.toString())) {
								Intent intent = new Intent(
										HomeActivity2.this,
										ExclusiveActivity.class);
								intent.putExtra("id", data.get("categories")
										.toString());
								intent.putExtra("name", "两鲜");
								startActivity(intent);
							}
						}
					});
					container.addView(iv);
					return iv;
				}
			});
			// The page count comes from the list size. getView indexes urlBeans by position, so
			// the list must not shrink while the pager uses it.
			viewPager.setAdapter(urlBeans.size());
		}
		return vv;
	}

	/**
	 * Rebuilds every section from the fields. Clearing first keeps views from piling up, since
	 * this runs after the cache load and again after each network chain. Each section sits in its
	 * own try, so a failing view becomes an empty View and the other sections still render.
	 */
	public void loadData() {
		line_banner.removeAllViews();
		line_fourview.removeAllViews();
		line_nativeitem.removeAllViews();
		line_htmlitem.removeAllViews();
		line_uitype1.removeAllViews();
		line_uitype2.removeAllViews();
		line_uitype3.removeAllViews();
		try {
			line_banner.addView(getBannerView(listmap_banner));
		} catch (Exception e) {
			line_banner.addView(new View(this));
		}
		try {
			line_fourview.addView(new IndexFourQuick().getView(this));
		} catch (Exception e) {
			line_fourview.addView(new View(this));
		}
		try {
			line_nativeitem.addView(new FirstListViewAdapterNativeItem(this));
		} catch (Exception e) {
			line_nativeitem.addView(new View(this));
		}
		try {
			line_htmlitem.addView(new FirstListViewAdapterHtmlItem(this, true,
					listData));
		} catch (Exception e) {
			line_htmlitem.addView(new View(this));
		}
		// listmap is split by index: 0–1 go to line_uitype1 via IndexListItem, 2–4 to line_uitype2
		// via IndexListThreeItem, and 5 onward to line_uitype3 via IndexListLastNewItem. With 7
		// sections the containers get 2, 3 and 2 views; with 3 they get 2, 1 and 0. A null listmap
		// gives size 0 and no rows.
		int size = listmap == null ? 0 : listmap.size();
		for (int i = 0; i < 2 && i < size; i++) {
			// The first two sections need product_list with product_info nested inside it;
			// otherwise a blank View holds the slot.
			if (!listmap.get(i).containsKey("product_list")) {
				line_uitype1.addView(new View(this));
			} else if (!((Map<String, Object>) listmap.get(i)
					.get("product_list")).containsKey("product_info")) {
				line_uitype1.addView(new View(this));
			} else {
				try {
					View vvs = new IndexListItem().getView(this, listmap.get(i));
					line_uitype1.addView(vvs);
				} catch (Exception e) {
					line_uitype1.addView(new View(this));
				}
			}
		}
		for (int i = 2; i < 5 && i < size; i++) {
			// The remaining sections only need a product_list key; a missing key gets a blank View
			// so the slot count still matches the index.
			if (!listmap.get(i).containsKey("product_list")) {
				line_uitype2.addView(new View(this));
			} else {
				try {
					View vvs = new IndexListThreeItem().getView(this,
							listmap.get(i));
					line_uitype2.addView(vvs);
				} catch (Exception e) {
					line_uitype2.addView(new View(this));
				}
			}
		}
		for (int i = 5; i < size; i++) {
			if (!listmap.get(i).containsKey("product_list")) {
				line_uitype3.addView(new View(this));
			} else {
				try {
					View vvs = new IndexListLastNewItem().getView(this,
							listmap.get(i));
					line_uitype3.addView(vvs);
				} catch (Exception e) {
					line_uitype3.addView(new View(this));
				}
			}
		}
	}

}

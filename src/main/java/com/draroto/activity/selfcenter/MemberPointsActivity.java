/*
 * Shows the signed-in customer's points summary and points history. onCreate reads userid and
 * token from the user SharedPreferences and binds the views. It then fires two separate Volley
 * requests through executeRequest, each sending customerid and token. The score response fills the
 * four summary TextViews, and the history response attaches a PointsDetailAdapter to listView. The
 * two responses may arrive in either order, since each touches only its own views; only the
 * history request shows the progress dialog dio.
 */
package com.draroto.activity.selfcenter;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.adapter.PointsDetailAdapter;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.Utils;
import com.tendcloud.tenddata.TCAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MemberPointsActivity extends BaseActivity {
	private TextView tv_current_points, tv_total_cost_points,
			tv_grand_total_points, tv_on_way_points;
	private ListView lv_points_detail;
	private List<Map<String, Object>> listmap;
	private String userid;
	private Dialog dio;
	private RelativeLayout reloadLy;
	private RelativeLayout loadingLy;
	private int page = 1;
	protected boolean isFirst = true;
	private ListView listView = null;
	private String points;
	private RelativeLayout rel_back = null;
	private String token;
	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_my_order_points);
	
		// A missing userid or token falls back to an empty string, and both requests are still
		// sent with those empty values.
		sp=FreshConstants.getUserShared(this);
		userid = sp.getString("userid", "");
		token = sp.getString("token", "");
		
		// initView must run before either request so that the response listeners find the
		// TextViews and listView already bound.
		initView();
		getCustomerScoreRequest();
		getPointsDetail();
	}
	/*
	 * 获取积分明细的接口
	 */
	private void getPointsDetail(){

		Map<String, String> params= new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		// dio is replaced on every call, and both the success and error listeners dismiss it, so
		// the dialog closes whatever the outcome.
		dio = Utils.initProgressDialog(MemberPointsActivity.this);
		dio.show();
		executeRequest(new StringRequest(
				"https://www.shop.example/mobile/v1/index/uri/customer.account.getPointsHistory",
				params,
				new Response.Listener<String>() {
					private PointsDetailAdapter adapter;

					@Override
					public void onResponse(String response) {
						dio.dismiss();
						// Only a result of "1" counts as success; any other result leaves the list
						// empty and shows no message.
						if(Utils.parseJsonStr(response).get("result").toString().equals("1")){
							Map<String, Object> map=(Map<String, Object>)Utils.parseJsonStr(response).get("data");
							String points=map.get("points_list_total").toString();
							// points_list_total must be an integer string, or Integer.valueOf
							// throws NumberFormatException. For example, "0" leaves the list
							// without an adapter, while "3" binds the rows of points_list.
							int point=Integer.valueOf(points);
							if(point>0){
								List<Map<String, Object>> map2=(List<Map<String, Object>>)map.get("points_list");
								adapter = new PointsDetailAdapter(MemberPointsActivity.this,map2);
								listView.setAdapter(adapter);
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						dio.dismiss();
						showToast(MemberPointsActivity.this, "获取积分明细失败，请稍候再试");
					}
				}));
		
	}
	private void getCustomerScoreRequest() {
		
		Map<String, String> params= new HashMap<String, String>();
		params.put("customerid", userid);
		params.put("token", token);
		System.out.println(userid+"++++++++++");
		Log.e("新url是多少******", "https://www.shop.example/mobile/v1/index/uri/customer.account.getCustomerScore?customerid="+userid);
		
		executeRequest(new StringRequest(
				"https://www.shop.example/mobile/v1/index/uri/customer.account.getCustomerScore",
				params, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						
						// On success, data.points must be a map holding pending, spent, current
						// and accumulated values, each turned into text with toString.
						if (Utils.parseJsonStr(response).get("result")
								.toString().equals("1")) {
							Map<String, Object> map = (Map<String, Object>) Utils
									.parseJsonStr(response).get("data");
							Map<String, Object> mapnews = (Map<String, Object>) map
									.get("points");
							String pendingPoints = mapnews.get("pending_points")
									.toString();
							System.out.println("+++++++++++++++++++++++++++++++"+pendingPoints);
							String spentPoints = mapnews.get("spent_points")
									.toString();
							String currentPoints = mapnews.get("current_points")
									.toString();
							String accumulatedPoints = mapnews.get(
									"accumulated_points").toString();
							// Empty text and the literal text "null" both count as no value and
							// are shown as 0. For example, a current_points of "null" shows the
							// label followed by 0.
							if (!TextUtils.isEmpty(currentPoints)
									&& !currentPoints.equals("null"))

							{
								tv_current_points.setText("当前积分: "
										+ currentPoints);
							} else {
								tv_current_points.setText("当前积分: " + 0);
							}
							if (!TextUtils.isEmpty(pendingPoints)
									&& !pendingPoints.equals("null"))

							{
								// Unlike the current points, the other three fields show the bare
								// number without a label.
								tv_on_way_points.setText(pendingPoints);
							} else {
								tv_on_way_points.setText("0");
							}
							if (!TextUtils.isEmpty(spentPoints)
									&& !spentPoints.equals("null"))

							{
								tv_total_cost_points.setText(spentPoints);
							} else {
								tv_total_cost_points.setText("0");
							}
							if (!TextUtils.isEmpty(accumulatedPoints)
									&& !accumulatedPoints.equals("null"))

							{
								tv_grand_total_points.setText(accumulatedPoints);
							} else {
								tv_grand_total_points.setText("0");
							}

						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// This request has no dialog to dismiss. A failure only shows a toast and
						// leaves the TextViews as the layout set them.
						showToast(MemberPointsActivity.this, "获取会员积分失败，请稍候再试");
					}
				}));

	}


	private void initView() {
		rel_back = (RelativeLayout) findViewById(R.id.rel_back);
		TextView title_center_text=(TextView)findViewById(R.id.tv_title);
		title_center_text.setVisibility(View.VISIBLE);
		title_center_text.setText("积分");
		tv_current_points = (TextView) findViewById(R.id.tv_current_points);
		tv_total_cost_points = (TextView) findViewById(R.id.tv_total_cost_points);
		tv_grand_total_points = (TextView) findViewById(R.id.tv_grand_total_points);
		tv_on_way_points = (TextView) findViewById(R.id.tv_on_way_points);
		listView = (ListView) findViewById(R.id.listview);
		rel_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				MemberPointsActivity.this.finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Kept paired with TCAgent.onPause below, so the analytics calls bracket the time this
		// screen is in the foreground.
		TCAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		TCAgent.onPause(this);
	}

}

/*
 * Binds a list of order maps to recycled rows. Each map becomes text, up to two thumbnails and a
 * set of action buttons chosen by a derived state label. A button tap either opens another screen
 * with the row's values as extras or starts a network action: cancel posts to the cancel endpoint,
 * and pay hands off to OrderPay after saving the order number and an action marker in the user
 * prefs. Network actions share one loading dialog made in the constructor. On success they ask the
 * registered CallBack to reload.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.activity.selfcenter.Saidan;
import com.draroto.activity.selfcenter.WuliuActivity;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.OrderPay;
import com.draroto.utils.RequestManager;
import com.draroto.utils.UrlConstants;
import com.draroto.utils.Utils;
import com.draroto.view.AlertDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Order rows of TestListView (customer.account.getCustomerOrderList, order_info). Each row shows
 * the order number (order_id), state, date (created_at), up to two thumbnails (images), the item
 * count (total_qty_ordered) and the total (base_grand_total). The state comes from continue_pay and
 * order_status, the same way TestListView filters: unpaid orders can be paid or cancelled, orders
 * on the way and complete ones can be tracked, complete ones reviewed (晒单). The row tap itself is
 * TestListView's OnItemClickListener.
 */
public class DataAdapter extends BaseAdapter {

	/**
	 * The list is held by reference, not copied, so the owner can change its contents and then
	 * call notifyDataSetChanged.
	 */
	List<Map<String, Object>> apk_list;
	LayoutInflater inflater;
	Activity context;
	/**
	 * One dialog serves every request from this adapter: it is shown before a request is queued
	 * and dismissed by whichever listener fires for it.
	 */
	Dialog progressDialog;
	private CallBack callBack;

	public DataAdapter(Activity context, List<Map<String, Object>> apk_list) {
		this.apk_list = apk_list;
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		// In a new instance the field is always null here, so the dialog is created exactly once
		// per adapter.
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(context, "正在处理中……");
		}
	}

	/**
	 * If no callback is set, a successful cancel or payment notice still shows its messages, but
	 * the list is not reloaded.
	 */
	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Called after an action changed an order (cancelled, paid), so the list is loaded again.
	 */
	public interface CallBack {
		void onRefresh();
	}

	@Override
	public int getCount() {
		return apk_list.size();
	}

	@Override
	public Object getItem(int position) {
		return apk_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position is used as the id, so ids shift whenever the list changes.
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Final so that the listeners below can capture it. The listeners are replaced on every
		// bind, so a recycled row always acts on the order it currently shows.
		final Map<String, Object> entity = apk_list.get(position);

		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.order_list_item, null);

			holder.tv_ddbh = (TextView) convertView.findViewById(R.id.tv_ddbh);
			holder.tv_dqr = (TextView) convertView.findViewById(R.id.tv_dqr);
			holder.tv_ddate = (TextView) convertView.findViewById(R.id.tv_ddate);
			holder.ll_test_list = (LinearLayout) convertView.findViewById(R.id.ll_test_list);
			holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
			holder.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			holder.tv_cancelorder = (TextView) convertView.findViewById(R.id.tv_cancelorder);
			holder.tv_gopay = (TextView) convertView.findViewById(R.id.tv_gopay);
			holder.tv_reording = (TextView) convertView.findViewById(R.id.tv_reording);
			holder.tv_baskorder = (TextView) convertView.findViewById(R.id.tv_baskorder);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Each map must contain order_id, continue_pay and order_status. Date, count and total
		// fall back to an empty string when absent.
		final String orderno = entity.get("order_id").toString();
		final String status = getStatus(entity);
		final String date = entity.get("created_at") == null ? "" : entity.get("created_at").toString();
		final String count = entity.get("total_qty_ordered") == null ? "" : entity.get("total_qty_ordered").toString();
		// The formatted total is shown here and is also passed to the tracking and review screens,
		// while goPay reads the raw base_grand_total.
		final String money = entity.get("base_grand_total") == null ? "" : Utils.initNumber2(entity.get("base_grand_total").toString());

		holder.tv_ddbh.setText(orderno);
		holder.tv_dqr.setText(status);
		holder.tv_ddate.setText(date);
		holder.tv_count.setText(count);
		holder.tv_money.setText(money);

		// 复用的行先清掉上一个订单的图片, 最多显示两张
		holder.ll_test_list.removeAllViews();
		// A missing images entry becomes an empty list, so no thumbnails are added. The cast
		// assumes the entry holds URL strings.
		final List<String> urls = entity.get("images") == null ? new ArrayList<String>()
				: (List<String>) entity.get("images");
		// With 3 URLs max is 2, with 1 URL it is 1, and with none the loop is skipped.
		int max = urls.size() < 2 ? urls.size() : 2;
		for (int i = 0; i < max; i++) {
			ImageView iv = new ImageView(context);
			// Each thumbnail is 80 by 80 dp with an 8 dp left margin. At density 2.0 that is a 160
			// px square with a 16 px margin.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dp2px(context, 80),
					dp2px(context, 80));
			layoutParams.setMargins(dp2px(context, 8), 0, 0, 0);
			iv.setLayoutParams(layoutParams);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			ImageLoader.getInstance().displayImage(urls.get(i), iv, ImageLoadOptions.getOptions(0));
			holder.ll_test_list.addView(iv);
		}

		// 按钮随订单状态显示, 复用的行每次都要重新设置
		boolean unpaid = status.equals("待付款");
		// 待付款 shows pay and cancel, 待收货 shows tracking only, 已完成 shows tracking and review, and
		// 已取消 shows no buttons.
		holder.tv_gopay.setVisibility(unpaid ? View.VISIBLE : View.GONE);
		holder.tv_cancelorder.setVisibility(unpaid ? View.VISIBLE : View.GONE);
		holder.tv_reording.setVisibility(status.equals("待收货") || status.equals("已完成") ? View.VISIBLE : View.GONE);
		holder.tv_baskorder.setVisibility(status.equals("已完成") ? View.VISIBLE : View.GONE);

		// 去支付
		holder.tv_gopay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goPay(entity);
			}
		});
		// 取消订单
		holder.tv_cancelorder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The order is cancelled only from the dialog's positive button, after the user
				// confirms.
				new AlertDialog(context).builder().setTitle("温馨提示").setMsg("确认取消该订单吗？")
						.setNegativeButton("", null).setPositiveButton("", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								cancelOrder(orderno);
							}
						}).show();
			}
		});
		// 查看物流
		holder.tv_reording.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tracking screen gets the order number, the count, the formatted total and
				// the state label as string extras.
				Intent intent = new Intent(context, WuliuActivity.class);
				intent.putExtra("orderid", orderno);
				intent.putExtra("count", count);
				intent.putExtra("money", money);
				intent.putExtra("dqr", status);
				context.startActivity(intent);
			}
		});
		// 晒单
		holder.tv_baskorder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, Saidan.class);
				intent.putExtra("orderid", orderno);
				intent.putExtra("status", status);
				intent.putExtra("date", date);
				intent.putExtra("count", count);
				intent.putExtra("money", money);
				// The URL list is copied into an ArrayList at tap time so that it can travel as a
				// Serializable extra.
				intent.putExtra("list", (Serializable) new ArrayList<String>(urls));
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * The state label, by the same rules as TestListView's filters: continue_pay "1" is 待付款,
	 * otherwise order_status complete is 已完成, canceled is 已取消 and any other is 待收货.
	 */
	private String getStatus(Map<String, Object> entity) {
		// continue_pay is checked first, so continue_pay "1" means unpaid whatever order_status
		// says. For example, continue_pay "0" with order_status "processing" gives 待收货.
		if (entity.get("continue_pay").toString().equals("1")) {
			return "待付款";
		}
		String order_status = entity.get("order_status").toString();
		if (order_status.equals("complete")) {
			return "已完成";
		} else if (order_status.equals("canceled")) {
			return "已取消";
		}
		return "待收货";
	}

	/**
	 * 取消订单, 成功后刷新列表
	 */
	private void cancelOrder(String orderno) {
		progressDialog.show();
		SharedPreferences share = FreshConstants.getUserShared(context);
		Map<String, String> params = new HashMap<String, String>();
		// A user id or token missing from prefs is sent as an empty string.
		params.put("customerid", share.getString("userid", ""));
		params.put("token", share.getString("token", ""));
		params.put("orderno", orderno);
		executeRequest(new StringRequest(UrlConstants.cancelOrder, params, new Response.Listener<String>() {
			@SuppressWarnings("unchecked")
			@Override
			public void onResponse(String response) {
				progressDialog.dismiss();
				Log.e("取消订单……", response);
				Map<String, Object> result = Utils.parseJsonStr(response);
				// Only result "1" counts as success. On failure, a data.errmsg of exactly "invalid
				// customer token." opens the dialog that ends the session. Any other failure,
				// including a missing data entry, just shows a toast.
				if (result.get("result").toString().equals("1")) {
					Toast.makeText(context, "取消订单成功", Toast.LENGTH_SHORT).show();
					if (callBack != null) {
						callBack.onRefresh();
					}
				} else {
					Map<String, Object> data = (Map<String, Object>) result.get("data");
					if (data != null && "invalid customer token.".equals(data.get("errmsg"))) {
						FreshConstants.operateDialog(context, context.getResources().getString(R.string.token_unused));
					} else {
						Toast.makeText(context, "取消订单失败", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(context, "取消订单失败", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	/**
	 * 继续支付, 用下单时选择的支付方式 (payment_method: weixin, payeco, otherwise Alipay), as
	 * OrderDetailActivity does. The result comes back to the list: WeChat through
	 * WXPayEntryActivity (prefs action "order_list_pay" and orderno; TestListView also reloads on
	 * resume while action is set), the bank card through WebViewPayActivity's result 230/231 to
	 * TestListView, Alipay through OrderPay, then notifyPaySuccess.
	 */
	private void goPay(Map<String, Object> entity) {
		String orderno = entity.get("order_id").toString();
		// A missing payment_method becomes an empty string, which is passed through to OrderPay as
		// is.
		String payment_method = entity.get("payment_method") == null ? "" : entity.get("payment_method").toString();
		String total = entity.get("base_grand_total").toString();
		// The order number and action marker are committed before OrderPay.pay runs, so they are
		// already stored when a payment result comes back by another route. notifyPaySuccess later
		// reads the order number back from here.
		SharedPreferences.Editor edits = FreshConstants.getUserShared(context).edit();
		edits.putString("orderno", orderno);
		edits.putString("action", "order_list_pay");
		edits.commit();
		// String.valueOf turns a missing notify URL into the text "null" instead of throwing.
		OrderPay.pay(context, payment_method, orderno, total, String.valueOf(entity.get("alipayNotify")),
				String.valueOf(entity.get("weipayNotify")), "order_list_pay", 230, new OrderPay.Callback() {
					@Override
					public void onPaySuccess() {
						notifyPaySuccess();
					}
				});
	}

	/**
	 * 支付宝支付成功后通知服务器 (as WXPayEntryActivity does for WeChat), then reload the list.
	 */
	private void notifyPaySuccess() {
		progressDialog.show();
		// The order number comes from the prefs written by goPay, not from the row's map, so it is
		// the last order started for payment.
		Map<String, String> params = OrderPay.notifyParams(context,
				FreshConstants.getUserShared(context).getString("orderno", ""));
		executeRequest(new StringRequest(UrlConstants.getAlipaySucess, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Any reply body counts as done and the list is reloaded. Only a Volley error
				// shows the failure toast.
				progressDialog.dismiss();
				Log.e("支付成功后显示……", response);
				if (callBack != null) {
					callBack.onRefresh();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				progressDialog.dismiss();
				Toast.makeText(context, "获取失败", Toast.LENGTH_SHORT).show();
			}
		}));
	}

	/**
	 * Holds the row's child views, found once when the row is inflated and kept in the row's tag.
	 */
	class ViewHolder {
		TextView tv_ddbh;
		TextView tv_dqr;
		TextView tv_ddate;
		LinearLayout ll_test_list;
		TextView tv_count;
		TextView tv_money;
		TextView tv_cancelorder;
		TextView tv_gopay;
		TextView tv_reording;
		TextView tv_baskorder;
	}

	/**
	 * Converts dp to pixels and truncates the result. For example, 80 dp at density 1.5 gives 120
	 * px, and 8 dp gives 12 px.
	 */
	private static int dp2px(Activity context, float dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal,
				context.getResources().getDisplayMetrics());
	}

	/**
	 * Queues the request with RequestManager, using this adapter as the tag.
	 */
	protected void executeRequest(Request<?> request) {
		RequestManager.addRequest(request, this);
	}
}

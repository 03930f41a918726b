/*
 * A grid adapter that shows product cards (image, name, red price, stock state) and adds products
 * to the shopping cart. A bundle row that has a bundle_list opens showDialog to pick an option and
 * quantity, and every other non-bundle row adds one unit through addToShoppingcar. Both add paths
 * branch on login. Logged in, they post to the cart-add endpoint through Volley and store the
 * returned quoteid and the summed quantity in user preferences. Logged out, they write to the
 * local fresh_shoppingcar table and store queryAllLocal's total. Broadcasts then refresh the cart
 * badge and cart screens, and the CallBack, if set, runs after one-tap adds and after a
 * server-side dialog add.
 */
package com.draroto.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.draroto.activity.R;
import com.draroto.utils.FreshConstants;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.utils.RequestManager;
import com.draroto.utils.Utils;
import com.draroto.view.db.DBManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GridAdapter extends BaseAdapter {
	/**
	 * Rows are product maps, read by key: image, name, type, price, special_price, is_in_stock,
	 * status, can_sale, limit, product_id, categories, sku, delay_delivery_day, and bundle_list
	 * for bundles.
	 */
	List<Map<String, Object>> apk_list;
	Activity context;
	LayoutInflater inflater;
	/**
	 * Built once in the constructor and reused for every server add. It is shown before the
	 * request and dismissed in both the success and error listeners.
	 */
	Dialog progressDialog;
	/**
	 * Quantity chosen in the dialog. The plus and minus buttons keep it between 1 and limitCount,
	 * and the local-database path adds it to the stored count.
	 */
	int quantity = 1;
	/**
	 * These fields are shared across rows. Binding a non-bundle row and opening the dialog both
	 * overwrite them; the one-tap add sets them again from its own row before adding.
	 */
	String str_productid = "";
	String categoryid = "";
	String sku = "";
	String str_image = "";
	String str_name = "";
	String str_stock = "";
	String str_special_price = "";
	/**
	 * Most units allowed for the product now being added. Bundle options that lack a limit key get
	 * 10000, and the confirm button and the plus button both compare against it.
	 */
	int limitCount = 0;
	/**
	 * Price of the selected dialog option, formatted through Utils.initNumber2. It falls back to
	 * price when special_price is empty.
	 */
	String ssPrice = "0";
	/**
	 * The bundle option selected in the dialog. showDialog resets it to an empty map, so a simple
	 * product leaves it empty.
	 */
	Map<String, Object> entity_guige;

	/**
	 * Listener notified after a successful add. It may stay null, and every call site checks for
	 * that.
	 */
	private CallBack callBack;

	public GridAdapter(Activity context, List<Map<String, Object>> apk_list) {
		this.apk_list = apk_list;
		this.context = context;
		inflater = LayoutInflater.from(context);
		// At construction the field is always null, so the loading dialog is created exactly once
		// per adapter.
		if (progressDialog == null) {
			progressDialog = Utils.createLoadingDialog(context, "正在处理中……");
		}
	}

	// 更改数据
	public void setData(List<Map<String, Object>> data) {
		// Swaps the whole list reference and redraws. A null list is allowed, and getCount then
		// reports 0.
		apk_list = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows nothing instead of failing.
		return apk_list == null ? 0 : apk_list.size();
	}

	/**
	 * Does the same as setData. Both replace the list and call notifyDataSetChanged.
	 */
	public void notifyData(List<Map<String, Object>> apk_list) {
		this.apk_list = apk_list;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {

		return apk_list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id is only valid until the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Row map for this position. Its listeners capture it, so a tap always refers to the
		// product bound here.
		final Map<String, Object> entity = apk_list.get(position);
		// May be null. It is only read further down when the row contains a bundle_list key.
		final List<Map<String, Object>> list = (List<Map<String, Object>>) apk_list.get(position).get("bundle_list");
		if (convertView == null) {
			// Recycled views are reused as they are, so every visibility and listener this row
			// depends on is set again below.
			convertView = View.inflate(context, R.layout.it_activitydetail, null);
		}
		// 加入购物车
		ImageView iv_buy = (ImageView) ViewHolder1.get(convertView, R.id.iv_buy);
		// 显示图片
		ImageView img_icon = (ImageView) ViewHolder1.get(convertView, R.id.img_icon);
		// 商品标题
		TextView tv_proName = (TextView) ViewHolder1.get(convertView, R.id.tv_proName);
		// 优惠价格
		TextView tv_price = (TextView) ViewHolder1.get(convertView, R.id.tv_price);
		// 是特价商品显示
		ImageView img_special = (ImageView) ViewHolder1.get(convertView, R.id.img_special);
		// 缺货时显示
		TextView tv_it_activitydetail_stock = (TextView) ViewHolder1.get(convertView, R.id.tv_it_activitydetail_stock);

		// 设置高度
		DisplayMetrics metric = new DisplayMetrics();
		// Screen width sizes the image so that two square tiles fit across the grid.
		context.getWindowManager().getDefaultDisplay().getMetrics(metric);
		int heightPixels = metric.heightPixels;
		int width = metric.widthPixels;
		RelativeLayout.LayoutParams titl = (RelativeLayout.LayoutParams) img_icon.getLayoutParams();
		// Square side is half of the screen width minus a 3dp gap. Example: width 1080 and density
		// 3.0 give a gap of 9px, so (1080 - 9) / 2 = 535 by integer division.
		titl.width = (width - dp2px(context, 3)) / 2;
		titl.height = (width - dp2px(context, 3)) / 2;
		img_icon.setLayoutParams(titl);

		if (entity.get("image") != null) {
			// Loads asynchronously with Universal Image Loader, showing the lodding drawable as
			// its placeholder option.
			ImageLoader.getInstance().displayImage(entity.get("image").toString(), img_icon, ImageLoadOptions.getOptions(R.drawable.lodding));
		}

		if (entity.get("name") != null) {
			tv_proName.setText(entity.get("name").toString());
		}

		// Shows the special badge only when is_app_price is the string "1". A missing key throws
		// here.
		if (entity.get("is_app_price").toString().equals("1")) {
			img_special.setVisibility(View.VISIBLE);
		}

		// Reset before the checks below. If a check throws inside the later try blocks, the row
		// keeps this default, with the buy button visible and the stock label hidden.
		tv_it_activitydetail_stock.setVisibility(View.GONE);
		iv_buy.setVisibility(View.VISIBLE);

		// Three row kinds follow: a bundle without options (price only, no buy action), a bundle
		// with options (opens the dialog), and any other type (one-tap add).
		if (entity.get("type").toString().equals("bundle")) {
			// A bundle row without a bundle_list only shows its price, preferring a non-empty
			// special_price.
			if (!apk_list.get(position).containsKey("bundle_list")) {
				if (entity.get("special_price") == null || entity.get("special_price").toString().equals("")) {
					tv_price.setText(Html.fromHtml("<font color='red'>" + Utils.initNumber(entity.get("price").toString()) + "</font>"));
				} else {
					tv_price.setText(Html.fromHtml("<font color='red'>" + Utils.initNumber(entity.get("special_price").toString()) + "</font>"));
				}
				// Clears any listener left from a recycled row, so tapping buy here does nothing.
				iv_buy.setOnClickListener(null);
			} else {
				try {
					// Presale is checked first, then the disabled status, then stock. The first
					// rule that matches decides the label and whether buy is shown.
					if (entity.get("delay_delivery_day") != null) {
						// Any delay_delivery_day longer than 5 characters counts as presale. A
						// value of "3" has length 1 and goes on to the status check.
						if (entity.get("delay_delivery_day").toString().length() > 5) {// 预售
							tv_it_activitydetail_stock.setVisibility(View.VISIBLE);
							tv_it_activitydetail_stock.setText("预售");
							iv_buy.setVisibility(View.GONE);
						} else { // 非预售

							// 首先判断status是否
							if (entity.get("status").toString().equals("2")) {// 表示禁用，不能卖

								tv_it_activitydetail_stock.setVisibility(View.VISIBLE);
								tv_it_activitydetail_stock.setText("禁用");
								iv_buy.setVisibility(View.GONE);
							} else { // status为1表示正常状态
								// is_in_stock may arrive as a boolean or a number string. "true"
								// and "1" map to in stock, "false" and "0" to out of stock, and
								// any other value defaults to in stock.
								String thestr = entity.get("is_in_stock").toString();
								String str_is_in_stock;
								if (thestr.equals("true")) {
									str_is_in_stock = "1";
								} else if (thestr.equals("false")) {
									str_is_in_stock = "0";

								} else if (thestr.equals("0")) {
									str_is_in_stock = "0";

								} else if (thestr.equals("1")) {
									str_is_in_stock = "1";

								} else {
									str_is_in_stock = "1";// 默认设置为有货
								}
								// Buy stays available only when the item is in stock and can_sale
								// is "1". Example: is_in_stock "true" with can_sale "0" shows the
								// out-of-stock label and hides buy.
								if (str_is_in_stock.equals("1") && entity.get("can_sale").toString().equals("1")) {

									tv_it_activitydetail_stock.setVisibility(View.GONE);
									tv_it_activitydetail_stock.setText("缺货");
									iv_buy.setVisibility(View.VISIBLE);
								} else { // 缺货
									tv_it_activitydetail_stock.setVisibility(View.VISIBLE);
									tv_it_activitydetail_stock.setText("缺货");
									iv_buy.setVisibility(View.GONE);
								}
							}
						}

					} else {

						// 首先判断status是否
						if (entity.get("status").toString().equals("2")) {// 表示禁用，不能卖

							tv_it_activitydetail_stock.setVisibility(View.VISIBLE);
							tv_it_activitydetail_stock.setText("禁用");
							iv_buy.setVisibility(View.GONE);
						} else { // status为1表示正常状态
							String thestr = entity.get("is_in_stock").toString();
							String str_is_in_stock;
							if (thestr.equals("true")) {
								str_is_in_stock = "1";
							} else if (thestr.equals("false")) {
								str_is_in_stock = "0";

							} else if (thestr.equals("0")) {
								str_is_in_stock = "0";

							} else if (thestr.equals("1")) {
								str_is_in_stock = "1";

							} else {
								str_is_in_stock = "1";// 默认设置为有货
							}
							if (str_is_in_stock.equals("1") && entity.get("can_sale").toString().equals("1")) {

								tv_it_activitydetail_stock.setVisibility(View.GONE);
								tv_it_activitydetail_stock.setText("缺货");
								iv_buy.setVisibility(View.VISIBLE);
							} else { // 缺货
								tv_it_activitydetail_stock.setVisibility(View.VISIBLE);
								tv_it_activitydetail_stock.setText("缺货");
								iv_buy.setVisibility(View.GONE);
							}
						}
					}
				} catch (Exception e) {
					// Missing keys such as status or can_sale end up here. The error is logged,
					// and the row keeps whatever visibility was set before the exception.
					Log.e("此处有异常", "此处有异常");
				}

				// A bundle's card price comes from its first option, using special_price when it
				// is non-empty and price otherwise. An empty bundle_list throws here.
				if (list.get(0).get("special_price") != null && !list.get(0).get("special_price").toString().equals("")) {
					String str = Utils.initNumber(list.get(0).get("special_price").toString());
					tv_price.setText(Html.fromHtml("<font color='red'>" + str + "</font>"));
				} else {
					String str = Utils.initNumber(list.get(0).get("price").toString());
					tv_price.setText(Html.fromHtml("<font color='red'>" + str + "</font>"));
				}

				// Position captured for the listener. The dialog looks the row up again by this
				// index, so it relies on the list not changing while the view is shown.
				final int pos = position;
				iv_buy.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// Starts every dialog at quantity 1, matching the "1" that showDialog
						// writes into the count field.
						quantity = 1;
						showDialog(pos);

					}
				});
			}
		} else {
			// limit must be stored as an Integer, because the cast throws ClassCastException for
			// any other type.
			limitCount = (Integer) entity.get("limit");
			str_productid = entity.get("product_id").toString();
			categoryid = entity.get("categories").toString();
			sku = entity.get("sku").toString();
			str_name = entity.get("name").toString();
			str_image = entity.get("image").toString();
			// str_stock changes only for "0" or "1". Any other value leaves the text from the
			// previous product.
			if (entity.get("is_in_stock").toString().equals("0")) {
				str_stock = "缺货";
			} else if (entity.get("is_in_stock").toString().equals("1")) {
				str_stock = "现货";
			}
			// Binding copies special_price unchanged, even when it is empty. The tap handler below
			// sets the fallback to price.
			str_special_price = entity.get("special_price").toString();
			try {
				if (entity.get("delay_delivery_day") != null) {

					// The same presale, disabled and stock rules as the bundle branch, applied to
					// a single product.
					if (entity.get("delay_delivery_day").toString().length() > 5) {// 预售
						tv_it_activitydetail_stock.setVisibility(View.VISIBLE);
						tv_it_activitydetail_stock.setText("预售");
						iv_buy.setVisibility(View.GONE);
					} else {// 判断status
						// 首先判断status是否
						if (entity.get("status").toString().equals("2")) {// 表示禁用，不能卖

							tv_it_activitydetail_stock.setVisibility(View.VISIBLE);
							tv_it_activitydetail_stock.setText("禁用");
							iv_buy.setVisibility(View.GONE);
						} else { // status为1表示正常状态
							String thestr = entity.get("is_in_stock").toString();
							String str_is_in_stock;
							if (thestr.equals("true")) {
								str_is_in_stock = "1";
							} else if (thestr.equals("false")) {
								str_is_in_stock = "0";

							} else if (thestr.equals("0")) {
								str_is_in_stock = "0";

							} else if (thestr.equals("1")) {
								str_is_in_stock = "1";

							} else {
								str_is_in_stock = "1";// 默认设置为有货
							}
							// Example: is_in_stock "1" and can_sale "1" hide the label and show
							// buy. Any other combination shows the out-of-stock label.
							if (str_is_in_stock.equals("1") && entity.get("can_sale").toString().equals("1")) {

								tv_it_activitydetail_stock.setVisibility(View.GONE);
								tv_it_activitydetail_stock.setText("缺货");
								iv_buy.setVisibility(View.VISIBLE);
							} else { // 缺货
								tv_it_activitydetail_stock.setVisibility(View.VISIBLE);
								tv_it_activitydetail_stock.setText("缺货");
								iv_buy.setVisibility(View.GONE);
							}
						}
					}

				} else {

					// 首先判断status是否
					if (entity.get("status").toString().equals("2")) {// 表示禁用，不能卖

						tv_it_activitydetail_stock.setVisibility(View.VISIBLE);
						tv_it_activitydetail_stock.setText("禁用");
						iv_buy.setVisibility(View.GONE);
					} else { // status为1表示正常状态
						String thestr = entity.get("is_in_stock").toString();
						String str_is_in_stock;
						if (thestr.equals("true")) {
							str_is_in_stock = "1";
						} else if (thestr.equals("false")) {
							str_is_in_stock = "0";

						} else if (thestr.equals("0")) {
							str_is_in_stock = "0";

						} else if (thestr.equals("1")) {
							str_is_in_stock = "1";

						} else {
							str_is_in_stock = "1";// 默认设置为有货
						}
						if (str_is_in_stock.equals("1") && entity.get("can_sale").toString().equals("1")) {

							tv_it_activitydetail_stock.setVisibility(View.GONE);
							tv_it_activitydetail_stock.setText("缺货");
							iv_buy.setVisibility(View.VISIBLE);
						} else { // 缺货
							tv_it_activitydetail_stock.setVisibility(View.VISIBLE);
							tv_it_activitydetail_stock.setText("缺货");
							iv_buy.setVisibility(View.GONE);
						}
					}
				}
			} catch (Exception e) {

			}

			// The empty listener makes the stock label clickable, so taps on it are handled there
			// and do nothing.
			tv_it_activitydetail_stock.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

				}
			});

			// Falls back to an empty id if product_id cannot be read.
			String pid = "";
			try {
				pid = entity.get("product_id").toString();

			} catch (Exception e) {
			}

			// The tag is set again on every bind, so a recycled view always carries the id of the
			// product it now shows.
			iv_buy.setTag(pid);

			iv_buy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The id comes from the view's tag. The other cart fields come from the
					// captured row map just below.
					String pid = arg0.getTag().toString();
					// 后绑定的行已改写共用字段, 加入前取回本行商品的
					limitCount = (Integer) entity.get("limit");
					categoryid = entity.get("categories").toString();
					sku = entity.get("sku").toString();
					str_name = entity.get("name").toString();
					str_image = entity.get("image").toString();
					str_stock = entity.get("is_in_stock").toString().equals("0") ? "缺货" : "现货";
					// An empty special_price falls back to price, so the local cart row always has
					// a price to multiply.
					str_special_price = entity.get("special_price").toString().equals("") ? entity.get("price").toString() : entity.get("special_price").toString();
					// 加入购物车
					addToShoppingcar(pid);
				}

			});
			// The card shows special_price when it is present and non-empty, and otherwise price,
			// both in red through Utils.initNumber.
			if (entity.get("special_price") == null || entity.get("special_price").toString().equals("")) {
				tv_price.setText(Html.fromHtml("<font color='red'>" + Utils.initNumber(entity.get("price").toString()) + "</font>"));
			} else {

				tv_price.setText(Html.fromHtml("<font color='red'>" + Utils.initNumber(entity.get("special_price").toString()) + "</font>"));
			}
		}
		return convertView;
	}

	/**
	 * 选择规格与数量的dialog
	 * 
	 * @param pos
	 *            选定的商品在集合中的位置
	 */
	public void showDialog(int pos) {
		// Called only from bundle rows that have options, but it also handles type "simple". Any
		// other type shows the dialog with no product fields set.
		final Map<String, Object> entity = apk_list.get(pos);
		// Resets the selected option, so a stale option from an earlier dialog is never reused.
		entity_guige = new HashMap<String, Object>();// 规格的集合
		View textEntryView = inflater.inflate(R.layout.dl_shoppingcar_dialog, null);
		// 创建对话框
		final Dialog dialogs = new Dialog(context, R.style.flashbuyDialog);
		// 设置对话框的内容为一个View
		dialogs.setContentView(textEntryView);
		// The dialog is shown before its views are filled. The listeners below capture those views
		// together with the shared fields.
		dialogs.show();
		LinearLayout rg_dialog_xuanze = (LinearLayout) textEntryView.findViewById(R.id.rg_dialog_xuanze);
		// 商品规格选择
		GridView gvs_type = (GridView) textEntryView.findViewById(R.id.gvs_type);
		// 商品图片
		ImageView dialog_title_image = (ImageView) textEntryView.findViewById(R.id.dialog_title_image);
		// 添加商品数量
		ImageView iv_shoppingcar_add = (ImageView) textEntryView.findViewById(R.id.iv_shoppingcar_add);
		// 减少商品数量
		ImageView iv_shoppingcar_reduction = (ImageView) textEntryView.findViewById(R.id.iv_shoppingcar_reduction);
		// 商品数量
		final TextView ed_shoppingcar_show = (TextView) textEntryView.findViewById(R.id.ed_shoppingcar_show);
		ed_shoppingcar_show.setText("1");
		TextView tv_standard1 = (TextView) textEntryView.findViewById(R.id.tv_standard1);
		// 规格
		final TextView tv_dialog_standard = (TextView) textEntryView.findViewById(R.id.tv_dialog_standard);
		// 标题
		final TextView dl_dialog_title_name = (TextView) textEntryView.findViewById(R.id.dl_dialog_title_name);
		if (entity.get("image") != null) {
			ImageLoader.getInstance().displayImage(entity.get("image").toString(), dialog_title_image, ImageLoadOptions.getOptions(0));
		}

		// 金额
		final TextView dl_dialog_title_price = (TextView) textEntryView.findViewById(R.id.dl_dialog_title_price);
		// The product image is shared by every bundle option, so it is taken from the parent row
		// and not from the selected option.
		str_image = entity.get("image").toString();

		// A simple product shows the quantity row and hides the option grid, and takes every cart
		// field from the row itself.
		if (entity.get("type").toString().equals("simple")) {
			limitCount = (Integer) entity.get("limit");
			dl_dialog_title_name.setText(entity.get("name").toString());
			// The simple branch uses special_price without a fallback to price, so an empty value
			// reaches initNumber2 unchanged.
			dl_dialog_title_price.setText(Utils.initNumber2(entity.get("special_price").toString()));
			ssPrice = Utils.initNumber2(entity.get("special_price").toString());
			rg_dialog_xuanze.setVisibility(View.VISIBLE);
			gvs_type.setVisibility(View.GONE);
			tv_standard1.setText(entity.get("standard2").toString());
			tv_dialog_standard.setText(entity.get("standard2").toString());
			str_productid = entity.get("product_id").toString();
			categoryid = entity.get("categories").toString();
			sku = entity.get("sku").toString();
			str_name = entity.get("name").toString();
			str_special_price = entity.get("special_price").toString();
			if (entity.get("is_in_stock").toString().equals("0")) {
				str_stock = "缺货";
			} else if (entity.get("is_in_stock").toString().equals("1")) {
				str_stock = "现货";
			}
		}

		else if (entity.get("type").toString().equals("bundle")) {
			// A bundle swaps visibility: the option grid is shown and the quantity row is hidden.
			rg_dialog_xuanze.setVisibility(View.GONE);
			gvs_type.setVisibility(View.VISIBLE);
			// Options are maps with product_id, sku, name, standard2, price, special_price,
			// is_in_stock and, optionally, limit.
			final List<Map<String, Object>> listmap_guige = (List<Map<String, Object>>) entity.get("bundle_list");
			// 规格 默认第一个
			final GuigeAdapter adapters = new GuigeAdapter(context, listmap_guige);
			gvs_type.setAdapter(adapters);

			// With no options, none of the product fields are set, so an add would use values left
			// from earlier rows.
			if (listmap_guige == null || listmap_guige.size() == 0) {

			} else {
				// The first option is preselected, so confirming at once adds it.
				if (listmap_guige.get(0).containsKey("limit")) {

					limitCount = (Integer) listmap_guige.get(0).get("limit");
				} else {
					// 10000 acts as the cap for options that carry no limit.
					limitCount = 10000;
				}

				tv_dialog_standard.setText(listmap_guige.get(0).get("standard2").toString());
				// Every later read of price and stock for this option goes through entity_guige.
				entity_guige = listmap_guige.get(0);
				str_productid = listmap_guige.get(0).get("product_id").toString();
				categoryid = entity.get("categories").toString();
				sku = listmap_guige.get(0).get("sku").toString();
				str_name = listmap_guige.get(0).get("name").toString();
				dl_dialog_title_name.setText(listmap_guige.get(0).get("name").toString());
				dl_dialog_title_price.setText(Utils.initNumber2(listmap_guige.get(0).get("special_price").toString()));
				// Example: special_price "" and price "12.5" set ssPrice to the formatted "12.5".
				ssPrice = Utils.initNumber2(entity_guige.get("special_price").toString().equals("") ? entity_guige.get("price").toString() : entity_guige.get("special_price").toString());
				str_special_price = entity_guige.get("special_price").toString().equals("") ? entity_guige.get("price").toString() : entity_guige.get("special_price").toString();
				if (entity_guige.get("is_in_stock").toString().equals("0")) {
					str_stock = "缺货";
				} else if (entity_guige.get("is_in_stock").toString().equals("1")) {
					str_stock = "现货";
				}

			}

			// 点击gridview不同item时的响应
			gvs_type.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// 点击gridView中不同的item时响应
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

					// Picking an option rewrites every shared cart field from that option.
					// Categories come from the parent bundle row.
					if (listmap_guige == null || listmap_guige.size() == 0) {

					} else {

						// arg2 is the tapped grid position, used as the index into the option
						// list.
						entity_guige = listmap_guige.get(arg2);
						if (listmap_guige.get(arg2).containsKey("limit")) {

							limitCount = (Integer) listmap_guige.get(arg2).get("limit");
						} else {
							limitCount = 10000;
						}
						dl_dialog_title_name.setText(entity_guige.get("name").toString());
						dl_dialog_title_price.setText(Utils.initNumber2(entity_guige.get("special_price").toString()));
						ssPrice = Utils.initNumber2(entity_guige.get("special_price").toString().equals("") ? entity_guige.get("price").toString() : entity_guige.get("special_price").toString());
						// The current count is read back from the text field. The selected option
						// changes, but the quantity does not.
						int showcount = Integer.parseInt(ed_shoppingcar_show.getText().toString());
						float showprice = Float.parseFloat(ssPrice);
						str_name = entity_guige.get("name").toString();
						str_special_price = entity_guige.get("special_price").toString().equals("") ? entity_guige.get("price").toString() : entity_guige.get("special_price").toString();
						if (entity_guige.get("is_in_stock").toString().equals("0")) {
							str_stock = "缺货";
						} else if (entity_guige.get("is_in_stock").toString().equals("1")) {
							str_stock = "现货";
						}

						tv_dialog_standard.setText(listmap_guige.get(arg2).get("standard2").toString());

						// Moves the highlight in the option grid to the tapped item and redraws
						// it.
						adapters.setSeclection(arg2);
						adapters.notifyDataSetChanged();
						// The product id of the selected option becomes the one sent to the server
						// or written to the local cart.
						str_productid = listmap_guige.get(arg2).get("product_id").toString();
						categoryid = entity.get("categories").toString();
						sku = listmap_guige.get(arg2).get("sku").toString();

					}

				}
			});

		}
		// 确定
		Button btn_shoppingcar_info = (Button) textEntryView.findViewById(R.id.btn_shoppingcar_info);
		btn_shoppingcar_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The count comes from the text field, which the plus and minus buttons keep equal
				// to quantity.
				int theCount = Integer.parseInt(ed_shoppingcar_show.getText().toString());
				// Example: limit 3 with a count of 4 shows the stock warning toast, and nothing is
				// sent or stored.
				if (theCount > limitCount) {
					Toast.makeText(context, "库存不足", Toast.LENGTH_SHORT).show();
				} else {
					// Logged-in users use the server cart. Everyone else uses the local SQLite
					// table.
					if (FreshConstants.hasLogined(context)) {
						progressDialog.show();

						Map<String, String> map = new HashMap<String, String>();
						map.put("product_id", str_productid);

						map.put("bundle_id", "");
						map.put("qty", ed_shoppingcar_show.getText().toString());
						// productsdata is a JSON array holding one object with product_id, an
						// empty bundle_id and qty.
						String str_listmap = "[" + Utils.map2json(map) + "]";
						SharedPreferences share = FreshConstants.getUserShared(context);
						String userid = share.getString("userid", "");
						String token = share.getString("token", "");
						Map<String, String> params = new HashMap<String, String>();
						// 请求参数
						params.put("store", "1");
						params.put("quoteid", "");
						params.put("token", token);
						params.put("customerid", userid);
						params.put("productsdata", str_listmap);
						Map<String, Object> map_obj = new HashMap<String, Object>();
						map_obj.put("customerid", userid);
						map_obj.put("store ", "1");
						map_obj.put("token ", token);
						map_obj.put("productsdata ", str_listmap);
						String str_mapobj = Utils.map2json(map_obj);
						// The same customer, token and productsdata values are also sent together
						// as one JSON string under this key.
						params.put("cartProductAdd", str_mapobj); // 导入新的参数
						String ad_url = "https://www.grocer.example/mobile/v1/index/uri/checkout.cart.cartProductAdd";

						// The request is queued, and only its listeners run when the reply
						// arrives.
						executeRequest(new StringRequest(ad_url, params, new Response.Listener<String>() {

							@Override
							public void onResponse(String arg0) {
								progressDialog.dismiss();
								Log.e("listmap的……", arg0);

								// The reply is parsed again for each field it reads. A result of
								// "1" means the item was added and data holds the updated cart.
								if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
									Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
									String quoteidstr = map.get("quoteid").toString();
									SharedPreferences share = FreshConstants.getUserShared(context);
									// 把quoteidstr存储在本地，供后面调用
									share.edit().putString("quoteid", quoteidstr).commit();
									// product_info lists every cart line. Each line's qty must be
									// an Integer for the cast below to work.
									List<Map<String, Object>> listmap_serve = (List<Map<String, Object>>) map.get("product_info");
									String str_tips = map.get("shipping_price").toString();
									String str_counts = map.get("product_total").toString();
									String str_toprice = map.get("base_grand_total").toString();
									String str_toprices = map.get("base_subtotal").toString();
									// 用以计算商品总数量
									int totalcount = 0;
									// The badge count is the sum of qty over all lines. Example:
									// lines with 2 and 1 store "3".
									for (int i = 0; i < listmap_serve.size(); i++) {
										int mycount = (Integer) listmap_serve.get(i).get("qty");
										totalcount += mycount;
									}

									// 客户名下商品总数量

									FreshConstants.getUserShared(context).edit().putString("count", totalcount + "").commit();
									// The first broadcast updates the cart badge. The second
									// carries shipping, totals, the raw data map and the product
									// lines to the cart screen.
									Intent intentnum = new Intent("shoppingcarnum");
									context.sendBroadcast(intentnum);
									// 发广播到购物车中显示
									Intent intent = new Intent("add_server_shoppingcar");
									intent.putExtra("ship", str_tips);// 邮费
									intent.putExtra("count", str_counts);// 总数量
									intent.putExtra("tprice", str_toprice);// 总花费

									// Both map and the list are cast to Serializable so the Intent
									// can carry them.
									intent.putExtra("mapgift", (Serializable) map);// 赠品
									intent.putExtra("tprices", str_toprices);// 总花费
									intent.putExtra("list", (Serializable) listmap_serve);// 商品
									context.sendBroadcast(intent);
									Toast.makeText(context, "添加购物车成功", Toast.LENGTH_LONG).show();
									// Notified only after the server confirms the add.
									if (callBack != null) {
										callBack.onCallBack();
									}
								} else if (Utils.parseJsonStr(arg0).get("result").toString().equals("0")) {
									// 这种情况就是会失败的时候的返回，用户的token失效和错误的token情况
									Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
									// Only an invalid token opens the re-login dialog. Other
									// failure messages and other result values are ignored apart
									// from the progress dialog being dismissed.
									if (pointmap.containsKey("errmsg") && pointmap.get("errmsg").equals("invalid customer token.")) {
										FreshConstants.operateDialog(context, context.getResources().getString(R.string.token_unused));
									}
								}

							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError arg0) {
								// A network or HTTP failure only hides the progress dialog and
								// shows the add-failed toast. The cart and preferences stay
								// unchanged.
								progressDialog.dismiss();
								Toast.makeText(context, "添加失败", Toast.LENGTH_LONG).show();
							}
						}));

						// The selection dialog closes right after queuing, while the progress
						// dialog stays until the reply.
						dialogs.dismiss();
					} else {
						// 先从本地数据库查询判断，判断是否有该产品信息，如果有，则改变数量，如果没有，则加入新的商品到购物车
						// 获取指定product_id的数据
						String[] columns = { "product_id", "categotyid", "sku", "picurl", "name", "stock", "price", "count" };

						// 条件
						String selection = "product_id=?";
						// 条件值
						String[] selectionArgs = { str_productid };
						// 查询获得游标
						Cursor cursor = DBManager.getDBconnection(context).query("fresh_shoppingcar", columns, selection, selectionArgs, null, null, null);
						// 判断游标是否为空
						if (cursor == null || cursor.moveToFirst() == false) {

							// cursor为空
							ContentValues values = new ContentValues();
							// No row exists for this product_id, so a new row is written from the
							// shared fields with the current quantity.
							values.put("product_id", str_productid);
							values.put("categotyid", categoryid);
							values.put("sku", sku);
							values.put("picurl", str_image);
							values.put("name", str_name);
							values.put("stock", str_stock);
							values.put("price", str_special_price);
							// Count is stored as text, and queryAllLocal parses it back as a
							// number.
							values.put("count", quantity + "");
							DBManager.getDBconnection(context).insert("fresh_shoppingcar", null, values);
							Log.e("添加新商品", "添加新商品");
							Toast.makeText(context, "添加购物车成功", Toast.LENGTH_SHORT).show();
							// After the insert, the stored badge count becomes the sum of counts
							// over all local rows.
							FreshConstants.getUserShared(context).edit().putString("count", queryAllLocal() + "").commit();// 保存该用户的数据库商品数量
							// 利用广播去更新cart购物车数量
							Intent intentnum = new Intent("shoppingcarnum");
							context.sendBroadcast(intentnum);
							Intent intent = new Intent("local_shoppingcar");
							context.sendBroadcast(intent);

						} else {
							// 查出来该用户已经将该商品加入了购物车，则该商品在本地数据库中已经存有信息，直接更新以前的数据
							Log.e("已经有该商品了", "已经有该商品了");
							// The existing row's count is read as text. A null count skips the
							// update and its broadcasts.
							String oldcounts = cursor.getString(cursor.getColumnIndex("count"));
							if (oldcounts != null) {
								// Example: a stored count of "2" plus quantity 3 writes "5".
								int newcount = Integer.parseInt(oldcounts) + quantity;
								UpdateShopCar(str_productid, categoryid, sku, str_image, str_name, str_stock, str_special_price, newcount + "");

								FreshConstants.getUserShared(context).edit().putString("count", queryAllLocal() + "").commit();// 保存该用户的数据库商品数量
								// 利用广播去更新cart购物车数量
								Intent intentnum = new Intent("shoppingcarnum");
								context.sendBroadcast(intentnum);
								Intent intent = new Intent("local_shoppingcarupdate");
								context.sendBroadcast(intent);

							}
						}
						// 数量重置为1
						quantity = 1;
						// Closes the dialog after the local add. quantity was reset just before,
						// so the next dialog starts from 1.
						dialogs.dismiss();
					}
				}
			}
		});

		// 添加商品
		iv_shoppingcar_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.e("limitCount是多少****", limitCount + "");
				// Pressing plus at the limit pins quantity to the limit and shows the most that
				// can be bought.
				if (quantity >= limitCount) {
					quantity = limitCount;
					Toast.makeText(context, "此商品最多可购买" + limitCount + "件", Toast.LENGTH_SHORT).show();
					ed_shoppingcar_show.setText(quantity + "");
					int showcount = Integer.parseInt(ed_shoppingcar_show.getText().toString());
					float showprice = Float.parseFloat(ssPrice);

				} else {
					// Below the limit, quantity goes up by one and the field shows the new value.
					// Example: limit 5 and quantity 4 give 5, and the next press is refused.
					quantity = quantity + 1;
					ed_shoppingcar_show.setText(quantity + "");
					int showcount = Integer.parseInt(ed_shoppingcar_show.getText().toString());
					float showprice = Float.parseFloat(ssPrice);

				}
			}
		});
		// 减少商品
		iv_shoppingcar_reduction.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Minus never goes below 1. At 1 it stays 1 and shows a toast.
				quantity = quantity - 1;
				if (quantity < 1) {
					quantity = 1;
					Toast.makeText(context, "该商品至少购买一件", Toast.LENGTH_SHORT).show();
				}
				ed_shoppingcar_show.setText(quantity + "");
				int showcount = Integer.parseInt(ed_shoppingcar_show.getText().toString());
				float showprice = Float.parseFloat(ssPrice);

			}
		});

	}

	// 更新数据库
	public int UpdateShopCar(String product_id, String categoryid, String sku, String picurl, String name, String stock, String price, String count) {
		// Rewrites every column of the row whose product_id matches and returns the number of rows
		// changed.
		SQLiteDatabase db = DBManager.getDBconnection(context);
		ContentValues cv = new ContentValues();
		cv.put("product_id", product_id);
		cv.put("categotyid", categoryid);
		cv.put("sku", sku);
		cv.put("picurl", picurl);
		cv.put("name", name);
		cv.put("stock", stock);
		cv.put("price", price);
		cv.put("count", count);

		// String.valueOf plus "" leaves the id unchanged as the selection argument.
		String[] args = { String.valueOf(product_id) + "" };
		// The success toast is shown here, which is why the update callers do not show their own.
		Toast.makeText(context, "添加购物车成功", Toast.LENGTH_SHORT).show();
		// If no row matches, the update changes nothing and returns 0.
		return db.update("fresh_shoppingcar", cv, "product_id=?", args);
	}

	/**
	 * Sends the request to RequestManager.addRequest together with this adapter.
	 */
	protected void executeRequest(Request<?> request) {
		RequestManager.addRequest(request, this);
	}

	// 查询本地购物车中的所有商品
	public Cursor getAllPersonInfo() {
		// Returns all local cart rows with the eight columns. The caller must move and close the
		// cursor.
		return DBManager.getDBconnection(context).query("fresh_shoppingcar", new String[] { "product_id", "categotyid", "sku", "picurl", "name", "stock", "price", "count" }, null, null,
				null, null, null);
	}

	/**
	 * Returns the total quantity over all local cart rows. Example: rows with counts "2" and "3"
	 * return 5.
	 */
	public int queryAllLocal() {
		int totalprice = 0;
		int totalcount = 0;
		Cursor cursor = getAllPersonInfo();
		// An empty table returns 0 without entering the loop.
		if (cursor.moveToFirst()) {
			// 逐条读取并累计总价格与总数量
			for (int index = 0; index < cursor.getCount(); index++) {
				Map<String, Object> map = new HashMap<String, Object>();
				// 通过游标对象指定数据类型索引后获得变量
				String product_id = cursor.getString(cursor.getColumnIndex("product_id"));
				String categotyid = cursor.getString(cursor.getColumnIndex("categotyid"));
				String skus = cursor.getString(cursor.getColumnIndex("sku"));
				String picurl = cursor.getString(cursor.getColumnIndex("picurl"));
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String stock = cursor.getString(cursor.getColumnIndex("stock"));
				String price = cursor.getString(cursor.getColumnIndex("price"));
				String count = cursor.getString(cursor.getColumnIndex("count"));
				map.put("product_id", product_id);
				map.put("categotyid", categotyid);
				map.put("sku", skus);
				map.put("picurl", picurl);
				map.put("name", name);
				map.put("stock", stock);
				map.put("price", price);
				map.put("count", count);

				// count and price must be numeric text, because Float.parseFloat throws
				// NumberFormatException otherwise.
				float mycount = Float.parseFloat(count);
				float myprice = Float.parseFloat(price);
				totalprice += mycount * myprice;

				// Compound assignment narrows the float sum to int, so fractional counts are
				// truncated.
				totalcount += mycount;
				// 将游标下移一个
				cursor.moveToNext();
			}
			// The cursor is closed only after rows were read.
			cursor.close();
		}
		// Only the quantity total is returned. The price total is not part of the result.
		return totalcount;
	}

	/**
	 * Converts dp to pixels with the screen density and truncates toward zero. Example: 3dp at
	 * density 2.0 gives 6px.
	 */
	public static int dp2px(Context context, float dpVal) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpVal, context.getResources().getDisplayMetrics());
	}

	/**
	 * Adds exactly one unit. It relies on the caller having set the shared product fields from the
	 * same row first.
	 */
	public void addToShoppingcar(String str_productid) {
		// The quantity is fixed at 1, so the check below refuses only when limitCount is below 1,
		// for example a limit of 0.
		int theCount = 1;
		if (theCount > limitCount) {
			Toast.makeText(context, "库存不足", Toast.LENGTH_SHORT).show();
		} else {
			if (FreshConstants.hasLogined(context)) {
				// The server request matches the dialog's, except that qty is always "1".
				progressDialog.show();

				Map<String, String> map = new HashMap<String, String>();
				map.put("product_id", str_productid);

				map.put("bundle_id", "");
				// Sent as the text "1".
				map.put("qty", 1 + "");
				String str_listmap = "[" + Utils.map2json(map) + "]";
				SharedPreferences share = FreshConstants.getUserShared(context);
				String userid = share.getString("userid", "");
				String token = share.getString("token", "");
				Map<String, String> params = new HashMap<String, String>();
				// 请求参数
				params.put("store", "1");
				params.put("quoteid", "");
				params.put("token", token);
				params.put("customerid", userid);
				params.put("productsdata", str_listmap);
				Map<String, Object> map_obj = new HashMap<String, Object>();
				map_obj.put("customerid", userid);
				map_obj.put("store ", "1");
				map_obj.put("token ", token);
				map_obj.put("productsdata ", str_listmap);
				String str_mapobj = Utils.map2json(map_obj);
				params.put("cartProductAdd", str_mapobj); // 导入新的参数
				String ad_url = "https://www.grocer.example/mobile/v1/index/uri/checkout.cart.cartProductAdd";

				// The reply handling matches the dialog's: store quoteid, sum the line quantities
				// into the badge count, broadcast, toast, and then notify the callback.
				executeRequest(new StringRequest(ad_url, params, new Response.Listener<String>() {

					@Override
					public void onResponse(String arg0) {
						progressDialog.dismiss();
						Log.e("listmap的……", arg0);

						if (Utils.parseJsonStr(arg0).get("result").toString().equals("1")) {
							Map<String, Object> map = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
							String quoteidstr = map.get("quoteid").toString();
							SharedPreferences share = FreshConstants.getUserShared(context);
							// 把quoteidstr存储在本地，供后面调用
							share.edit().putString("quoteid", quoteidstr).commit();
							List<Map<String, Object>> listmap_serve = (List<Map<String, Object>>) map.get("product_info");
							String str_tips = map.get("shipping_price").toString();
							String str_counts = map.get("product_total").toString();
							String str_toprice = map.get("base_grand_total").toString();
							String str_toprices = map.get("base_subtotal").toString();
							// 用以计算商品总数量
							int totalcount = 0;
							// Each product_info line's qty must be an Integer. Example: quantities
							// 1 and 4 store "5".
							for (int i = 0; i < listmap_serve.size(); i++) {
								int mycount = (Integer) listmap_serve.get(i).get("qty");
								totalcount += mycount;
							}

							// 客户名下商品总数量

							FreshConstants.getUserShared(context).edit().putString("count", totalcount + "").commit();
							Intent intentnum = new Intent("shoppingcarnum");
							context.sendBroadcast(intentnum);
							// 发广播到购物车中显示
							Intent intent = new Intent("add_server_shoppingcar");
							intent.putExtra("ship", str_tips);// 邮费
							intent.putExtra("count", str_counts);// 总数量
							intent.putExtra("tprice", str_toprice);// 总花费
							intent.putExtra("tprices", str_toprices);// 总花费
							intent.putExtra("mapgift", (Serializable) map);// 赠品
							intent.putExtra("list", (Serializable) listmap_serve);// 商品
							context.sendBroadcast(intent);
							Toast.makeText(context, "添加购物车成功", Toast.LENGTH_LONG).show();

							if (callBack != null) {
								callBack.onCallBack();
							}
						} else if (Utils.parseJsonStr(arg0).get("result").toString().equals("0")) {
							// 这种情况就是会失败的时候的返回，用户的token失效和错误的token情况
							Map<String, Object> pointmap = (Map<String, Object>) Utils.parseJsonStr(arg0).get("data");
							// Only the invalid-token message triggers the re-login dialog.
							if (pointmap.containsKey("errmsg") && pointmap.get("errmsg").equals("invalid customer token.")) {
								FreshConstants.operateDialog(context, context.getResources().getString(R.string.token_unused));
							}
						}

					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						// A network failure only dismisses the progress dialog and shows the
						// failure toast.
						progressDialog.dismiss();
						Toast.makeText(context, "添加失败", Toast.LENGTH_LONG).show();
					}
				}));

			} else {
				// 先从本地数据库查询判断，判断是否有该产品信息，如果有，则改变数量，如果没有，则加入新的商品到购物车
				// 获取指定product_id的数据
				String[] columns = { "product_id", "categotyid", "sku", "picurl", "name", "stock", "price", "count" };

				// 条件
				String selection = "product_id=?";
				// 条件值
				String[] selectionArgs = { str_productid };
				// 查询获得游标
				Cursor cursor = DBManager.getDBconnection(context).query("fresh_shoppingcar", columns, selection, selectionArgs, null, null, null);
				// 判断游标是否为空
				if (cursor == null || cursor.moveToFirst() == false) {

					// cursor为空
					ContentValues values = new ContentValues();
					// A new local row starts with count "1", built from the shared fields set by
					// the tap handler.
					values.put("product_id", str_productid);
					values.put("categotyid", categoryid);
					values.put("sku", sku);
					values.put("picurl", str_image);
					values.put("name", str_name);
					values.put("stock", str_stock);
					values.put("price", str_special_price);
					// Unlike the dialog, this path never touches quantity.
					values.put("count", 1 + "");// 第一次加入进来一份
					DBManager.getDBconnection(context).insert("fresh_shoppingcar", null, values);
					Log.e("添加新商品", "添加新商品");
					Toast.makeText(context, "添加购物车成功", Toast.LENGTH_SHORT).show();
					// The badge count is recomputed from all local rows after the insert.
					FreshConstants.getUserShared(context).edit().putString("count", queryAllLocal() + "").commit();// 保存该用户的数据库商品数量
					// 利用广播去更新cart购物车数量
					Intent intentnum = new Intent("shoppingcarnum");
					context.sendBroadcast(intentnum);
					Intent intent = new Intent("local_shoppingcar");
					context.sendBroadcast(intent);

					if (callBack != null) {
						callBack.onCallBack();
					}

				} else {
					// 查出来该用户已经将该商品加入了购物车，则该商品在本地数据库中已经存有信息，直接更新以前的数据
					Log.e("已经有该商品了", "已经有该商品了");
					// A null stored count skips the update, the broadcasts and the callback.
					String oldcounts = cursor.getString(cursor.getColumnIndex("count"));
					if (oldcounts != null) {
						// Example: a stored count of "4" becomes "5".
						int newcount = Integer.parseInt(oldcounts) + 1;
						UpdateShopCar(str_productid, categoryid, sku, str_image, str_name, str_stock, str_special_price, newcount + "");

						FreshConstants.getUserShared(context).edit().putString("count", queryAllLocal() + "").commit();// 保存该用户的数据库商品数量
						// 利用广播去更新cart购物车数量
						Intent intentnum = new Intent("shoppingcarnum");
						context.sendBroadcast(intentnum);
						Intent intent = new Intent("local_shoppingcarupdate");
						context.sendBroadcast(intent);
						if (callBack != null) {
							callBack.onCallBack();
						}

					}
				}

			}
		}

	}

	/**
	 * Returns the listener, which may be null.
	 */
	public CallBack getCallBack() {
		return callBack;
	}

	/**
	 * Passing null turns notifications off, since every call site checks for null.
	 */
	public void setCallBack(CallBack callBack) {
		this.callBack = callBack;
	}

	/**
	 * Single-method listener that the adapter calls after a successful add.
	 */
	public interface CallBack {

		/**
		 * Runs on the thread that delivered the response or handled the tap, after the broadcasts
		 * have been sent.
		 */
		public void onCallBack();
	}

}

/*
 * Part of the stub shop server (see ShopServer): the web pages the app opens in its WebViews (help,
 * about, activity pages of the banners and H5 items, product info pages) and the bank-card (payeco)
 * H5 pay page. The bank-card page cannot take a payment here: it shows the order and never leads to
 * the return page, so the order stays unpaid.
 */
package com.draroto.stubserver;

import java.util.List;
import java.util.Map;

import com.draroto.stubserver.Catalogue.Product;
import com.draroto.stubserver.Shop.Order;

final class Pages {

	private Pages() {
	}

	@SuppressWarnings("unchecked")
	static String page(Shop shop, String path, Map<String, String> p) {
		synchronized (shop) {
			if (path.equals("/payeco/payment/orderH5")) {
				return bankCard(shop, p);
			}
			if (path.equals("/payeco/payment/returnh5")) {
				return html("支付结果", "<p>正在返回商户……</p>");
			}
			Map<String, Object> pages = (Map<String, Object>) shop.cat.data.get("pages");
			for (Map.Entry<String, Object> e : pages.entrySet()) {
				if (e.getKey().equals(path)) {
					Map<String, Object> pg = (Map<String, Object>) e.getValue();
					StringBuilder b = new StringBuilder();
					for (Object line : (List<Object>) pg.get("text")) {
						b.append("<p>").append(esc(line.toString())).append("</p>");
					}
					if (pg.get("presale") != null) {
						b.append(products(shop, true));
					}
					return html(pg.get("title").toString(), b.toString());
				}
			}
			for (String list : new String[] { "banners", "h5" }) {
				for (Object o : (List<Object>) shop.cat.data.get(list)) {
					Map<String, Object> m = (Map<String, Object>) o;
					String url = Catalogue.str(m.get(list.equals("h5") ? "url" : "app_url")).replaceAll("\\?.*", "");
					if (!url.isEmpty() && url.endsWith(path) && path.length() > 1) {
						String des = m.get("des") != null ? m.get("des").toString() : "";
						return html(m.get("title").toString(), "<p>" + esc(des) + "</p>" + products(shop, false));
					}
				}
			}
			if (path.matches("/product/[^/]+\\.html")) {
				Product x = shop.cat.products.get(path.substring(9, path.length() - 5));
				if (x != null) {
					Map<String, Object> m = shop.cat.productMap(x, shop.now());
					return html(x.name, "<img src=\"" + m.get("image") + "\"/><p>" + esc(x.desc) + "</p><p>规格: "
							+ esc(m.get("standard2").toString()) + "</p><p>价格: ￥" + m.get("special_price") + "</p>");
				}
			}
			return null;
		}
	}

	private static String bankCard(Shop shop, Map<String, String> p) {
		Order o = shop.orders.get(Shop.first(p, "orderno", "orderid", "order_id", "out_trade_no"));
		if (o == null) {
			return html("银行卡支付", "<p>订单不存在</p>");
		}
		return html("银行卡支付", "<p>订单号: " + o.no + "</p><p>应付金额: ￥" + Catalogue.fmt(o.t.grand) + "</p><p>订单状态: "
				+ Shop.statusLabel(shop.status(o)) + "</p><p>本地替身不能进行银行卡付款，订单保持未付款。</p>");
	}

	private static String products(Shop shop, boolean presaleOnly) {
		StringBuilder b = new StringBuilder("<ul>");
		long now = shop.now();
		for (Product x : shop.cat.listed()) {
			if (!presaleOnly && x.specialActive(now) || presaleOnly && x.presaleFrom > now) {
				b.append("<li><a href=\"/product/").append(x.id).append(".html\">").append(esc(x.name)).append("</a> ￥")
						.append(Catalogue.fmt(x.price(now))).append("</li>");
			}
		}
		return b.append("</ul>").toString();
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + body + "</body></html>";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

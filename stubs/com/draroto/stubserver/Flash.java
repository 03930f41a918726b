/*
 * Part of the stub shop server (see ShopServer): flash-buy (闪电送, wx.*.example/sdg/*). Delivery
 * vehicles with a position, ranges and their own stock, from catalogue.json; nearby addresses; orders
 * on a vehicle, which stay unpaid until the app reports the payment (payorder) and count as delivered
 * a fixed time after it.
 */
package com.draroto.stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.draroto.stubserver.Shop.Customer;
import com.draroto.stubserver.Shop.Fail;

final class Flash {

	private final Shop shop;
	private final List<Map<String, Object>> vehicles = new ArrayList<>();
	private final Map<String, FlashOrder> orders = new LinkedHashMap<>();
	private int next = 1;

	static final class FlashOrder {
		String name, vehicle, receiver, mobile, address, signCode = "", payment = "";
		Customer c;
		long created, paidAt;
		BigDecimal amount;
		final List<Map<String, Object>> lines = new ArrayList<>();
	}

	@SuppressWarnings("unchecked")
	Flash(Shop shop) {
		this.shop = shop;
		Map<String, Object> f = (Map<String, Object>) shop.cat.data.get("flash");
		for (Object o : (List<Object>) f.get("vehicles")) {
			vehicles.add((Map<String, Object>) o);
		}
	}

	FlashOrder order(String name) {
		return orders.get(name);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> settings() {
		return (Map<String, Object>) shop.cat.data.get("flash");
	}

	Map<String, Object> call(String what, Map<String, String> p) {
		synchronized (shop) {
			try {
				switch (what) {
				case "vehiclelist": return vehicleList(p);
				case "nearaddress": return nearAddress(p);
				case "savelocation": return saveLocation(p);
				case "productlist": return productList(p);
				case "createorder": return createOrder(p);
				case "checkpayorder": return checkPayOrder(p);
				case "payorder": return payOrder(p);
				case "orderlist": return orderList(p);
				case "orderdetail": return orderDetail(p);
				default: throw new Fail("404", "unknown api sdg/" + what);
				}
			} catch (Fail e) {
				return e.body;
			}
		}
	}

	private Customer customer(Map<String, String> p) {
		Customer c = shop.byToken(p.get("token"));
		if (c == null) {
			throw new Fail("1001", Shop.INVALID_TOKEN);
		}
		return c;
	}

	private static double d(Object o) {
		try {
			return Double.parseDouble(o.toString());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** 两点间距离 (米) */
	static double distance(double lng1, double lat1, double lng2, double lat2) {
		double r = 6371000, a = Math.toRadians(lat1), b = Math.toRadians(lat2);
		double dl = Math.toRadians(lng2 - lng1), dp = b - a;
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(a) * Math.cos(b) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * r * Math.asin(Math.sqrt(h));
	}

	private boolean delivered(FlashOrder o) {
		long minutes = Catalogue.num(settings().get("delivery_minutes"));
		return o.paidAt != 0 && shop.now() >= o.paidAt + minutes * 60000;
	}

	/** 车上待配送 (已付款未送达) 的订单数 */
	private int waiting(String vehicle) {
		int n = 0;
		for (FlashOrder o : orders.values()) {
			if (o.vehicle.equals(vehicle) && o.paidAt != 0 && !delivered(o)) {
				n++;
			}
		}
		return n;
	}

	private Map<String, Object> vehicleMap(Map<String, Object> v) {
		String id = v.get("localId").toString();
		int left = waiting(id);
		return Shop.map("localId", id, "driver_name", v.get("driver_name"), "def_x", v.get("def_x"), "def_y",
				v.get("def_y"), "shipping_range", v.get("shipping_range"), "search_range", v.get("search_range"),
				"waveId", v.get("waveId"), "warehouseId", v.get("warehouseId"), "left_shipping_num", left,
				"is_sale", left < Catalogue.num(v.get("capacity")) ? "true" : "false");
	}

	/** 位置附近 (open_radius_km 内) 的车辆; 没给位置 (0,0) 时全部 */
	private Map<String, Object> vehicleList(Map<String, String> p) {
		double lng = d(p.get("lng")), lat = d(p.get("lat"));
		double radius = Catalogue.num(settings().get("open_radius_km")) * 1000.0;
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> v : vehicles) {
			if (lng == 0 && lat == 0 || distance(lng, lat, d(v.get("def_x")), d(v.get("def_y"))) <= radius) {
				l.add(vehicleMap(v));
			}
		}
		Map<String, Object> m = Shop.ok(l);
		if (l.isEmpty()) {
			m.put("message", "您所在的区域暂未开通闪电送，敬请期待");
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> nearAddress(Map<String, String> p) {
		double lng = d(p.get("lng")), lat = d(p.get("lat"));
		List<Map<String, Object>> places = new ArrayList<>();
		for (Object o : (List<Object>) settings().get("places")) {
			places.add((Map<String, Object>) o);
		}
		if (lng != 0 || lat != 0) {
			places.sort((a, b) -> Double.compare(distance(lng, lat, d(a.get("lng")), d(a.get("lat"))),
					distance(lng, lat, d(b.get("lng")), d(b.get("lat")))));
		}
		List<String> l = new ArrayList<>();
		for (Map<String, Object> x : places) {
			if (l.size() < 5) {
				l.add(x.get("name").toString());
			}
		}
		return Shop.ok(l);
	}

	private Map<String, Object> saveLocation(Map<String, String> p) {
		Customer c = customer(p);
		c.lng = d(p.get("lng"));
		c.lat = d(p.get("lat"));
		return Shop.ok(Shop.map("lng", c.lng, "lat", c.lat));
	}

	private Map<String, Object> vehicle(String key, Object value) {
		for (Map<String, Object> v : vehicles) {
			if (v.get(key).toString().equals(String.valueOf(value))) {
				return v;
			}
		}
		throw new Fail("1004", "车辆不存在");
	}

	/** 车上商品剩余数量: 初始数量减去未取消订单占用的数量 */
	@SuppressWarnings("unchecked")
	private int left(Map<String, Object> v, Map<String, Object> product) {
		int n = (int) Catalogue.num(product.get("qty"));
		for (FlashOrder o : orders.values()) {
			if (o.vehicle.equals(v.get("localId").toString())) {
				for (Map<String, Object> l : o.lines) {
					if (l.get("product_code").equals(product.get("default_code"))) {
						n -= (int) Catalogue.num(l.get("quantity"));
					}
				}
			}
		}
		return Math.max(0, n);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> productList(Map<String, String> p) {
		Map<String, Object> v = vehicle("localId", p.getOrDefault("localId", ""));
		List<Map<String, Object>> l = new ArrayList<>();
		for (Object o : (List<Object>) v.get("products")) {
			Map<String, Object> x = (Map<String, Object>) o;
			int left = left(v, x);
			if (left > 0) {
				l.add(Shop.map("default_code", x.get("default_code"), "productName", x.get("productName"),
						"product_standard", x.get("product_standard"), "qty", left, "restricted_qty",
						x.get("restricted_qty"), "lst_price", x.get("lst_price"), "market_price", x.get("market_price"),
						"image_url", Catalogue.MEDIA + "flash/" + x.get("default_code") + ".png"));
			}
		}
		return Shop.ok(l);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> createOrder(Map<String, String> p) {
		Customer c = customer(p);
		String name = Shop.need(p, "name", "请输入收货人");
		String mobile = Shop.need(p, "mobile", "请输入手机号");
		if (!Shop.isMobile(mobile)) {
			throw new Fail("1003", "手机号码格式不正确");
		}
		String address = Shop.need(p, "address", "请输入收货地址");
		Map<String, Object> v = vehicle("waveId", p.getOrDefault("waveId", ""));
		if (!v.get("warehouseId").toString().equals(p.get("warehouseId"))) {
			throw new Fail("1004", "车辆不存在");
		}
		List<Object> lines;
		try {
			lines = (List<Object>) Json.parse(Shop.need(p, "lines", "请先选择商品"));
		} catch (RuntimeException e) {
			throw new Fail("1003", "商品数据无效");
		}
		if (lines.isEmpty()) {
			throw new Fail("1003", "请先选择商品");
		}
		FlashOrder o = new FlashOrder();
		o.amount = Shop.ZERO;
		for (Object lo : lines) {
			Map<String, Object> line = (Map<String, Object>) lo;
			Map<String, Object> x = null;
			for (Object po : (List<Object>) v.get("products")) {
				if (((Map<String, Object>) po).get("default_code").equals(Catalogue.str(line.get("product_code")))) {
					x = (Map<String, Object>) po;
				}
			}
			if (x == null) {
				throw new Fail("1004", "商品不存在");
			}
			int qty = (int) Catalogue.num(line.get("quantity"));
			int restricted = (int) Catalogue.num(x.get("restricted_qty"));
			if (qty <= 0 || qty > left(v, x)) {
				throw new Fail("1020", x.get("productName") + "库存不足");
			}
			if (restricted > 0 && qty > restricted) {
				throw new Fail("1020", x.get("productName") + "每单限购" + restricted + "件");
			}
			BigDecimal price = Catalogue.money(x.get("lst_price"));
			o.amount = o.amount.add(price.multiply(BigDecimal.valueOf(qty)));
			o.lines.add(Shop.map("product_code", x.get("default_code"), "product_name", x.get("productName"),
					"product_standard", x.get("product_standard"), "quantity", qty, "price", Catalogue.fmt(price),
					"product_image", Catalogue.MEDIA + "flash/" + x.get("default_code") + ".png"));
		}
		o.name = "SD" + Catalogue.format("yyyyMMdd", shop.now()) + String.format("%04d", next++);
		o.c = c;
		o.vehicle = v.get("localId").toString();
		o.receiver = name;
		o.mobile = mobile;
		o.address = address;
		o.created = shop.now();
		orders.put(o.name, o);
		return Shop.ok(Shop.map("orderName", o.name, "amount", Catalogue.fmt(o.amount), "alipayNotify",
				"https://wx.shop.example/sdg/alipaynotify", "weipayNotify", "https://wx.shop.example/sdg/weipaynotify"));
	}

	/** 订单可以付款: 存在且未付款 */
	private Map<String, Object> checkPayOrder(Map<String, String> p) {
		FlashOrder o = orders.get(p.getOrDefault("orderName", ""));
		return Shop.ok(o != null && o.paidAt == 0);
	}

	/** app 报告已付款: 订单记为已付款, 等待配送 */
	private Map<String, Object> payOrder(Map<String, String> p) {
		Customer c = customer(p);
		FlashOrder o = orders.get(p.getOrDefault("orderName", ""));
		if (o == null || o.c != c) {
			throw new Fail("1004", "订单不存在");
		}
		if (o.paidAt == 0) {
			o.paidAt = shop.now();
			o.payment = "在线支付";
			o.signCode = String.format("%04d", shop.random.nextInt(10000));
		}
		return Shop.ok(Shop.map("orderName", o.name, "order_state", state(o)));
	}

	private String state(FlashOrder o) {
		return o.paidAt == 0 ? "待付款" : delivered(o) ? "已送达" : "配送中";
	}

	private Map<String, Object> orderList(Map<String, String> p) {
		Customer c = customer(p);
		int page = Math.max(1, (int) d(p.getOrDefault("page", "1")));
		int size = Math.max(1, (int) d(p.getOrDefault("page_size", "10")));
		List<FlashOrder> mine = new ArrayList<>();
		for (FlashOrder o : orders.values()) {
			if (o.c == c) {
				mine.add(o);
			}
		}
		Collections.reverse(mine);
		List<Map<String, Object>> l = new ArrayList<>();
		for (int i = (page - 1) * size; i < Math.min(mine.size(), page * size); i++) {
			FlashOrder o = mine.get(i);
			int count = 0;
			List<String> urls = new ArrayList<>();
			for (Map<String, Object> line : o.lines) {
				count += (int) Catalogue.num(line.get("quantity"));
				urls.add(line.get("product_image").toString());
			}
			l.add(Shop.map("orderName", o.name, "shipping_state", state(o), "order_state", state(o), "tradeDate",
					Catalogue.format("yyyy-MM-dd HH:mm", o.created), "product_num", count, "amount",
					Catalogue.fmt(o.amount), "product_img_urls", urls));
		}
		return Shop.ok(Shop.map("total", mine.size(), "page", page, "orderList", l));
	}

	private Map<String, Object> orderDetail(Map<String, String> p) {
		Customer c = customer(p);
		FlashOrder o = orders.get(p.getOrDefault("orderName", ""));
		if (o == null || o.c != c) {
			throw new Fail("1004", "订单不存在");
		}
		return Shop.ok(Shop.map("orderName", o.name, "receiver_name", o.receiver, "receiver_mobile", o.mobile,
				"receiver_address", o.address, "paymentMethod", o.paidAt == 0 ? "未支付" : o.payment, "order_state",
				state(o), "shipping_state", state(o), "amount", Catalogue.fmt(o.amount), "freight", "0.00",
				"sign_code", o.signCode, "tradeDate", Catalogue.format("yyyy-MM-dd HH:mm", o.created), "orderList",
				o.lines));
	}
}

/*
 * Part of the stub shop server (see ShopServer): the shop's state for one run and the answers to
 * the app's calls. Customers (register with an SMS code the server issues, log in with a token,
 * passwords), per customer a quote (cart with totals, shipping, free gifts, coupon, points and
 * balance discounts, address), addresses, wish list, coupons, balance and points with their
 * history, orders made from the quote (listed by status, cancelled, reordered, reviewed, tracked),
 * shake points and scan codes. Every answer is the envelope {result "1"/"0", message, data,
 * errorcode on errors}.
 */
package com.draroto.stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.draroto.stubserver.Catalogue.Cat;
import com.draroto.stubserver.Catalogue.Product;

final class Shop {

	static final String INVALID_TOKEN = "invalid customer token.";
	static final BigDecimal ZERO = BigDecimal.ZERO.setScale(2);
	/** 支付宝, 微信的支付结果通知地址 (由支付服务调用; 替身不调用, 订单只由 app 报告为已付款) */
	static final String ALIPAY_NOTIFY = "https://www.shop.example/alipay/payment/notify";
	static final String WEIPAY_NOTIFY = "https://www.shop.example/weixin/payment/notify";

	final Catalogue cat;
	final Flash flash;
	final Random random = new Random();
	final Map<String, Customer> customers = new LinkedHashMap<>();
	final Map<String, Customer> byMobile = new HashMap<>();
	final Map<String, String> tokens = new HashMap<>();
	/** 短信: 手机号 → {验证码, 用途 register/reset, 过期时间} */
	final Map<String, String[]> sms = new HashMap<>();
	/** 找回密码已验证身份的手机号 */
	final Set<String> resetAllowed = new HashSet<>();
	final Map<String, Order> orders = new LinkedHashMap<>();
	final Map<String, byte[]> uploads = new HashMap<>();
	final Map<String, List<Map<String, Object>>> reviews = new HashMap<>();
	final Map<String, Integer> searchCounts = new LinkedHashMap<>();
	final Set<String> usedGiftCards = new HashSet<>();
	/** 充值单: 单号 → {顾客 id, 金额}; 入账后删除 */
	final Map<String, String[]> recharges = new HashMap<>();
	int nextCustomer = 10001, nextQuote = 500001, nextItem = 1, nextAddress = 1, nextWish = 1, nextOrder = 100000001,
			nextUpload = 1, nextReview = 1, nextCoupon = 1,
			nextRecharge = 1;

	static final class Customer {
		String id, mobile, password, nikename = "", sex = "", birthday = "", headUrl = "";
		BigDecimal balance = ZERO;
		int points, pendingPoints, spentPoints, accumulatedPoints;
		boolean vip;
		String shakeDay = "";
		double lng, lat;
		final List<Map<String, Object>> balanceHistory = new ArrayList<>();
		final List<Map<String, Object>> pointsHistory = new ArrayList<>();
		final List<Coupon> coupons = new ArrayList<>();
		final List<Address> addresses = new ArrayList<>();
		final List<String[]> wishes = new ArrayList<>();
		Quote quote;
	}

	static final class Coupon {
		String code, template, name, remark;
		BigDecimal amount, min;
		long start, end;
		boolean used;
	}

	static final class Address {
		String id, username, telephone, districtId, district, townshipId, township, street;
		boolean def;
	}

	static final class Quote {
		String id;
		final List<Item> items = new ArrayList<>();
		String coupon;
		int points;
		BigDecimal balance = ZERO;
		String addressId = "";
	}

	static final class Item {
		String id, rule;
		Product p;
		int qty;
		BigDecimal price;
		String reviewId;
	}

	static final class Totals {
		BigDecimal subtotal = ZERO, shipping = ZERO, coupon = ZERO, pointsDiscount = ZERO, balance = ZERO, grand = ZERO;
		int points, count;
		String couponName = "";
	}

	static final class Order {
		String no, payment = "", deliveryDate = "", deliveryTime = "", invoice = "", comment = "", couponName = "",
				couponCode;
		Customer c;
		long created, paidAt, canceledAt, deliveryStart, deliveryEnd, completedAt;
		boolean cod, reviewed;
		final List<Item> items = new ArrayList<>();
		Totals t;
		int earn;
		String username = "", telephone = "", address = "", district = "";
	}

	static final class Fail extends RuntimeException {
		final Map<String, Object> body;

		Fail(String code, String message) {
			super(message, null, false, false);
			body = new LinkedHashMap<>();
			body.put("result", "0");
			body.put("errorcode", code);
			body.put("message", message);
			Map<String, Object> d = new LinkedHashMap<>();
			d.put("errmsg", message);
			body.put("data", d);
		}
	}

	Shop(Catalogue cat) {
		this.cat = cat;
		this.flash = new Flash(this);
		seed();
	}

	long now() {
		return System.currentTimeMillis();
	}

	// ---------------------------------------------------------------- 调用入口

	/** api 为 "customer.account.getCustomerInfo" 这类名字 (去掉 cache/ 前缀) */
	synchronized Map<String, Object> call(String api, Map<String, String> p) {
		try {
			return dispatch(api, p);
		} catch (Fail f) {
			return f.body;
		}
	}

	private Map<String, Object> dispatch(String api, Map<String, String> p) {
		switch (api) {
		// 商品目录
		case "catalog.product.getHomeCategoryProducts": return ok(homeSections());
		case "catalog.index.getBannerList": return ok(map("banner_list", banners()));
		case "getbanner.index.getBannerZhang": return ok(h5Items());
		case "getbanner.index.bindcouponbysharing": return bindCouponBySharing(p);
		case "catalog.product.getCategoryList": return ok(map("category_list", cat.categoryTree()));
		case "catalog.product.getCategoryProducts": return ok(productList(cat.inCategory(p.getOrDefault("categoryid", ""))));
		case "catalog.product.getBigPictureProducts": return bigPictureProducts(p);
		case "catalog.product.getProductInfo": return productInfo(p);
		case "catalog.product.getProductReview": return productReviews(p);
		case "catalog.product.productSearch": return search(p);
		case "catalog.index.hotSearchList": return ok(map("hotsearch_list", hotWords()));
		case "catalog.index.getDistrictForIos":
		case "catalog.index.getDistrict": return ok(map("region", s("region"), "district_list", cat.data.get("districts")));
		case "catalog.index.getInvoiceType": return ok(map("invoice_list", cat.data.get("invoice_types")));
		case "catalog.index.getDeliveryDate": return deliveryDate(p);
		case "catalog.index.getAppUrl": return appUrl();
		case "catalog.index.getRouterByScan": return routerByScan(p);
		case "catalog.index.uploadPhoto": return uploadPhoto(p);
		case "catalog.product.addReview": return addReview(p);
		// 账户
		case "customer.account.getMobileVerifyCode": return registerCode(p);
		case "customer.account.customerRegister": return register(p);
		case "customer.account.customerLogin": return login(p);
		case "customer.account.customerLogout": return logout(p);
		case "customer.account.sendResetPasswordVerifyCode": return resetCode(p);
		case "customer.account.resetPasswordVerifyCode": return resetVerify(p);
		case "customer.account.resetPassword": return resetPassword(p);
		case "customer.account.modifyPassword": return modifyPassword(p);
		case "customer.account.getCustomerInfo": return ok(userInfo(me(p)));
		case "customer.account.updateCustomerInfo": return updateInfo(p);
		case "customer.account.getCustomerMoney": return ok(map("balance", Catalogue.fmt(me(p).balance)));
		case "customer.account.getBalanceHistory": return balanceHistory(p);
		case "customer.account.addBalance": return addBalance(p);
		case "customer.account.getAddmoneyList": return ok(map("addmoney_list", cat.data.get("recharge_packages")));
		case "customer.account.getCustomerScore": return ok(map("points", pointsMap(me(p))));
		case "customer.account.getPointsHistory": return pointsHistory(p);
		case "customer.account.shakePoints": return shake(p);
		case "customer.account.addCustomerCoupon": return addCustomerCoupon(p);
		case "customer.account.getAddressList": return addressList(p);
		case "customer.account.addAddressInfo": return saveAddress(p, false);
		case "customer.account.updateAddressInfo": return saveAddress(p, true);
		case "customer.account.deleteAddressInfo": return deleteAddress(p);
		case "customer.account.setDefaultAddress": return setDefaultAddress(p);
		case "customer.account.getWishList": return wishList(me(p));
		case "customer.account.addWishList": return addWish(p);
		case "customer.account.checkCustomerWish": return checkWish(p);
		case "customer.account.deleteWishListProduct": return deleteWish(p);
		case "customer.account.getCustomerOrderList": return orderList(p);
		case "customer.account.getOrderDetails": return ok(orderMap(myOrder(p), true));
		case "customer.account.getOrderTrack": return orderTrack(p);
		case "customer.account.cancelOrder": return cancelOrder(p);
		// 购物车和下单
		case "checkout.cart.getNewCartProductList": return ok(quoteMap(me(p)));
		case "checkout.cart.cartProductAdd": return cartAdd(p);
		case "checkout.cart.updateCartProductQty": return cartUpdate(p);
		case "checkout.cart.deleteCartProduct": return cartDelete(p);
		case "checkout.cart.setCartShipping": return setShipping(p);
		case "checkout.cart.orderDiscount": return orderDiscount(p);
		case "checkout.cart.cancelBalanceDiscount": return cancelDiscount(p, "balance");
		case "checkout.cart.cancelPointsDiscount": return cancelDiscount(p, "points");
		case "checkout.cart.cancelCouponDiscount": return cancelDiscount(p, "coupon");
		case "checkout.cart.useCouponDiscount": return useCoupon(p);
		case "checkout.cart.customerReorder": return reorder(p);
		case "checkout.onepage.orderCreate": return orderCreate(p);
		case "checkout.onepage.getMobileOrderId": return mobileOrderId(p);
		case "checkout.onepage.getWeixinMobileRequest": return weixinRequest(p);
		case "checkout.cart.onlinePayNotify": return onlinePayNotify(p);
		default: throw new Fail("404", "unknown api " + api);
		}
	}

	/** 优惠券服务 (wx.*.example/couponcode/*): 以 customerId 和 mobile 识别顾客 */
	synchronized Map<String, Object> couponService(String what, Map<String, String> p) {
		try {
			Customer c = customers.get(first(p, "customerId", "customerid"));
			if (c == null || !c.mobile.equals(p.getOrDefault("mobile", ""))) {
				throw new Fail("1001", "customer not found");
			}
			if ("count".equals(what)) {
				int n = 0;
				for (Coupon k : c.coupons) {
					if (!k.used && k.end >= now()) {
						n++;
					}
				}
				return ok(n);
			}
			if ("list".equals(what)) {
				return ok(couponList(c));
			}
			throw new Fail("404", "unknown api couponcode/" + what);
		} catch (Fail f) {
			return f.body;
		}
	}

	// ---------------------------------------------------------------- 应答

	static Map<String, Object> ok(Object data) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("result", "1");
		m.put("message", "success");
		m.put("data", data);
		return m;
	}

	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	String s(String key) {
		return Catalogue.str(cat.settings.get(key));
	}

	int n(String key) {
		return (int) Catalogue.num(cat.settings.get(key));
	}

	static String first(Map<String, String> p, String... keys) {
		for (String k : keys) {
			String v = p.get(k);
			if (v != null && !v.trim().isEmpty()) {
				return v.trim();
			}
		}
		return "";
	}

	static String need(Map<String, String> p, String key, String message) {
		String v = p.get(key);
		if (v == null || v.trim().isEmpty()) {
			throw new Fail("1003", message);
		}
		return v.trim();
	}

	/** customerid + token 识别的顾客; 不符时 "invalid customer token." */
	Customer me(Map<String, String> p) {
		String id = tokens.get(p.getOrDefault("token", ""));
		String cid = first(p, "customerid", "customerId");
		if (id == null || !cid.isEmpty() && !cid.equals(id)) {
			throw new Fail("1001", INVALID_TOKEN);
		}
		return customers.get(id);
	}

	/** 只凭 token 识别 (闪电送) */
	Customer byToken(String token) {
		String id = tokens.get(token == null ? "" : token);
		return id == null ? null : customers.get(id);
	}

	// ---------------------------------------------------------------- 目录

	private List<Map<String, Object>> productMaps(List<Product> l) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Product x : l) {
			r.add(cat.productMap(x, now()));
		}
		return r;
	}

	private Map<String, Object> productList(List<Product> l) {
		return map("product_total", l.size(), "product_list", map("product_info", productMaps(l)));
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> homeSections() {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Object o : (List<Object>) cat.data.get("home")) {
			Map<String, Object> h = (Map<String, Object>) o;
			String cid = Catalogue.str(h.get("categoryid"));
			List<Product> ps = new ArrayList<>();
			for (Product x : cat.inCategory(cid)) {
				if ("special".equals(h.get("only")) && !x.specialActive(now())) {
					continue;
				}
				ps.add(x);
			}
			int max = (int) Catalogue.num(h.get("max"));
			if (ps.size() > max) {
				ps = ps.subList(0, max);
			}
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("categoryid", cid);
			m.put("category_name", h.get("category_name"));
			m.put("category_key", h.get("category_key"));
			m.put("ui_type", h.get("ui_type"));
			m.put("appimage", Catalogue.MEDIA + "home/" + cid + ".png");
			m.put("product_list", map("product_info", productMaps(ps)));
			l.add(m);
		}
		return l;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> banners() {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Object o : (List<Object>) cat.data.get("banners")) {
			Map<String, Object> b = (Map<String, Object>) o;
			String pid = Catalogue.str(b.get("productid"));
			Product x = cat.products.get(pid);
			l.add(map("banner_url", Catalogue.MEDIA + "banner/" + b.get("image") + ".png",
					"app_url", Catalogue.str(b.get("app_url")), "share_title", Catalogue.str(b.get("title")),
					"productid", pid, "categories", x != null ? x.primaryCat() : Catalogue.str(b.get("categories"))));
		}
		return l;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> h5Items() {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Object o : (List<Object>) cat.data.get("h5")) {
			Map<String, Object> b = (Map<String, Object>) o;
			l.add(map("id", Catalogue.str(b.get("id")), "thumb", Catalogue.MEDIA + "h5/" + b.get("image") + ".png",
					"appurl", Catalogue.str(b.get("url")) + "?name=app", "h5url", Catalogue.str(b.get("url")),
					"sharetitle", Catalogue.str(b.get("title")), "sharedes", Catalogue.str(b.get("des")),
					"issendcoupon", b.get("coupon") != null));
		}
		return l;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> bindCouponBySharing(Map<String, String> p) {
		Customer c = me(p);
		String id = first(p, "id", "share_id");
		for (Object o : (List<Object>) cat.data.get("h5")) {
			Map<String, Object> b = (Map<String, Object>) o;
			if (Catalogue.str(b.get("id")).equals(id) && b.get("coupon") != null) {
				Coupon k = claim(c, Catalogue.str(b.get("coupon")), true);
				return ok(map("coupon_name", k.name, "coupon", couponMap(k)));
			}
		}
		throw new Fail("1004", "该活动没有分享优惠券");
	}

	private Map<String, Object> bigPictureProducts(Map<String, String> p) {
		String id = first(p, "id", "categoryid");
		Cat c = cat.cats.get(id);
		Map<String, Object> m = productList(cat.inCategory(id));
		m.put("category_name", c != null ? c.text : "");
		return ok(m);
	}

	private Product findProduct(Map<String, String> p) {
		Product x = cat.products.get(first(p, "productid", "product_id"));
		if (x == null) {
			x = cat.bySku.get(first(p, "sku"));
		}
		if (x == null) {
			throw new Fail("1004", "商品不存在");
		}
		return x;
	}

	private Map<String, Object> productInfo(Map<String, String> p) {
		Product x = findProduct(p);
		Product shown = x.parent != null ? x.parent : x;
		Map<String, Object> m = cat.productMap(shown, now());
		List<String> pics = new ArrayList<>();
		pics.add(Catalogue.image(shown));
		for (int i = 1; i <= 2; i++) {
			pics.add(Catalogue.MEDIA + "catalog/" + shown.sku + "-" + i + ".png");
		}
		m.put("images", pics);
		m.put("origin", cat.origin(shown.flag));
		m.put("description", shown.desc);
		List<Map<String, Object>> rs = reviews.getOrDefault(shown.id, Collections.emptyList());
		m.put("review_total", rs.size());
		String wishid = "";
		Customer c = byToken(p.get("token"));
		if (c != null) {
			for (String[] w : c.wishes) {
				if (w[1].equals(shown.id)) {
					wishid = w[0];
				}
			}
		}
		m.put("is_wish", wishid.isEmpty() ? "0" : "1");
		m.put("wishid", wishid);
		return ok(m);
	}

	private Map<String, Object> productReviews(Map<String, String> p) {
		Product x = findProduct(p);
		Product shown = x.parent != null ? x.parent : x;
		List<Map<String, Object>> rs = reviews.getOrDefault(shown.id, Collections.emptyList());
		return ok(map("review_total", rs.size(), "review_list", rs));
	}

	private Map<String, Object> search(Map<String, String> p) {
		String key = first(p, "product_name", "keyword", "q");
		List<Product> l = cat.search(key);
		if (!l.isEmpty()) {
			searchCounts.merge(key.trim(), 1, Integer::sum);
		}
		return ok(productList(l));
	}

	@SuppressWarnings("unchecked")
	private List<String> hotWords() {
		List<String> l = new ArrayList<>();
		List<Map.Entry<String, Integer>> e = new ArrayList<>(searchCounts.entrySet());
		e.sort((a, b) -> b.getValue() - a.getValue());
		for (Map.Entry<String, Integer> x : e) {
			l.add(x.getKey());
		}
		for (Object o : (List<Object>) cat.data.get("hot_words")) {
			if (!l.contains(o.toString())) {
				l.add(o.toString());
			}
		}
		return l.size() > 10 ? l.subList(0, 10) : l;
	}



	/** 配送时间: 从明天起 (预售商品从其最早发货日起) 若干天, 每天白天和晚上两个时段 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> deliveryDate(Map<String, String> p) {
		long from = Catalogue.startOfDay(now()) + Catalogue.DAY;
		List<Product> ps = new ArrayList<>();
		Customer c = byToken(p.get("token"));
		if (c != null && c.quote != null) {
			for (Item i : c.quote.items) {
				ps.add(i.p);
			}
		}
		for (String sku : p.getOrDefault("sku", "").split(",")) {
			Product x = cat.bySku.get(sku.trim());
			if (x != null) {
				ps.add(x);
			}
		}
		for (Product x : ps) {
			from = Math.max(from, x.presaleFrom);
		}
		List<String> l = new ArrayList<>();
		for (int d = 0; d < n("slot_days"); d++) {
			for (Object slot : (List<Object>) cat.settings.get("slots")) {
				l.add(Catalogue.date(from + d * Catalogue.DAY) + " " + slot);
			}
		}
		return ok(map("delivery_time", l));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> appUrl() {
		Map<String, Object> m = ok(map("url", "https://www.shop.example/app/download"));
		String code = Catalogue.str(((List<Object>) cat.settings.get("register_coupons")).get(0));
		m.put("coupon", Catalogue.str(template(code).get("name")));
		return m;
	}

	/** 扫码: 商品 sku 或可领取的优惠券码 */
	private Map<String, Object> routerByScan(Map<String, String> p) {
		String code = first(p, "scan");
		String type = "other";
		Map<String, Object> data = new LinkedHashMap<>();
		Product x = cat.bySku.get(code);
		Map<String, Object> t = template(code);
		if (x != null && !x.giftOnly) {
			type = "sku";
			data.put("product_id", (x.parent != null ? x.parent : x).id);
		} else if (t != null && Boolean.TRUE.equals(t.get("public"))) {
			type = "couponcode";
			data.put("coupon_name", t.get("name"));
		}
		data.put("type", type);
		Map<String, Object> m = ok(data);
		m.put("type", type);
		return m;
	}

	private Map<String, Object> uploadPhoto(Map<String, String> p) {
		me(p);
		byte[] png;
		try {
			png = Base64.getMimeDecoder().decode(need(p, "imagebase", "没有图片"));
		} catch (IllegalArgumentException e) {
			throw new Fail("1003", "图片数据无效");
		}
		String id = String.valueOf(nextUpload++);
		uploads.put(id, png);
		String url = Catalogue.MEDIA + "upload/" + id + ".png";
		Map<String, Object> m = ok(map("imageid", id, "imageurl", url));
		m.put("imageid", id);
		m.put("imageurl", url);
		return m;
	}

	// ---------------------------------------------------------------- 注册, 登录, 密码

	static boolean isMobile(String m) {
		return m != null && m.matches("1\\d{10}");
	}

	private String issueCode(String mobile, String purpose) {
		String code = String.format("%06d", random.nextInt(1000000));
		sms.put(mobile, new String[] { code, purpose, String.valueOf(now() + 10 * 60 * 1000) });
		// This stub sends no text message. The code is only printed to standard output and kept in
		// sms for ten minutes, where smsCode can read it.
		System.out.println("[stub shop server] SMS to " + mobile + ": " + code + " (" + purpose + ")");
		return code;
	}

	private boolean checkCode(String mobile, String purpose, String code) {
		String[] s = sms.get(mobile);
		return s != null && s[1].equals(purpose) && s[0].equals(code) && Long.parseLong(s[2]) >= now();
	}

	/** 最近发给该手机号的验证码 (供测试读取"短信") */
	synchronized String smsCode(String mobile) {
		String[] s = sms.get(mobile);
		return s == null ? null : s[0];
	}

	private Map<String, Object> registerCode(Map<String, String> p) {
		String mobile = first(p, "mobile");
		if (!isMobile(mobile)) {
			throw new Fail("Phone number invalid !", "手机号码格式不正确");
		}
		if (byMobile.containsKey(mobile)) {
			throw new Fail("Phone number invalid !", "手机号已被注册");
		}
		issueCode(mobile, "register");
		return ok(map("mobile", mobile));
	}

	private Map<String, Object> register(Map<String, String> p) {
		String mobile = first(p, "mobile");
		if (!isMobile(mobile) || byMobile.containsKey(mobile)) {
			throw new Fail("Phone number invalid !", "手机号已被注册或格式不正确");
		}
		if (!checkCode(mobile, "register", first(p, "verifycode"))) {
			throw new Fail("verifycode invalid !", "验证码错误或已过期");
		}
		String password = p.getOrDefault("password", "");
		if (password.length() < 6) {
			throw new Fail("password invalid !", "密码至少6位");
		}
		sms.remove(mobile);
		Customer c = newCustomer(mobile, password);
		return ok(loginData(c, newToken(c)));
	}

	@SuppressWarnings("unchecked")
	Customer newCustomer(String mobile, String password) {
		Customer c = new Customer();
		c.id = String.valueOf(nextCustomer++);
		c.mobile = mobile;
		c.password = password;
		customers.put(c.id, c);
		byMobile.put(mobile, c);
		for (Object code : (List<Object>) cat.settings.get("register_coupons")) {
			claim(c, code.toString(), false);
		}
		return c;
	}

	private String newToken(Customer c) {
		String t = UUID.randomUUID().toString().replace("-", "");
		tokens.put(t, c.id);
		return t;
	}

	private Map<String, Object> loginData(Customer c, String token) {
		Map<String, Object> u = userInfo(c);
		return map("token", token, "customerid", c.id, "userinfo", u);
	}

	private Map<String, Object> login(Map<String, String> p) {
		Customer c = byMobile.get(first(p, "mobile", "username", "email"));
		if (c == null || !c.password.equals(p.getOrDefault("password", ""))) {
			throw new Fail("1051", "手机号或密码错误");
		}
		return ok(loginData(c, newToken(c)));
	}

	private Map<String, Object> logout(Map<String, String> p) {
		me(p);
		tokens.remove(p.get("token"));
		return ok(map());
	}

	private void dropTokens(Customer c) {
		tokens.values().removeIf(id -> id.equals(c.id));
	}

	private Map<String, Object> resetCode(Map<String, String> p) {
		String mobile = first(p, "mobile");
		if (!byMobile.containsKey(mobile)) {
			throw new Fail("1004", "该手机号还没有注册");
		}
		issueCode(mobile, "reset");
		return ok(map("result", "1", "mobile", mobile));
	}

	private Map<String, Object> resetVerify(Map<String, String> p) {
		String mobile = first(p, "mobile");
		if (!checkCode(mobile, "reset", first(p, "verifycode", "code"))) {
			throw new Fail("verifycode invalid !", "验证码错误或已过期");
		}
		resetAllowed.add(mobile);
		return ok(map("result", "1"));
	}

	private Map<String, Object> resetPassword(Map<String, String> p) {
		String mobile = first(p, "mobile");
		Customer c = byMobile.get(mobile);
		if (c == null || !resetAllowed.contains(mobile) || !checkCode(mobile, "reset", first(p, "verifycode", "code"))) {
			throw new Fail("1004", "请先获取验证码");
		}
		String password = p.getOrDefault("password", "");
		if (password.length() < 6) {
			throw new Fail("password invalid !", "密码至少6位");
		}
		c.password = password;
		resetAllowed.remove(mobile);
		sms.remove(mobile);
		dropTokens(c);
		return ok(map());
	}

	private Map<String, Object> modifyPassword(Map<String, String> p) {
		Customer c = me(p);
		if (!c.password.equals(p.getOrDefault("oldpassword", ""))) {
			throw new Fail("1052", "原密码错误");
		}
		String np = p.getOrDefault("newpassword", "");
		if (np.length() < 6) {
			throw new Fail("password invalid !", "密码至少6位");
		}
		c.password = np;
		return ok(map());
	}



	// ---------------------------------------------------------------- 个人信息, 余额, 积分

	Map<String, Object> userInfo(Customer c) {
		int coupons = 0;
		for (Coupon k : c.coupons) {
			if (!k.used && k.end >= now()) {
				coupons++;
			}
		}
		int review = 0;
		for (Order o : orders.values()) {
			if (o.c == c && "complete".equals(status(o)) && !o.reviewed) {
				review++;
			}
		}
		return map("user_id", c.id, "customerid", c.id, "mobile", c.mobile, "nikename", c.nikename, "sex", c.sex,
				"birthday", c.birthday, "head_url", c.headUrl, "is_vip", c.vip ? "1" : "0",
				"balance", Catalogue.fmt(c.balance), "current_point", c.points, "need_review", String.valueOf(review),
				"coupon_count", coupons);
	}

	private Map<String, Object> updateInfo(Map<String, String> p) {
		Customer c = me(p);
		if (p.containsKey("sex")) {
			String sex = p.get("sex");
			if (!sex.equals("男") && !sex.equals("女")) {
				throw new Fail("1003", "性别只能是男或女");
			}
			c.sex = sex;
		}
		if (p.containsKey("birthday")) {
			String b = p.get("birthday");
			if (!b.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
				throw new Fail("1003", "生日格式应为 yyyy-MM-dd");
			}
			c.birthday = b;
		}
		if (p.containsKey("nikename")) {
			c.nikename = p.get("nikename");
		}
		if (p.containsKey("headimageid")) {
			String id = p.get("headimageid");
			if (!uploads.containsKey(id)) {
				throw new Fail("1004", "头像图片不存在");
			}
			c.headUrl = Catalogue.MEDIA + "upload/" + id + ".png";
		}
		return ok(userInfo(c));
	}

	void balanceChange(Customer c, BigDecimal amount, String type) {
		c.balance = c.balance.add(amount);
		c.balanceHistory.add(map("amount", Catalogue.fmt(amount), "balance_datetime", Catalogue.dateTime(now()),
				"balance_type", type, "balance", Catalogue.fmt(c.balance)));
	}

	void pointsChange(Customer c, int points, String type) {
		c.points += points;
		if (points > 0) {
			c.accumulatedPoints += points;
		} else {
			c.spentPoints -= points;
		}
		c.pointsHistory.add(map("points", (points > 0 ? "+" : "") + points, "points_datetime",
				Catalogue.dateTime(now()), "points_type", type, "current_points", c.points));
	}

	private Map<String, Object> balanceHistory(Map<String, String> p) {
		Customer c = me(p);
		return ok(map("balance_list_total", c.balanceHistory.size(), "balance_list", c.balanceHistory));
	}

	/**
	 * 充值: 礼品卡 (卡号, 每张一次), 或 app 报告付款成功的在线充值 (mobile_alipay/mobile_weipay, 单号为
	 * getMobileOrderId 开出的充值单, 每单一次; 金额按充值套餐赠送)
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> addBalance(Map<String, String> p) {
		Customer c = me(p);
		String type = first(p, "balance_type");
		String serial = first(p, "serial_number");
		if ("giftcard".equals(type)) {
			for (Object o : (List<Object>) cat.data.get("gift_cards")) {
				Map<String, Object> g = (Map<String, Object>) o;
				if (g.get("serial").equals(serial)) {
					if (!usedGiftCards.add(serial)) {
						throw new Fail("1062", "该礼品卡已使用");
					}
					BigDecimal amount = Catalogue.money(g.get("amount"));
					balanceChange(c, amount, "礼品卡充值");
					Map<String, Object> m = ok(map("balance", Catalogue.fmt(c.balance)));
					m.put("message", "充值成功，余额增加" + Catalogue.fmt(amount) + "元");
					return m;
				}
			}
			throw new Fail("1061", "礼品卡号无效");
		}
		String[] r = recharges.get(serial);
		if (r == null || !r[0].equals(c.id)) {
			throw new Fail("1063", "充值单号无效或已入账");
		}
		BigDecimal amount = Catalogue.money(r[1]);
		String given = first(p, "amount");
		if (!given.isEmpty() && (!given.matches("\\d+(\\.\\d+)?") || Catalogue.money(given).compareTo(amount) != 0)) {
			throw new Fail("1064", "充值金额与充值单不符");
		}
		recharges.remove(serial);
		BigDecimal credit = amount;
		for (Object o : (List<Object>) cat.data.get("recharge_packages")) {
			Map<String, Object> pk = (Map<String, Object>) o;
			if (Catalogue.money(pk.get("rechargeMoney")).compareTo(amount) == 0) {
				credit = Catalogue.money(pk.get("totalRechargeMoney"));
				if (Catalogue.num(pk.get("isSendVip")) == 1) {
					c.vip = true;
				}
			}
		}
		balanceChange(c, credit, "mobile_weipay".equals(type) ? "微信充值" : "mobile_alipay".equals(type) ? "支付宝充值" : "在线充值");
		Map<String, Object> m = ok(map("balance", Catalogue.fmt(c.balance)));
		m.put("message", "充值成功，余额增加" + Catalogue.fmt(credit) + "元");
		return m;
	}

	private Map<String, Object> pointsMap(Customer c) {
		return map("current_points", c.points, "pending_points", c.pendingPoints, "spent_points", c.spentPoints,
				"accumulated_points", c.accumulatedPoints);
	}

	private Map<String, Object> pointsHistory(Map<String, String> p) {
		Customer c = me(p);
		return ok(map("points_list_total", c.pointsHistory.size(), "points_list", c.pointsHistory));
	}

	/** 摇一摇: 每人每天一次 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> shake(Map<String, String> p) {
		Customer c = me(p);
		String today = Catalogue.date(now());
		if (today.equals(c.shakeDay)) {
			throw new Fail("1002", "今天已经摇过了，明天再来吧");
		}
		List<Object> range = (List<Object>) cat.settings.get("shake_points");
		int lo = (int) Catalogue.num(range.get(0)), hi = (int) Catalogue.num(range.get(1));
		int add = lo + random.nextInt(hi - lo + 1);
		c.shakeDay = today;
		pointsChange(c, add, "摇一摇");
		return ok(map("add_points", add, "points", pointsMap(c)));
	}

	// ---------------------------------------------------------------- 优惠券

	@SuppressWarnings("unchecked")
	Map<String, Object> template(String code) {
		for (Object o : (List<Object>) cat.data.get("coupons")) {
			Map<String, Object> t = (Map<String, Object>) o;
			if (t.get("code").equals(code)) {
				return t;
			}
		}
		return null;
	}

	/** 领取优惠券模板 code 的一张券; once 时每人只能领一次 */
	Coupon claim(Customer c, String code, boolean once) {
		Map<String, Object> t = template(code);
		if (t == null) {
			throw new Fail("1071", "优惠券不存在");
		}
		if (once) {
			for (Coupon k : c.coupons) {
				if (k.template.equals(code)) {
					throw new Fail("1072", "您已领取过该优惠券");
				}
			}
		}
		Coupon k = new Coupon();
		k.template = code;
		k.code = code + "-" + (nextCoupon++);
		k.name = Catalogue.str(t.get("name"));
		k.remark = Catalogue.str(t.get("remark"));
		k.amount = Catalogue.money(t.get("amount"));
		k.min = Catalogue.money(t.get("min"));
		k.start = Catalogue.startOfDay(now());
		k.end = Catalogue.endOfDay(now() + Catalogue.num(t.get("days")) * Catalogue.DAY);
		c.coupons.add(k);
		return k;
	}

	Map<String, Object> couponMap(Coupon k) {
		return map("code_cache", k.code, "name", k.name, "remark", k.remark, "amount", Catalogue.fmt(k.amount),
				"min_amount", Catalogue.fmt(k.min), "start_date", Catalogue.date(k.start), "end_date",
				Catalogue.date(k.end), "used", k.used, "expired", k.end < now());
	}

	private List<Map<String, Object>> couponList(Customer c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Coupon k : c.coupons) {
			l.add(couponMap(k));
		}
		return l;
	}

	private Map<String, Object> addCustomerCoupon(Map<String, String> p) {
		Customer c = me(p);
		Map<String, Object> t = template(first(p, "couponcode"));
		if (t == null || !Boolean.TRUE.equals(t.get("public"))) {
			throw new Fail("1071", "优惠券不存在");
		}
		Coupon k = claim(c, first(p, "couponcode"), true);
		Map<String, Object> m = ok(couponMap(k));
		m.put("coupon_name", k.name);
		return m;
	}

	// ---------------------------------------------------------------- 地址

	@SuppressWarnings("unchecked")
	private Map<String, Object> addressMap(Address a) {
		return map("customer_address_id", a.id, "username", a.username, "telephone", a.telephone, "region",
				s("region"), "city", s("region"), "district", a.district, "district_id", a.districtId,
				"township", a.township, "township_id", a.townshipId, "street", a.street, "is_default_billing",
				a.def ? "1" : "0", "is_default_shipping", a.def ? "1" : "0");
	}

	private Map<String, Object> addressList(Map<String, String> p) {
		Customer c = me(p);
		boolean onlyDefault = "true".equals(p.get("default"));
		List<Map<String, Object>> l = new ArrayList<>();
		for (Address a : c.addresses) {
			if (!onlyDefault || a.def) {
				l.add(addressMap(a));
			}
		}
		return ok(map("address_total", l.size(), "address_list", l));
	}

	Address address(Customer c, String id) {
		for (Address a : c.addresses) {
			if (a.id.equals(id)) {
				return a;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> saveAddress(Map<String, String> p, boolean update) {
		Customer c = me(p);
		Address a;
		if (update) {
			a = address(c, first(p, "customer_address_id", "addressid"));
			if (a == null) {
				throw new Fail("1004", "地址不存在");
			}
		} else {
			a = new Address();
		}
		String username = need(p, "username", "请填写收货人");
		String tel = need(p, "telephone", "请填写手机号");
		if (!isMobile(tel)) {
			throw new Fail("1003", "手机号码格式不正确");
		}
		String street = need(p, "street", "请填写详细地址");
		Map<String, Object> district = null, town = null;
		for (Object o : (List<Object>) cat.data.get("districts")) {
			Map<String, Object> d = (Map<String, Object>) o;
			if (d.get("district_id").equals(p.get("district_id"))) {
				district = d;
				for (Object t : (List<Object>) d.get("township")) {
					if (((Map<String, Object>) t).get("township_id").equals(p.get("township_id"))) {
						town = (Map<String, Object>) t;
					}
				}
			}
		}
		if (district == null || town == null) {
			throw new Fail("1003", "请选择所在区域");
		}
		a.username = username;
		a.telephone = tel;
		a.street = street;
		a.districtId = Catalogue.str(district.get("district_id"));
		a.district = Catalogue.str(district.get("district_name"));
		a.townshipId = Catalogue.str(town.get("township_id"));
		a.township = Catalogue.str(town.get("township_name"));
		if (!update) {
			a.id = String.valueOf(nextAddress++);
			c.addresses.add(a);
		}
		if (c.addresses.size() == 1 || "1".equals(p.get("is_default")) || "true".equals(p.get("is_default"))) {
			for (Address x : c.addresses) {
				x.def = x == a;
			}
		}
		return ok(addressMap(a));
	}

	private Map<String, Object> deleteAddress(Map<String, String> p) {
		Customer c = me(p);
		Address a = address(c, first(p, "addressid", "customer_address_id"));
		if (a == null) {
			throw new Fail("1004", "地址不存在");
		}
		c.addresses.remove(a);
		if (a.def && !c.addresses.isEmpty()) {
			c.addresses.get(0).def = true;
		}
		if (c.quote != null && a.id.equals(c.quote.addressId)) {
			c.quote.addressId = "";
		}
		return ok(map());
	}

	private Map<String, Object> setDefaultAddress(Map<String, String> p) {
		Customer c = me(p);
		Address a = address(c, first(p, "addressid", "customer_address_id"));
		if (a == null) {
			throw new Fail("1004", "地址不存在");
		}
		for (Address x : c.addresses) {
			x.def = x == a;
		}
		return ok(addressMap(a));
	}

	// ---------------------------------------------------------------- 收藏

	private Map<String, Object> wishList(Customer c) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (String[] w : c.wishes) {
			Map<String, Object> m = cat.productMap(cat.products.get(w[1]), now());
			m.put("wishid", w[0]);
			l.add(m);
		}
		Collections.reverse(l);
		return ok(map("product_total", l.size(), "product_list", map("product_info", l)));
	}

	private Map<String, Object> addWish(Map<String, String> p) {
		Customer c = me(p);
		Product x = findProduct(p);
		Product shown = x.parent != null ? x.parent : x;
		for (String[] w : c.wishes) {
			if (w[1].equals(shown.id)) {
				return ok(map("wishid", w[0], "is_wish", "1"));
			}
		}
		String id = String.valueOf(nextWish++);
		c.wishes.add(new String[] { id, shown.id });
		return ok(map("wishid", id, "is_wish", "1"));
	}

	private Map<String, Object> checkWish(Map<String, String> p) {
		Customer c = me(p);
		Product x = findProduct(p);
		Product shown = x.parent != null ? x.parent : x;
		for (String[] w : c.wishes) {
			if (w[1].equals(shown.id)) {
				return ok(map("is_wish", "1", "wishid", w[0]));
			}
		}
		return ok(map("is_wish", "0", "wishid", ""));
	}

	private Map<String, Object> deleteWish(Map<String, String> p) {
		Customer c = me(p);
		String id = first(p, "wishid");
		if (!c.wishes.removeIf(w -> w[0].equals(id))) {
			throw new Fail("1004", "收藏不存在");
		}
		return ok(map());
	}

	// ---------------------------------------------------------------- 购物车 (quote)

	Quote quote(Customer c) {
		if (c.quote == null) {
			c.quote = new Quote();
			c.quote.id = String.valueOf(nextQuote++);
		}
		return c.quote;
	}

	/** 计算金额, 同时去掉已不满足条件的赠品, 优惠券和超出的抵扣 */
	Totals settle(Customer c, Quote q) {
		long now = now();
		Totals t = new Totals();
		for (Item i : q.items) {
			if (i.rule == null) {
				t.subtotal = t.subtotal.add(i.p.price(now).multiply(BigDecimal.valueOf(i.qty)));
			}
		}
		for (Map<String, Object> r : rules()) {
			if (!ruleMet(r, q, t.subtotal)) {
				q.items.removeIf(i -> r.get("id").equals(i.rule));
			}
		}
		for (Item i : q.items) {
			t.count += i.qty;
		}
		boolean free = t.subtotal.compareTo(BigDecimal.valueOf(n("free_shipping_from"))) >= 0 || q.items.isEmpty();
		t.shipping = free ? ZERO : BigDecimal.valueOf(n("shipping_fee")).setScale(2);
		Coupon k = coupon(c, q.coupon);
		if (k != null && !k.used && k.end >= now && t.subtotal.compareTo(k.min) >= 0 && t.subtotal.signum() > 0) {
			t.coupon = k.amount.min(t.subtotal);
			t.couponName = k.name;
		} else {
			q.coupon = null;
		}
		BigDecimal left = t.subtotal.add(t.shipping).subtract(t.coupon);
		int perYuan = n("points_per_yuan");
		int maxPoints = left.setScale(0, RoundingMode.DOWN).intValue() * perYuan;
		q.points = Math.max(0, Math.min(q.points, Math.min(c.points, maxPoints)));
		t.points = q.points;
		t.pointsDiscount = BigDecimal.valueOf(q.points).divide(BigDecimal.valueOf(perYuan), 2, RoundingMode.DOWN);
		left = left.subtract(t.pointsDiscount);
		t.balance = q.balance.min(c.balance).min(left).max(ZERO);
		q.balance = t.balance;
		t.grand = left.subtract(t.balance);
		return t;
	}

	Coupon coupon(Customer c, String code) {
		if (code == null) {
			return null;
		}
		for (Coupon k : c.coupons) {
			if (k.code.equals(code)) {
				return k;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> rules() {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Object o : (List<Object>) cat.data.get("gift_rules")) {
			l.add((Map<String, Object>) o);
		}
		return l;
	}

	private boolean ruleMet(Map<String, Object> r, Quote q, BigDecimal subtotal) {
		if ("subtotal".equals(r.get("type"))) {
			return subtotal.compareTo(Catalogue.money(r.get("threshold"))) >= 0;
		}
		String pid = Catalogue.str(r.get("product"));
		for (Item i : q.items) {
			if (i.rule == null && (i.p.id.equals(pid) || i.p.parent != null && i.p.parent.id.equals(pid))) {
				return true;
			}
		}
		return false;
	}

	Map<String, Object> itemMap(Item i) {
		Product x = i.p;
		BigDecimal unit = i.rule != null ? ZERO : i.price != null ? i.price : x.price(now());
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("item_id", i.id);
		m.put("product_id", x.id);
		m.put("sku", x.sku);
		m.put("name", x.name);
		m.put("image", Catalogue.image(x));
		m.put("standard2", x.spec);
		m.put("type", "simple");
		m.put("price", Catalogue.fmt(unit));
		m.put("special_price", Catalogue.fmt(unit));
		m.put("original_price", Catalogue.fmt(x.price));
		m.put("qty", i.qty);
		m.put("qty_ordered", i.qty);
		m.put("row_total", Catalogue.fmt(unit.multiply(BigDecimal.valueOf(i.qty))));
		m.put("limit", x.limit());
		m.put("is_in_stock", x.stock > 0 ? "1" : "0");
		m.put("status", x.status);
		m.put("can_sale", "1".equals(x.status) && x.stock > 0 ? "1" : "0");
		m.put("delay_delivery_day", x.presaleFrom > now() ? Catalogue.date(x.presaleFrom) : "");
		m.put("categories", x.primaryCat());
		m.put("freegift", i.rule != null ? "1" : "0");
		m.put("apllied_rule", i.rule != null ? i.rule : "");
		if (i.reviewId != null) {
			m.put("review_id", i.reviewId);
		}
		return m;
	}

	Map<String, Object> totalsMap(Totals t) {
		return map("base_subtotal", Catalogue.fmt(t.subtotal), "shipping_price", Catalogue.plain(t.shipping),
				"coupon", t.couponName, "base_subtotal_with_coupon_discount", Catalogue.fmt(t.coupon),
				"points_used", t.points, "base_subtotal_with_points_discount", Catalogue.fmt(t.pointsDiscount),
				"base_customer_balance_amount_used", Catalogue.fmt(t.balance), "base_grand_total",
				Catalogue.fmt(t.grand), "product_total", t.count);
	}

	/** 购物车和结算页读取的整份数据 */
	Map<String, Object> quoteMap(Customer c) {
		Quote q = quote(c);
		Totals t = settle(c, q);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("quoteid", q.id);
		List<Map<String, Object>> items = new ArrayList<>();
		for (Item i : q.items) {
			items.add(itemMap(i));
		}
		m.put("product_info", items);
		m.putAll(totalsMap(t));
		m.put("coupon_code", q.coupon != null ? q.coupon : "");
		m.put("addressid", q.addressId);
		m.put("customer_balance", Catalogue.fmt(c.balance));
		m.put("customer_points", c.points);
		m.put("freegift_info", freegifts(q, t));
		return m;
	}

	private Map<String, Object> freegifts(Quote q, Totals t) {
		List<Map<String, Object>> met = new ArrayList<>(), other = new ArrayList<>(), notice = new ArrayList<>();
		for (Map<String, Object> r : rules()) {
			String id = Catalogue.str(r.get("id"));
			if (!ruleMet(r, q, t.subtotal)) {
				if ("subtotal".equals(r.get("type"))) {
					notice.add(map("rule_id", id, "name", r.get("name"), "price",
							Catalogue.plain(Catalogue.money(r.get("threshold")).subtract(t.subtotal))));
				}
				continue;
			}
			List<Map<String, Object>> gifts = new ArrayList<>();
			for (Object g : (List<?>) r.get("gifts")) {
				Product x = cat.products.get(g.toString());
				if (x == null || x.stock <= 0) {
					continue;
				}
				boolean chosen = false;
				for (Item i : q.items) {
					chosen |= id.equals(i.rule) && i.p == x;
				}
				gifts.add(map("product_id", x.id, "product_name", x.name, "product_standard2", x.spec,
						"product_price", Catalogue.fmt(x.price), "image", Catalogue.image(x), "apllied_rule", id,
						"selected", chosen ? "1" : "0"));
			}
			Map<String, Object> m = map("rule_id", id, "rule_name", r.get("name"), "total_gift_number",
					gifts.size(), "gift_number", Catalogue.num(r.get("gift_number")), "productInfo", gifts);
			("subtotal".equals(r.get("type")) ? met : other).add(m);
		}
		return map("freegift_subtotal", met, "freegift_other", other, "freeGiftNotice", notice);
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> entries(Map<String, String> p) {
		Object o;
		try {
			o = Json.parse(need(p, "productsdata", "缺少商品"));
		} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
			throw new Fail("1003", "productsdata 格式不正确");
		}
		List<Map<String, Object>> l = new ArrayList<>();
		if (o instanceof Map) {
			l.add((Map<String, Object>) o);
		} else {
			for (Object x : (List<Object>) o) {
				l.add((Map<String, Object>) x);
			}
		}
		return l;
	}

	private static int qty(Object o) {
		try {
			return (int) Catalogue.num(o);
		} catch (RuntimeException e) {
			throw new Fail("1003", "数量无效");
		}
	}

	private Map<String, Object> cartAdd(Map<String, String> p) {
		Customer c = me(p);
		Quote q = quote(c);
		List<Map<String, Object>> entries = entries(p);
		if ("1".equals(p.get("is_free_gift"))) {
			return addGifts(c, q, entries);
		}
		int added = 0;
		String why = "库存不足";
		for (Map<String, Object> e : entries) {
			Product x = cat.products.get(Catalogue.str(e.get("product_id")));
			if (x == null || x.giftOnly) {
				why = "商品不存在";
				continue;
			}
			if ("bundle".equals(x.type)) {
				x = x.options.get(0);
			}
			if (!"1".equals(x.status)) {
				why = x.name + "为禁用商品";
				continue;
			}
			int n = qty(e.get("qty"));
			Item item = null;
			for (Item i : q.items) {
				if (i.rule == null && i.p == x) {
					item = i;
				}
			}
			int have = item == null ? 0 : item.qty;
			int want = Math.min(have + n, x.limit());
			if (n <= 0 || want <= have) {
				why = x.limit() == 0 ? x.name + "暂无库存" : "此商品最多可购买" + x.limit() + "件";
				continue;
			}
			if (item == null) {
				item = new Item();
				item.id = String.valueOf(nextItem++);
				item.p = x;
				q.items.add(item);
			}
			item.qty = want;
			added++;
		}
		if (added == 0) {
			throw new Fail("1020", why);
		}
		return ok(quoteMap(c));
	}

	/** 选赠品: 每条规则的赠品换成本次所选, 至多 gift_number 件 */
	private Map<String, Object> addGifts(Customer c, Quote q, List<Map<String, Object>> entries) {
		Totals t = settle(c, q);
		Map<String, List<Product>> chosen = new LinkedHashMap<>();
		for (Map<String, Object> e : entries) {
			String rid = Catalogue.str(e.get("apllied_rule"));
			Map<String, Object> rule = null;
			for (Map<String, Object> r : rules()) {
				if (r.get("id").equals(rid)) {
					rule = r;
				}
			}
			if (rule == null || !ruleMet(rule, q, t.subtotal)) {
				throw new Fail("1030", "未满足赠品活动条件");
			}
			Product x = cat.products.get(Catalogue.str(e.get("product_id")));
			if (x == null || !((List<?>) rule.get("gifts")).contains(x.id) || x.stock <= 0) {
				throw new Fail("1031", "该赠品不可选");
			}
			List<Product> l = chosen.computeIfAbsent(rid, k -> new ArrayList<>());
			if (!l.contains(x)) {
				l.add(x);
			}
			if (l.size() > Catalogue.num(rule.get("gift_number"))) {
				throw new Fail("1032", "最多可选" + rule.get("gift_number") + "种赠品");
			}
		}
		for (Map.Entry<String, List<Product>> e : chosen.entrySet()) {
			q.items.removeIf(i -> e.getKey().equals(i.rule));
			for (Product x : e.getValue()) {
				Item i = new Item();
				i.id = String.valueOf(nextItem++);
				i.p = x;
				i.qty = 1;
				i.rule = e.getKey();
				q.items.add(i);
			}
		}
		return ok(quoteMap(c));
	}

	private Item item(Quote q, String id) {
		for (Item i : q.items) {
			if (i.id.equals(id)) {
				return i;
			}
		}
		throw new Fail("1004", "购物车中没有该商品");
	}

	private Map<String, Object> cartUpdate(Map<String, String> p) {
		Customer c = me(p);
		Quote q = quote(c);
		for (Map<String, Object> e : entries(p)) {
			Item i = item(q, Catalogue.str(e.get("item_id")));
			int n = qty(e.get("qty"));
			if (i.rule != null) {
				throw new Fail("1033", "赠品数量不能修改");
			}
			if (n < 1) {
				throw new Fail("1021", "该商品至少购买一件");
			}
			if (n > i.p.limit()) {
				throw new Fail("1020", "此商品最多可购买" + i.p.limit() + "件");
			}
			i.qty = n;
		}
		return ok(quoteMap(c));
	}

	private Map<String, Object> cartDelete(Map<String, String> p) {
		Customer c = me(p);
		Quote q = quote(c);
		Item i = item(q, first(p, "itemid", "item_id"));
		q.items.remove(i);
		return ok(quoteMap(c));
	}

	private Map<String, Object> setShipping(Map<String, String> p) {
		Customer c = me(p);
		Quote q = quote(c);
		Address a = address(c, first(p, "addressid"));
		if (a == null) {
			throw new Fail("1004", "请添加地址后继续操作");
		}
		if (q.items.isEmpty()) {
			throw new Fail("1040", "购物车是空的");
		}
		q.addressId = a.id;
		return ok(quoteMap(c));
	}

	private Map<String, Object> orderDiscount(Map<String, String> p) {
		Customer c = me(p);
		Quote q = quote(c);
		String balance = first(p, "balance");
		String points = first(p, "points");
		if (!balance.isEmpty()) {
			BigDecimal b;
			try {
				b = Catalogue.money(balance);
			} catch (NumberFormatException e) {
				throw new Fail("1003", "抵扣金额无效");
			}
			if (b.signum() <= 0) {
				throw new Fail("1003", "抵扣金额不能为0");
			}
			if (b.compareTo(c.balance) > 0) {
				throw new Fail("1041", "余额不足");
			}
			q.balance = b;
		}
		if (!points.isEmpty()) {
			int n;
			try {
				n = Integer.parseInt(points);
			} catch (NumberFormatException e) {
				throw new Fail("1003", "积分数无效");
			}
			if (n <= 0 || n % n("points_per_yuan") != 0) {
				throw new Fail("1003", "积分须为" + n("points_per_yuan") + "的整数倍");
			}
			if (n > c.points) {
				throw new Fail("1042", "积分不足");
			}
			q.points = n;
		}
		return ok(quoteMap(c));
	}

	private Map<String, Object> cancelDiscount(Map<String, String> p, String what) {
		Customer c = me(p);
		Quote q = quote(c);
		if ("balance".equals(what)) {
			q.balance = ZERO;
		} else if ("points".equals(what)) {
			q.points = 0;
		} else {
			q.coupon = null;
		}
		return ok(quoteMap(c));
	}

	private Map<String, Object> useCoupon(Map<String, String> p) {
		Customer c = me(p);
		Quote q = quote(c);
		String code = need(p, "couponcode", "请输入优惠券");
		Coupon k = coupon(c, code);
		if (k == null) {
			Map<String, Object> t = template(code);
			if (t == null || !Boolean.TRUE.equals(t.get("public"))) {
				throw new Fail("1071", "优惠券不存在");
			}
			k = claim(c, code, true);
		}
		if (k.used) {
			throw new Fail("1073", "优惠券已使用");
		}
		if (k.end < now()) {
			throw new Fail("1074", "优惠券已过期");
		}
		Totals t = settle(c, q);
		if (t.subtotal.signum() == 0 || t.subtotal.compareTo(k.min) < 0) {
			throw new Fail("1075", "订单金额未满" + Catalogue.plain(k.min) + "元，不能使用该优惠券");
		}
		q.coupon = k.code;
		return ok(quoteMap(c));
	}

	private Map<String, Object> reorder(Map<String, String> p) {
		Customer c = me(p);
		Order o = myOrder(p);
		Quote q = quote(c);
		int added = 0;
		for (Item oi : o.items) {
			if (oi.rule != null || !"1".equals(oi.p.status)) {
				continue;
			}
			Item item = null;
			for (Item i : q.items) {
				if (i.rule == null && i.p == oi.p) {
					item = i;
				}
			}
			int have = item == null ? 0 : item.qty;
			int want = Math.min(have + oi.qty, oi.p.limit());
			if (want <= have) {
				continue;
			}
			if (item == null) {
				item = new Item();
				item.id = String.valueOf(nextItem++);
				item.p = oi.p;
				q.items.add(item);
			}
			item.qty = want;
			added++;
		}
		if (added == 0) {
			throw new Fail("1020", "订单中的商品暂无库存");
		}
		return ok(quoteMap(c));
	}

	// ---------------------------------------------------------------- 订单

	/** 状态: pending 待付款, processing 已付款或货到付款待收货, complete 已签收, canceled 已取消 */
	String status(Order o) {
		if (o.canceledAt != 0) {
			return "canceled";
		}
		if (o.paidAt == 0 && !o.cod) {
			return "pending";
		}
		if (now() >= o.deliveryEnd) {
			if (o.completedAt == 0) {
				o.completedAt = o.deliveryEnd;
				if (o.cod && o.paidAt == 0) {
					o.paidAt = o.deliveryEnd;
				}
				o.c.pendingPoints -= o.earn;
				pointsChange(o.c, o.earn, "订单" + o.no + "完成赠送");
			}
			return "complete";
		}
		return "processing";
	}

	static String statusLabel(String s) {
		switch (s) {
		case "pending": return "待付款";
		case "processing": return "待收货";
		case "complete": return "已完成";
		default: return "已取消";
		}
	}

	Order myOrder(Map<String, String> p) {
		Customer c = me(p);
		Order o = orders.get(first(p, "orderno", "orderid", "order_id"));
		if (o == null || o.c != c) {
			throw new Fail("1004", "订单不存在");
		}
		return o;
	}

	Map<String, Object> orderMap(Order o, boolean full) {
		String st = status(o);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("order_id", o.no);
		m.put("orderno", o.no);
		m.put("increment_id", o.no);
		m.put("order_status", st);
		m.put("status_label", statusLabel(st));
		m.put("continue_pay", "pending".equals(st) ? "1" : "0");
		m.put("can_cancel", "pending".equals(st) || "processing".equals(st) ? "1" : "0");
		m.put("can_review", "complete".equals(st) && !o.reviewed ? "1" : "0");
		m.put("is_reviewed", o.reviewed ? "1" : "0");
		m.put("created_at", Catalogue.dateTime(o.created));
		m.put("paid_at", o.paidAt != 0 ? Catalogue.dateTime(o.paidAt) : "");
		m.put("payment_method", o.payment);
		m.put("payment_label", paymentLabel(o.payment));
		m.putAll(totalsMap(o.t));
		m.put("grand_total", Catalogue.fmt(o.t.grand));
		m.put("product_count", o.t.count);
		m.put("total_qty_ordered", o.t.count);
		m.put("alipayNotify", ALIPAY_NOTIFY);
		m.put("weipayNotify", WEIPAY_NOTIFY);
		m.put("delivery_date", o.deliveryDate);
		m.put("delivery_time", o.deliveryTime);
		m.put("username", o.username);
		m.put("telephone", o.telephone);
		m.put("address", o.address);
		Object invoice = "";
		try {
			invoice = o.invoice.isEmpty() ? "" : Json.parse(o.invoice);
		} catch (RuntimeException e) {
			invoice = o.invoice;
		}
		m.put("invoice_info", invoice);
		m.put("comment", o.comment);
		m.put("points_earned", o.earn);
		List<String> images = new ArrayList<>();
		List<Map<String, Object>> items = new ArrayList<>();
		for (Item i : o.items) {
			images.add(Catalogue.image(i.p));
			items.add(itemMap(i));
		}
		m.put("images", images);
		m.put("product_list", map("product_info", items));
		return m;
	}

	static String paymentLabel(String method) {
		switch (method) {
		case "alipay": return "支付宝";
		case "weixin": return "微信支付";
		case "payeco": return "银行卡支付";
		case "cashondelivery": return "货到付款";
		case "balance": return "余额支付";
		default: return "在线支付";
		}
	}

	private Map<String, Object> orderList(Map<String, String> p) {
		Customer c = me(p);
		String want = first(p, "status", "order_status");
		List<Map<String, Object>> l = new ArrayList<>();
		for (Order o : orders.values()) {
			if (o.c == c && (want.isEmpty() || want.equals(status(o)))) {
				l.add(orderMap(o, false));
			}
		}
		Collections.reverse(l);
		return ok(map("order_total", l.size(), "order_info_list", map("order_info", l)));
	}

	/** 下单: 由顾客的 quote 生成订单; 余额, 积分, 优惠券在此扣除, 库存减少 */
	private Map<String, Object> orderCreate(Map<String, String> p) {
		Customer c = me(p);
		Quote q = quote(c);
		String qid = first(p, "quoteid");
		if (!qid.isEmpty() && !qid.equals(q.id)) {
			throw new Fail("1043", "购物车已变化，请刷新后重试");
		}
		Totals t = settle(c, q);
		if (q.items.isEmpty()) {
			throw new Fail("1040", "购物车是空的");
		}
		String aid = first(p, "addressid");
		Address a = address(c, aid.isEmpty() ? q.addressId : aid);
		if (a == null) {
			throw new Fail("1044", "请选择收货地址");
		}
		for (Item i : q.items) {
			if (!"1".equals(i.p.status)) {
				throw new Fail("1045", i.p.name + "为禁用商品，请删除后购买");
			}
			if (i.qty > i.p.stock) {
				throw new Fail("1046", i.p.name + "暂无库存");
			}
		}
		String method = first(p, "payment_method", "paymethod", "pay_type");
		Order o = new Order();
		o.no = String.valueOf(nextOrder++);
		o.c = c;
		o.created = now();
		o.t = t;
		o.payment = method;
		o.cod = "cashondelivery".equals(method);
		o.username = a.username;
		o.telephone = a.telephone;
		o.district = a.district;
		o.address = s("region") + a.district + a.township + a.street;
		o.invoice = first(p, "invoice_info");
		o.comment = first(p, "liuyan", "comment", "remark");
		o.couponName = t.couponName;
		o.couponCode = q.coupon;
		slot(o, first(p, "delivery_date"), first(p, "delivery_time"));
		for (Item i : q.items) {
			Item oi = new Item();
			oi.id = String.valueOf(nextItem++);
			oi.p = i.p;
			oi.qty = i.qty;
			oi.rule = i.rule;
			oi.price = i.rule != null ? ZERO : i.p.price(o.created);
			o.items.add(oi);
			i.p.stock -= i.qty;
		}
		if (t.balance.signum() > 0) {
			balanceChange(c, t.balance.negate(), "订单" + o.no + "抵扣");
		}
		if (t.points > 0) {
			pointsChange(c, -t.points, "订单" + o.no + "抵扣");
		}
		Coupon k = coupon(c, q.coupon);
		if (k != null) {
			k.used = true;
		}
		o.earn = t.grand.add(t.balance).setScale(0, RoundingMode.DOWN).intValue();
		c.pendingPoints += o.earn;
		if (t.grand.signum() == 0) {
			o.paidAt = o.created;
			if (o.payment.isEmpty()) {
				o.payment = "balance";
			}
		}
		orders.put(o.no, o);
		c.quote = null;
		return ok(orderMap(o, true));
	}

	/** 配送时段: 日期 + "白天09:00-15:00" 这类时段; 没给时取明天的第一个时段 */
	@SuppressWarnings("unchecked")
	private void slot(Order o, String date, String time) {
		if (date.isEmpty() || time.isEmpty()) {
			date = Catalogue.date(Catalogue.startOfDay(o.created) + Catalogue.DAY);
			time = Catalogue.str(((List<Object>) cat.settings.get("slots")).get(0));
		}
		o.deliveryDate = date.trim();
		o.deliveryTime = time.trim();
		long day;
		try {
			java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd");
			f.setTimeZone(Catalogue.ZONE);
			day = f.parse(o.deliveryDate).getTime();
		} catch (java.text.ParseException e) {
			throw new Fail("1003", "配送日期无效");
		}
		Matcher m = Pattern.compile("(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})").matcher(o.deliveryTime);
		if (m.find()) {
			o.deliveryStart = day + (Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60000;
			o.deliveryEnd = day + (Long.parseLong(m.group(3)) * 60 + Long.parseLong(m.group(4))) * 60000;
		} else {
			o.deliveryStart = day + 9 * 3600000L;
			o.deliveryEnd = day + Catalogue.DAY - 1000;
		}
	}

	private Order unpaid(Map<String, String> p) {
		Order o = myOrder(p);
		if (!"pending".equals(status(o))) {
			throw new Fail("1050", "订单无需支付");
		}
		return o;
	}

	/** 支付单号: 订单的单号, 或 (给 amount 时) 一张新的充值单 */
	private Map<String, Object> mobileOrderId(Map<String, String> p) {
		if (first(p, "orderno", "orderid", "order_id").isEmpty()) {
			Customer c = me(p);
			BigDecimal amount;
			try {
				amount = Catalogue.money(need(p, "amount", "缺少金额"));
			} catch (NumberFormatException e) {
				throw new Fail("1003", "金额无效");
			}
			if (amount.signum() <= 0) {
				throw new Fail("1003", "金额无效");
			}
			String no = "CZ" + Catalogue.format("yyyyMMdd", now()) + String.format("%04d", nextRecharge++);
			recharges.put(no, new String[] { c.id, Catalogue.fmt(amount) });
			return ok(map("orderno", no, "amount", Catalogue.fmt(amount), "alipayNotify", ALIPAY_NOTIFY, "weipayNotify",
					WEIPAY_NOTIFY));
		}
		Order o = unpaid(p);
		return ok(map("orderid", o.no, "orderno", o.no, "mobile_order_id", o.no, "total", Catalogue.fmt(o.t.grand),
				"alipayNotify", ALIPAY_NOTIFY, "weipayNotify", WEIPAY_NOTIFY));
	}

	/** 待付款的订单, 闪电送订单或充值单的金额; 没有时失败 */
	private BigDecimal payable(Customer c, String no) {
		Order o = orders.get(no);
		if (o != null && o.c == c && "pending".equals(status(o))) {
			return o.t.grand;
		}
		Flash.FlashOrder f = flash.order(no);
		if (f != null && f.c == c && f.paidAt == 0) {
			return f.amount;
		}
		String[] r = recharges.get(no);
		if (r != null && r[0].equals(c.id)) {
			return Catalogue.money(r[1]);
		}
		throw new Fail("1050", "订单不存在或无需支付");
	}


	/** 微信预支付: 订单, 闪电送订单或充值单 */
	private Map<String, Object> weixinRequest(Map<String, String> p) {
		Customer c = me(p);
		String no = first(p, "orderno", "orderid", "order_id");
		BigDecimal total = payable(c, no);
		String nonce = UUID.randomUUID().toString().replace("-", "");
		// The sign here is only the nonce in upper case, not the signature over these fields that
		// WeChat Pay builds with the merchant key. The appid and partnerid are fixed strings.
		return ok(map("appid", "YOUR_WECHAT_APP_ID", "partnerid", "stub", "prepayid", "wx" + no + nonce.substring(0, 8),
				"noncestr", nonce, "timestamp", String.valueOf(now() / 1000), "package", "Sign=WXPay", "sign",
				nonce.toUpperCase(), "orderno", no, "total_fee",
				total.multiply(BigDecimal.valueOf(100)).setScale(0, RoundingMode.HALF_UP).toPlainString()));
	}

	/** app 报告支付结果: 只有 payresult 为 1 时订单记为已付款 */
	private Map<String, Object> onlinePayNotify(Map<String, String> p) {
		Order o = myOrder(p);
		String st = status(o);
		if (!"1".equals(p.get("payresult"))) {
			throw new Fail("1051", "支付未成功");
		}
		if ("pending".equals(st)) {
			o.paidAt = now();
			if (o.payment.isEmpty() || "cashondelivery".equals(o.payment)) {
				o.payment = first(p, "payment_method", "paytype");
			}
		} else if (!"processing".equals(st) && !"complete".equals(st)) {
			throw new Fail("1050", "订单已取消");
		}
		return ok(map("orderno", o.no, "order_status", status(o)));
	}

	/** 取消: 未完成的订单; 退回余额 (含已付款金额), 积分, 优惠券和库存 */
	private Map<String, Object> cancelOrder(Map<String, String> p) {
		Order o = myOrder(p);
		String st = status(o);
		if (!"pending".equals(st) && !"processing".equals(st)) {
			throw new Fail("1053", "该订单不能取消");
		}
		Customer c = o.c;
		o.canceledAt = now();
		BigDecimal refund = o.t.balance;
		if (o.paidAt != 0 && !o.cod) {
			refund = refund.add(o.t.grand);
		}
		if (refund.signum() > 0) {
			balanceChange(c, refund, "订单" + o.no + "取消退款");
		}
		if (o.t.points > 0) {
			c.points += o.t.points;
			c.spentPoints -= o.t.points;
			c.pointsHistory.add(map("points", "+" + o.t.points, "points_datetime", Catalogue.dateTime(now()),
					"points_type", "订单" + o.no + "取消退回", "current_points", c.points));
		}
		Coupon k = coupon(c, o.couponCode);
		if (k != null) {
			k.used = false;
		}
		c.pendingPoints -= o.earn;
		for (Item i : o.items) {
			i.p.stock += i.qty;
		}
		return ok(orderMap(o, true));
	}

	private Map<String, Object> orderTrack(Map<String, String> p) {
		Order o = orders.get(first(p, "orderno", "orderid"));
		if (o == null) {
			throw new Fail("1004", "订单不存在");
		}
		String st = status(o);
		long now = now();
		List<Map<String, Object>> tracks = new ArrayList<>();
		tracks.add(map("Time", Catalogue.dateTime(o.created), "Place", "两鲜商城", "Info", "订单已提交"));
		if (o.paidAt != 0 && !o.cod || o.cod) {
			long t = o.cod ? o.created : o.paidAt;
			tracks.add(map("Time", Catalogue.dateTime(t), "Place", s("region") + "仓库", "Info",
					o.cod ? "货到付款订单已确认，仓库正在备货" : "订单已付款，仓库正在备货"));
		}
		if (o.canceledAt != 0) {
			tracks.add(map("Time", Catalogue.dateTime(o.canceledAt), "Place", "两鲜商城", "Info", "订单已取消"));
		} else if (!"pending".equals(st) && now >= o.deliveryStart) {
			tracks.add(map("Time", Catalogue.dateTime(o.deliveryStart), "Place", s("region") + o.district + "配送站",
					"Info", "订单已出库，配送员正在派送"));
		}
		if ("complete".equals(st)) {
			tracks.add(map("Time", Catalogue.dateTime(o.completedAt), "Place", o.address, "Info", "订单已签收，感谢您的购买"));
		}
		List<String> goods = new ArrayList<>();
		for (Item i : o.items) {
			goods.add(i.p.name + " " + i.p.spec + " x" + i.qty);
		}
		List<Map<String, Object>> packages = new ArrayList<>();
		packages.add(map("No", o.no, "Type", "两鲜自营配送", "State", statusLabel(st), "Goods", goods,
				"delivery_date", o.deliveryDate, "delivery_time", o.deliveryTime));
		return ok(map("orderno", o.no, "order_status", st, "track", map("Tracks", tracks, "Packages", packages)));
	}

	/** 晒单: 已完成且未评价的订单, 每件商品记一条评价, 赠送积分 */
	private Map<String, Object> addReview(Map<String, String> p) {
		Customer c = customers.get(first(p, "customerid"));
		Order o = orders.get(first(p, "orderno"));
		if (c == null || o == null || o.c != c) {
			throw new Fail("1004", "订单不存在");
		}
		if (!"complete".equals(status(o))) {
			throw new Fail("1054", "订单完成后才能评价");
		}
		if (o.reviewed) {
			throw new Fail("1055", "该订单已评价");
		}
		String text = need(p, "review", "请输入评论内容");
		int star;
		try {
			star = Math.max(1, Math.min(5, (int) Float.parseFloat(first(p, "starlevel").isEmpty() ? "5" : p.get("starlevel"))));
		} catch (NumberFormatException e) {
			throw new Fail("1003", "星级无效");
		}
		List<String> images = new ArrayList<>();
		for (String id : p.getOrDefault("image_ids", "").split(",")) {
			if (uploads.containsKey(id.trim())) {
				images.add(Catalogue.MEDIA + "upload/" + id.trim() + ".png");
			}
		}
		String nick = first(p, "nikename");
		if (nick.isEmpty()) {
			nick = c.nikename.isEmpty() ? "两鲜用户" : c.nikename;
		}
		String only = first(p, "productid");
		String rid = String.valueOf(nextReview++);
		for (Item i : o.items) {
			Product shown = i.p.parent != null ? i.p.parent : i.p;
			if (i.rule != null || !only.isEmpty() && !only.equals(shown.id) && !only.equals(i.p.id)) {
				continue;
			}
			i.reviewId = rid;
			reviews.computeIfAbsent(shown.id, k -> new ArrayList<>())
					.add(map("review_id", rid, "nikename", nick, "head_url", c.headUrl, "created_at",
							Catalogue.dateTime(now()), "review", text, "starlevel", String.valueOf(star), "images",
							images, "orderno", o.no));
		}
		o.reviewed = true;
		int add = n("review_points");
		pointsChange(c, add, "晒单送积分");
		return ok(map("review_id", rid, "add_points", add));
	}

	// ---------------------------------------------------------------- 示例数据中的老顾客

	@SuppressWarnings("unchecked")
	private void seed() {
		for (Object o : (List<Object>) cat.data.get("customers")) {
			Map<String, Object> s = (Map<String, Object>) o;
			Customer c = newCustomer(Catalogue.str(s.get("mobile")), Catalogue.str(s.get("password")));
			c.nikename = Catalogue.str(s.get("nikename"));
			balanceChange(c, Catalogue.money(s.get("balance")), "开户赠送");
			pointsChange(c, (int) Catalogue.num(s.get("points")), "开户赠送");
			for (Object a : (List<Object>) s.get("addresses")) {
				Map<String, String> ap = new HashMap<>();
				for (Map.Entry<String, Object> e : ((Map<String, Object>) a).entrySet()) {
					ap.put(e.getKey(), Catalogue.str(e.getValue()));
				}
				ap.put("token", newToken(c));
				saveAddress(ap, false);
				tokens.remove(ap.get("token"));
			}
			for (Object x : (List<Object>) s.get("orders")) {
				Map<String, Object> so = (Map<String, Object>) x;
				long back = Catalogue.num(so.get("days_ago")) * Catalogue.DAY;
				Quote q = quote(c);
				for (Object it : (List<Object>) so.get("items")) {
					List<Object> pair = (List<Object>) it;
					Item i = new Item();
					i.id = String.valueOf(nextItem++);
					i.p = cat.products.get(pair.get(0).toString());
					i.qty = (int) Catalogue.num(pair.get(1));
					q.items.add(i);
				}
				String token = newToken(c);
				Map<String, String> op = new HashMap<>();
				op.put("token", token);
				op.put("payment_method", Catalogue.str(so.get("payment_method")));
				op.put("addressid", c.addresses.get(0).id);
				Map<String, Object> made = (Map<String, Object>) orderCreate(op).get("data");
				tokens.remove(token);
				Order order = orders.get(made.get("orderno").toString());
				order.created -= back;
				order.paidAt = order.created;
				slot(order, "", "");
				status(order);
			}
		}
	}
}

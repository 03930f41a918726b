/*
 * Part of the stub shop server (see ShopServer): the catalogue read from catalogue.json (categories,
 * products with prices, special prices, stock and bundle options, home sections, banners, coupons,
 * gift cards, districts, flash-buy vehicles), and the product and category maps the app reads.
 */
package com.draroto.stubserver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

final class Catalogue {

	static final String MEDIA = "https://www.shop.example/media/";
	static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");
	static final long DAY = 24L * 3600 * 1000;

	final Map<String, Object> data;
	final Map<String, Object> settings;
	final Map<String, Product> products = new LinkedHashMap<>();
	final Map<String, Product> bySku = new LinkedHashMap<>();
	final Map<String, Cat> cats = new LinkedHashMap<>();
	final List<Cat> roots = new ArrayList<>();

	static final class Cat {
		String id, text;
		Cat parent;
		final List<Cat> children = new ArrayList<>();
		boolean hidden;
	}

	static final class Product {
		String id, sku, name, type = "simple", spec, desc, flag, status = "1", keywords = "";
		BigDecimal price, special, msrp;
		long specialTo;
		long presaleFrom;
		int stock, maxQty;
		boolean appPrice, giftOnly;
		final List<String> cats = new ArrayList<>();
		Product parent;
		final List<Product> options = new ArrayList<>();

		/** 现价: 特价有效时为特价 */
		BigDecimal price(long now) {
			if (special != null && (specialTo == 0 || now <= specialTo)) {
				return special;
			}
			return price;
		}

		boolean specialActive(long now) {
			return special != null && (specialTo == 0 || now <= specialTo);
		}

		int limit() {
			if ("bundle".equals(type)) {
				int l = 0;
				for (Product o : options) {
					l = Math.max(l, o.limit());
				}
				return l;
			}
			return Math.max(0, Math.min(stock, maxQty));
		}

		int stockLeft() {
			if ("bundle".equals(type)) {
				int s = 0;
				for (Product o : options) {
					s += o.stock;
				}
				return s;
			}
			return stock;
		}

		String primaryCat() {
			Product p = parent != null ? parent : this;
			return p.cats.isEmpty() ? "" : p.cats.get(0);
		}
	}

	@SuppressWarnings("unchecked")
	Catalogue(String json, long now) {
		data = (Map<String, Object>) Json.parse(json);
		settings = (Map<String, Object>) data.get("settings");
		for (Object o : (List<Object>) data.get("categories")) {
			roots.add(readCat((Map<String, Object>) o, null, false));
		}
		for (Object o : (List<Object>) data.get("hidden_categories")) {
			readCat((Map<String, Object>) o, null, true);
		}
		for (Object o : (List<Object>) data.get("products")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Product p = readProduct(m, null, now);
			if (m.get("options") != null) {
				p.type = "bundle";
				for (Object x : (List<Object>) m.get("options")) {
					readProduct((Map<String, Object>) x, p, now);
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Cat readCat(Map<String, Object> m, Cat parent, boolean hidden) {
		Cat c = new Cat();
		c.id = str(m.get("id"));
		c.text = str(m.get("text"));
		c.parent = parent;
		c.hidden = hidden;
		cats.put(c.id, c);
		if (m.get("children") != null) {
			for (Object o : (List<Object>) m.get("children")) {
				c.children.add(readCat((Map<String, Object>) o, c, hidden));
			}
		}
		return c;
	}

	@SuppressWarnings("unchecked")
	private Product readProduct(Map<String, Object> m, Product parent, long now) {
		Product p = new Product();
		p.id = str(m.get("id"));
		p.sku = str(m.get("sku"));
		p.parent = parent;
		p.name = m.get("name") != null ? str(m.get("name")) : parent.name;
		p.spec = m.get("spec") != null ? str(m.get("spec")) : "";
		p.desc = m.get("desc") != null ? str(m.get("desc")) : parent != null ? parent.desc : "";
		p.flag = m.get("flag") != null ? str(m.get("flag")) : parent != null ? parent.flag : "cn";
		p.keywords = m.get("keywords") != null ? str(m.get("keywords")) : "";
		p.price = m.get("price") != null ? money(m.get("price")) : null;
		p.special = m.get("special") != null ? money(m.get("special")) : null;
		p.msrp = m.get("msrp") != null ? money(m.get("msrp")) : null;
		if (m.get("special_days") != null) {
			p.specialTo = endOfDay(now + num(m.get("special_days")) * DAY);
		}
		if (m.get("presale_days") != null) {
			p.presaleFrom = startOfDay(now + num(m.get("presale_days")) * DAY);
		} else if (parent != null) {
			p.presaleFrom = parent.presaleFrom;
		}
		p.stock = m.get("stock") != null ? (int) num(m.get("stock")) : 0;
		p.maxQty = m.get("limit") != null ? (int) num(m.get("limit")) : 99;
		p.status = m.get("status") != null ? str(m.get("status")) : parent != null ? parent.status : "1";
		p.appPrice = Boolean.TRUE.equals(m.get("app_price")) || parent != null && parent.appPrice;
		p.giftOnly = Boolean.TRUE.equals(m.get("gift_only"));
		if (m.get("cats") != null) {
			for (Object c : (List<Object>) m.get("cats")) {
				p.cats.add(str(c));
			}
		}
		if (parent != null) {
			parent.options.add(p);
			if (parent.price == null) {
				parent.price = p.price;
			}
		}
		products.put(p.id, p);
		if (!p.sku.isEmpty()) {
			bySku.put(p.sku, p);
		}
		return p;
	}

	// ---------------------------------------------------------------- 输出给 app 的 map

	static String image(Product p) {
		return MEDIA + "catalog/" + p.sku + ".png";
	}

	/** 商品 map: 列表, 搜索, 收藏, 首页共用 */
	Map<String, Object> productMap(Product p, long now) {
		Map<String, Object> m = new LinkedHashMap<>();
		Product head = "bundle".equals(p.type) && !p.options.isEmpty() ? p.options.get(0) : p;
		m.put("product_id", p.id);
		m.put("sku", p.sku);
		m.put("name", p.name);
		m.put("type", p.type);
		m.put("image", image(p));
		m.put("appimage", MEDIA + "catalog/" + p.sku + "-wide.png");
		m.put("national_flag", MEDIA + "flag/" + p.flag + ".png");
		m.put("short_description", p.desc);
		m.put("standard2", head.spec);
		m.put("price", fmt(head.price));
		m.put("special_price", fmt(head.price(now)));
		m.put("msrp", head.msrp != null ? fmt(head.msrp) : "");
		if (head.specialActive(now) && head.specialTo != 0) {
			m.put("special_price_to_date", dateTime(head.specialTo));
		}
		m.put("is_app_price", p.appPrice ? "1" : "0");
		m.put("status", p.status);
		m.put("is_in_stock", p.stockLeft() > 0 ? "1" : "0");
		m.put("can_sale", "1".equals(p.status) && p.stockLeft() > 0 ? "1" : "0");
		m.put("stock_qty", p.stockLeft());
		m.put("limit", p.limit());
		m.put("delay_delivery_day", p.presaleFrom > now ? date(p.presaleFrom) : "");
		m.put("categories", p.primaryCat());
		m.put("info_url", "https://www.shop.example/product/" + p.id + ".html");
		if ("bundle".equals(p.type)) {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Product o : p.options) {
				Map<String, Object> om = new LinkedHashMap<>();
				om.put("product_id", o.id);
				om.put("sku", o.sku);
				om.put("name", o.name);
				om.put("standard2", o.spec);
				om.put("image", image(o));
				om.put("price", fmt(o.price));
				om.put("special_price", fmt(o.price(now)));
				om.put("msrp", o.msrp != null ? fmt(o.msrp) : "");
				om.put("is_in_stock", o.stock > 0 ? "1" : "0");
				om.put("status", o.status);
				om.put("can_sale", "1".equals(o.status) && o.stock > 0 ? "1" : "0");
				om.put("delay_delivery_day", o.presaleFrom > now ? date(o.presaleFrom) : "");
				om.put("limit", o.limit());
				l.add(om);
			}
			m.put("bundle_list", l);
		}
		return m;
	}

	/** 可单独售卖和展示的商品 (不含规格子商品和只做赠品的) */
	List<Product> listed() {
		List<Product> l = new ArrayList<>();
		for (Product p : products.values()) {
			if (p.parent == null && !p.giftOnly) {
				l.add(p);
			}
		}
		return l;
	}

	/** 分类及其所有子分类下的商品 */
	List<Product> inCategory(String id) {
		List<String> ids = new ArrayList<>();
		Cat c = cats.get(id);
		if (c != null) {
			subtree(c, ids);
		}
		List<Product> l = new ArrayList<>();
		for (Product p : listed()) {
			for (String pc : p.cats) {
				if (ids.contains(pc)) {
					l.add(p);
					break;
				}
			}
		}
		return l;
	}

	private void subtree(Cat c, List<String> ids) {
		ids.add(c.id);
		for (Cat k : c.children) {
			subtree(k, ids);
		}
	}

	List<Map<String, Object>> categoryTree() {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Cat c : roots) {
			l.add(catMap(c));
		}
		return l;
	}

	private Map<String, Object> catMap(Cat c) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", c.id);
		m.put("text", c.text);
		m.put("appimage", MEDIA + "category/" + c.id + ".png");
		if (!c.children.isEmpty()) {
			List<Map<String, Object>> l = new ArrayList<>();
			for (Cat k : c.children) {
				l.add(catMap(k));
			}
			m.put("children", l);
		}
		return m;
	}

	/** 搜索: 商品名, 关键字, sku 或所在分类的名称含有 key */
	List<Product> search(String key) {
		List<Product> l = new ArrayList<>();
		String k = key.trim().toLowerCase();
		if (k.isEmpty()) {
			return l;
		}
		for (Product p : listed()) {
			StringBuilder hay = new StringBuilder(p.name).append(' ').append(p.keywords).append(' ').append(p.sku);
			for (String c : p.cats) {
				Cat cat = cats.get(c);
				for (; cat != null; cat = cat.parent) {
					hay.append(' ').append(cat.text);
				}
			}
			if (hay.toString().toLowerCase().contains(k)) {
				l.add(p);
			}
		}
		return l;
	}

	/** 产地: 国旗代码对应的国家名 (数据中的 origins) */
	@SuppressWarnings("unchecked")
	String origin(String flag) {
		Object o = ((Map<String, Object>) data.get("origins")).get(flag);
		return o == null ? "" : o.toString();
	}

	// ---------------------------------------------------------------- 小工具

	static String str(Object o) {
		return o == null ? "" : o.toString();
	}

	static long num(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString().trim());
	}

	static BigDecimal money(Object o) {
		return new BigDecimal(o.toString().trim()).setScale(2, RoundingMode.HALF_UP);
	}

	static String fmt(BigDecimal b) {
		return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/** 整数金额不带小数 ("0", "15"), 其余两位小数 */
	static String plain(BigDecimal b) {
		BigDecimal s = b.setScale(2, RoundingMode.HALF_UP);
		return s.signum() == 0 ? "0" : s.stripTrailingZeros().scale() <= 0 ? s.setScale(0).toPlainString() : s.toPlainString();
	}

	static String date(long t) {
		return format("yyyy-MM-dd", t);
	}

	static String dateTime(long t) {
		return format("yyyy-MM-dd HH:mm:ss", t);
	}

	static String format(String pattern, long t) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(ZONE);
		return f.format(new Date(t));
	}

	static long startOfDay(long t) {
		long off = ZONE.getOffset(t);
		return (t + off) / DAY * DAY - off;
	}

	static long endOfDay(long t) {
		return startOfDay(t) + DAY - 1000;
	}
}

/*
 * Stub shop server: a small working replacement of the shop's server, for local runs and tests. The
 * app calls its server at literal URLs on placeholder hosts (www.shop.example, wx.shop.example, ...);
 * the JVM setting -Djdk.net.hosts.file=stubs/com/draroto/stubserver/hosts points all of them at this
 * machine, where this server answers https only (as the shop's server does: the app sends its token
 * over no plain connection) on port 443, with the certificate that the build makes for those names
 * (target/stubserver/keystore.p12, trusted through target/stubserver/truststore.p12). The tests get these settings from the surefire argLine in pom.xml, which also turns
 * Robolectric's Conscrypt off, so that the JDK's TLS serves and trusts. The server does the shop's
 * work for real, with state in memory for one run: the catalogue from catalogue.json beside this
 * file, customers, carts, orders, coupons, points, flash-buy (see Shop, Flash). Payments stay unpaid
 * unless the app itself reports them.
 *
 * Standalone: mvn -q test-compile && java -cp target/classes com.draroto.stubserver.ShopServer
 * (as root, for port 443). In a JVM: ShopServer.start(), once per JVM.
 */
package com.draroto.stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ShopServer {

	/** 目录数据, 相对于项目目录 */
	public static final String DATA = "stubs/com/draroto/stubserver/catalogue.json";
	/** 构建时由 keytool 生成的证书 (系统属性 stubserver.keystore 可另指路径) */
	public static final String KEYSTORE = "target/stubserver/keystore.p12";
	static final char[] PASSWORD = "stubpass".toCharArray();

	private static Shop shop;
	private static boolean verbose;

	private ShopServer() {
	}

	public static void main(String[] args) throws Exception {
		verbose = true;
		start();
		System.out.println("[stub shop server] answering https on port 443 for the hosts in stubs/com/draroto/stubserver/hosts");
	}

	/**
	 * Starts the server once per JVM. Inside a Robolectric sandbox this class is a second copy
	 * loaded by the sandbox's class loader, so the call is passed to the copy of the system class
	 * loader: one server, uninstrumented, whatever loader calls.
	 */
	public static void start() {
		Class<?> home = home();
		if (home != null) {
			invoke(home, "start", new Class<?>[0]);
			return;
		}
		synchronized (ShopServer.class) {
			if (shop != null) {
				return;
			}
			try {
				String json = new String(Files.readAllBytes(projectFile(DATA).toPath()), StandardCharsets.UTF_8);
				Shop s = new Shop(new Catalogue(json, System.currentTimeMillis()));
				ExecutorService pool = Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "stub-shop-server");
					t.setDaemon(true);
					return t;
				});
				InetAddress lo = InetAddress.getLoopbackAddress();
				String ksPath = System.getProperty("stubserver.keystore");
				File ks = ksPath != null ? new File(ksPath) : projectFile(KEYSTORE);
				if (!ks.exists()) {
					throw new IllegalStateException(KEYSTORE + " is missing (made by the build: mvn test-compile)");
				}
				HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(sslContext(ks)));
				https.createContext("/", ShopServer::handle);
				https.setExecutor(pool);
				shop = s;
				https.start();
			} catch (BindException e) {
				throw new IllegalStateException("stub shop server: port 443 is taken (another stub server running?"
						+ " ports below 1024 need root)", e);
			} catch (Exception e) {
				throw new IllegalStateException("stub shop server did not start: " + e, e);
			}
		}
	}

	/** 最近发往该手机号的短信验证码, 没有时为 null (测试用来读"短信") */
	public static String smsCode(String mobile) {
		Class<?> home = home();
		if (home != null) {
			return (String) invoke(home, "smsCode", new Class<?>[] { String.class }, mobile);
		}
		synchronized (ShopServer.class) {
			return shop == null ? null : shop.smsCode(mobile);
		}
	}

	private static Class<?> home() {
		ClassLoader sys = ClassLoader.getSystemClassLoader();
		if (ShopServer.class.getClassLoader() == sys) {
			return null;
		}
		try {
			Class<?> c = Class.forName(ShopServer.class.getName(), true, sys);
			return c == ShopServer.class ? null : c;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static Object invoke(Class<?> c, String name, Class<?>[] types, Object... args) {
		try {
			Method m = c.getMethod(name, types);
			return m.invoke(null, args);
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 项目目录下的文件: 当前目录, 或 target/classes 往上两级 */
	static File projectFile(String rel) {
		File f = new File(rel);
		if (f.exists()) {
			return f;
		}
		try {
			File classes = new File(ShopServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			File up = classes.getParentFile() == null ? null : classes.getParentFile().getParentFile();
			if (up != null && new File(up, rel).exists()) {
				return new File(up, rel);
			}
		} catch (Exception e) {
			// 没有代码位置时用当前目录
		}
		return f;
	}

	private static SSLContext sslContext(File file) throws Exception {
		KeyStore ks;
		try {
			ks = KeyStore.getInstance("PKCS12", "SUN");
		} catch (Exception e) {
			ks = KeyStore.getInstance("PKCS12");
		}
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, PASSWORD);
		}
		KeyManagerFactory kmf;
		SSLContext ctx;
		try {
			kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			ctx = SSLContext.getInstance("TLS", "SunJSSE");
		} catch (Exception e) {
			kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			ctx = SSLContext.getInstance("TLS");
		}
		kmf.init(ks, PASSWORD);
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---------------------------------------------------------------- 请求

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), "UTF-8");
			Map<String, String> p = new LinkedHashMap<>();
			form(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8, p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
				multipart(body, type, p);
			} else if (body.length > 0) {
				form(new String(body, StandardCharsets.ISO_8859_1), charset(type), p);
			}
			if (verbose) {
				System.out.println("[stub shop server] " + ex.getRequestMethod() + " "
						+ ex.getRequestHeaders().getFirst("Host") + path + " " + p.keySet());
			}
			route(ex, path, p);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "application/json;charset=UTF-8", Json.write(Shop.map("result", "0", "errorcode", "500",
					"message", e.toString(), "data", Shop.map("errmsg", e.toString()))).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void route(HttpExchange ex, String path, Map<String, String> p) throws IOException {
		Object answer = null;
		if (path.startsWith("/mobile/v1/index/uri/")) {
			String api = path.substring("/mobile/v1/index/uri/".length());
			answer = shop.call(api.startsWith("cache/") ? api.substring(6) : api, p);
		} else if (path.startsWith("/couponcode/")) {
			answer = shop.couponService(path.substring("/couponcode/".length()), p);
		} else if (path.startsWith("/sdg/")) {
			answer = shop.flash.call(path.substring("/sdg/".length()), p);
		} else if (path.matches("/(catalog|customer|checkout|getbanner|alipay|upgrade)/[A-Za-z]+/[A-Za-z0-9]+")) {
			answer = shop.call(path.substring(1).replace('/', '.'), p);
		}
		if (answer != null) {
			send(ex, 200, "application/json;charset=UTF-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.startsWith("/media/")) {
			byte[] png = media(path.substring("/media/".length()));
			if (png != null) {
				send(ex, 200, "image/png", png);
				return;
			}
		} else {
			String html = Pages.page(shop, path, p);
			if (html != null) {
				send(ex, 200, "text/html;charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		send(ex, 404, "text/html;charset=UTF-8", "<html><body>404 not found</body></html>".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		// No Cache-Control: Volley then keeps each answer in its cache (always stale, so it asks again), which
		// the home and category screens read first and fall back on.
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static Charset charset(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				String t = part.trim();
				if (t.toLowerCase().startsWith("charset=")) {
					try {
						return Charset.forName(t.substring(8).replace("\"", "").trim());
					} catch (RuntimeException e) {
						break;
					}
				}
			}
		}
		return StandardCharsets.UTF_8;
	}

	/** a=1&b=2 (URL 编码) 加入 p; 同名参数后者为准 */
	private static void form(String raw, Charset cs, Map<String, String> p) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			p.put(URLDecoder.decode(k, cs), URLDecoder.decode(v, cs));
		}
	}

	/** multipart/form-data: 文本字段为字符串, 文件字段为其内容的 base64 */
	private static void multipart(byte[] body, String type, Map<String, String> p) {
		String boundary = null;
		for (String part : type.split(";")) {
			if (part.trim().startsWith("boundary=")) {
				boundary = part.trim().substring(9).replace("\"", "");
			}
		}
		if (boundary == null) {
			return;
		}
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0) {
				continue;
			}
			String headers = part.substring(0, split);
			String content = part.substring(split + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find()) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename=")) {
				p.put(name.group(1), Base64.getEncoder().encodeToString(bytes));
			} else {
				p.put(name.group(1), new String(bytes, charset(headers.replace("\r\n", ";"))));
			}
		}
	}

	// ---------------------------------------------------------------- 图片

	/** 上传的图片, 或按路径生成的一张纯色 PNG (横幅类图片为宽图) */
	private static byte[] media(String name) {
		if (name.startsWith("upload/")) {
			synchronized (shop) {
				return shop.uploads.get(name.substring(7).replace(".png", ""));
			}
		}
		if (!name.endsWith(".png")) {
			return null;
		}
		boolean wide = name.startsWith("banner/") || name.startsWith("h5/") || name.startsWith("home/")
				|| name.endsWith("-wide.png");
		return png(wide ? 320 : 120, wide ? 140 : 120, colour(name));
	}

	static byte[] png(int w, int h, int rgb) {
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					boolean band = y > h * 3 / 4;
					for (int x = 0; x < w; x++) {
						int c = band ? darker(rgb) : rgb;
						z.write(c >> 16 & 255);
						z.write(c >> 8 & 255);
						z.write(c & 255);
					}
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 137, 80, 78, 71, 13, 10, 26, 10 });
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			int32(ihdr, w);
			int32(ihdr, h);
			ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", ihdr.toByteArray());
			chunk(out, "IDAT", raw.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 由名字得出的浅色: 色相随名字变化 */
	static int colour(String name) {
		int hue = (name.hashCode() >>> 8) % 360;
		int x = 230 - 130 * Math.abs(hue % 120 - 60) / 60;
		int[] c = hue < 120 ? new int[] { 230, x, 100 } : hue < 240 ? new int[] { 100, 230, x } : new int[] { x, 100, 230 };
		return c[0] << 16 | c[1] << 8 | c[2];
	}

	private static int darker(int rgb) {
		return (rgb >> 16 & 255) * 3 / 5 << 16 | (rgb >> 8 & 255) * 3 / 5 << 8 | (rgb & 255) * 3 / 5;
	}

	private static void int32(ByteArrayOutputStream o, int v) {
		o.write(v >>> 24);
		o.write(v >>> 16 & 255);
		o.write(v >>> 8 & 255);
		o.write(v & 255);
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		int32(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		int32(out, (int) crc.getValue());
	}
}

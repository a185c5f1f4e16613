/*
 * Stand-in for Tencent Weibo's OAuth 1.0 server (open.t.qq.com), a sign-in service that can't be
 * had here; for the tests only. It serves HTTPS on 127.0.0.1:443 with the certificate in the JVM's
 * trust store (javax.net.ssl.trustStore), which the build makes for open.t.qq.com; the JVM's hosts
 * file (jdk.net.hosts.file) points that name here. It knows one consumer and checks every request's
 * HMAC-SHA1 signature (RFC 5849), answering 401 to a wrong one.
 */
package qq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class OauthServer {

	private static final String HOST = "https://open.t.qq.com";

	private final String mConsumerKey, mConsumerSecret;
	private final Map<String, String> mRequestSecrets = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mVerifiers = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mAccessSecrets = new ConcurrentHashMap<String, String>();
	private HttpsServer mServer;

	public OauthServer(final String consumerKey, final String consumerSecret) {
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}

	public void start() throws Exception {
		final char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		final KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		final SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		final List<String[]> params = new ArrayList<String[]>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params);
		} else {
			parseForm(body, params);
		}
		final String token = value(params, "oauth_token");
		// Unlike the real authorize page, where the user signs in and approves, any known request
		// token is approved at once with a 302 carrying the verifier.
		if (path.equals("/cgi-bin/authorize")) { // the user approves: the page goes on to a URL with the verifier
			if (token == null || !mRequestSecrets.containsKey(token)) {
				reply(exchange, 401, "unknown token");
				return;
			}
			final String verifier = fresh();
			mVerifiers.put(token, verifier);
			exchange.getResponseHeaders().set("Location", HOST + "/cgi-bin/authorize?oauth_token=" + token + "&v=" + verifier);
			reply(exchange, 302, "");
			return;
		}
		final String tokenSecret;
		if (path.equals("/cgi-bin/request_token")) {
			tokenSecret = "";
		} else if (path.equals("/cgi-bin/access_token")) {
			tokenSecret = (token == null) ? null : mRequestSecrets.get(token);
			if (tokenSecret != null && !mVerifiers.getOrDefault(token, "").equals(value(params, "oauth_verifier"))) {
				reply(exchange, 401, "wrong verifier");
				return;
			}
		} else {
			tokenSecret = (token == null) ? null : mAccessSecrets.get(token);
		}
		if (tokenSecret == null || !mConsumerKey.equals(value(params, "oauth_consumer_key"))
				|| !sign(exchange.getRequestMethod(), HOST + path, params, tokenSecret).equals(value(params, "oauth_signature"))) {
			reply(exchange, 401, "invalid signature");
			return;
		}
		if (path.equals("/cgi-bin/request_token")) {
			final String newToken = fresh(), secret = fresh();
			mRequestSecrets.put(newToken, secret);
			reply(exchange, 200, "oauth_token=" + newToken + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
		} else if (path.equals("/cgi-bin/access_token")) {
			mRequestSecrets.remove(token);
			final String newToken = fresh(), secret = fresh();
			mAccessSecrets.put(newToken, secret);
			reply(exchange, 200, "oauth_token=" + newToken + "&oauth_token_secret=" + secret + "&name=user");
		} else {
			// Any other path with a valid signature gets this fixed success body; the real service
			// acts on the API call and answers with its result.
			reply(exchange, 200, "{\"ret\":0,\"msg\":\"ok\"}");
		}
	}

	/** The HMAC-SHA1 signature of the request's base string, per RFC 5849 section 3.4. */
	private String sign(final String method, final String url, final List<String[]> params, final String tokenSecret) {
		final List<String> pairs = new ArrayList<String>();
		for (final String[] param : params) {
			if (!param[0].equals("oauth_signature")) pairs.add(encode(param[0]) + "=" + encode(param[1]));
		}
		pairs.sort(null);
		final String base = method.toUpperCase() + "&" + encode(url) + "&" + encode(String.join("&", pairs));
		try {
			final Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(mConsumerSecret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(final String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
	}

	private static void parseForm(final String form, final List<String[]> params) {
		if (form == null || form.isEmpty()) return;
		for (final String pair : form.split("&")) {
			final int i = pair.indexOf('=');
			if (i > 0) params.add(new String[] { URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8) });
		}
	}

	private static void parseMultipart(final String body, final String boundary, final List<String[]> params) {
		for (final String part : body.split(Pattern.quote("--" + boundary))) {
			final int nameAt = part.indexOf("name=\""), headerEnd = part.indexOf("\r\n\r\n");
			if (nameAt < 0 || headerEnd < 0 || !part.endsWith("\r\n")) continue;
			params.add(new String[] { part.substring(nameAt + 6, part.indexOf('"', nameAt + 6)), part.substring(headerEnd + 4, part.length() - 2) });
		}
	}

	private static String value(final List<String[]> params, final String name) {
		for (final String[] param : params) {
			if (param[0].equals(name)) return param[1];
		}
		return null;
	}

	private static String fresh() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private static void reply(final HttpExchange exchange, final int status, final String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

}

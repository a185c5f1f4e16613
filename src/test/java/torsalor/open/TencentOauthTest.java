/*
 * Drives TencentOauth's login against a local OauthServer answering as open.t.qq.com: login gets a
 * request token, then shows a window whose child Browser opens the authorize page. The test plays
 * the web engine, then expects a callback reply, a closed window and an access token, and checks
 * signed posts and the refused and cancelled paths. TencentOauth works off the main thread, so
 * each step polls while idling the main looper.
 */
package torsalor.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.ViewGroup;

import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import qq.OauthServer;
import sf.sfloveyounx4dz7l7.MainTest;
import torsalor.core.browser.Browser;

/** The stand-in serves on the JDK's TLS, whose setup fails once Conscrypt is the first provider. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TencentOauthTest {

	private static final String API = "https://open.t.qq.com/api/t/add";
	/**
	 * Started once for all tests, since it binds the fixed port 443.
	 */
	private static OauthServer server;

	private final Browser browser = MainTest.start(null);
	private final TencentOauth oauth = new TencentOauth(browser);
	private final AtomicReference<String> reply = new AtomicReference<String>();
	/**
	 * Packs success and response into one string, such as true:oauth_token=…; null until a
	 * callback comes.
	 */
	private final TencentOauth.OauthRunnable callback = new TencentOauth.OauthRunnable() {
		@Override
		public void run(boolean success, String response) {
			reply.set(success + ":" + response);
		}
	};

	@BeforeClass
	public static void startServer() throws Exception {
		// The consumer key and secret that login must use; wrong as the secret fails every
		// signature.
		server = new OauthServer("key", "secret");
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Runs the main looper until condition holds, while TencentOauth's worker threads go on. */
	private static void await(final Callable<Boolean> condition) throws Exception {
		final long deadline = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Logs in up to the verifier window, which it returns. */
	private Dialog verifierWindow(final String secret) throws Exception {
		oauth.login("key", secret, callback);
		// Any dialog won't do: only one whose layout starts with a Browser is the verifier window.
		await(() -> ShadowDialog.getLatestDialog() != null && layout(ShadowDialog.getLatestDialog()).getChildAt(0) instanceof Browser);
		return ShadowDialog.getLatestDialog();
	}

	private static ViewGroup layout(final Dialog window) {
		// Child 0 of PopupWindow's layout is the child Browser, child 1 the bottom bar with its
		// buttons.
		return (ViewGroup) ((ViewGroup) window.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * The web engine's part: the authorize page redirects, and the child Browser starts the new page,
	 * or loads it to the end.
	 */
	private static void approve(final Dialog window, final boolean pageStarted) throws Exception {
		final Browser child = (Browser) layout(window).getChildAt(0);
		// Robolectric's WebView loads nothing, so the authorize URL it was given is requested here
		// directly.
		final HttpsURLConnection connection = (HttpsURLConnection) new URL(shadowOf(child).getLastLoadedUrl()).openConnection();
		// Not following the 302 keeps its Location, with oauth_token and the verifier v, readable.
		connection.setInstanceFollowRedirects(false);
		final String location = connection.getHeaderField("Location");
		// Either callback must suffice: true gives just the page start, false a full load and then
		// the finish.
		if (pageStarted) {
			shadowOf(child).getWebViewClient().onPageStarted(child, location, null);
		} else {
			child.loadUrl(location);
			shadowOf(child).getWebViewClient().onPageFinished(child, location);
		}
	}

	private void login(final boolean pageStarted) throws Exception {
		final Dialog window = verifierWindow("secret");
		assertFalse(shadowOf(window).isCancelable());
		approve(window, pageStarted);
		await(() -> reply.get() != null);
		assertFalse(window.isShowing());
	}

	private static HttpsURLConnection post(final String contentType) throws Exception {
		final HttpsURLConnection connection = (HttpsURLConnection) new URL(API).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", contentType);
		return connection;
	}

	@Test
	public void loginTakesRequestTokenVerifierAndAccessToken() throws Exception {
		login(true);
		assertTrue(reply.get(), reply.get().startsWith("true:oauth_token="));
		final String json = oauth.getJson();
		assertTrue(json, json.contains("\"status_request_token\":true,\"status_access_token\":true"));
	}

	@Test
	public void signedFormAndMultipartCallsAreAccepted() throws Exception {
		login(false);
		final HashMap<String, String> params = new HashMap<String, String>();
		params.put("content", "hello%20world");
		params.put("clientip", "127.0.0.1");

		// sign must put the oauth fields into params, as only params reach the server in the body;
		// it is called again before the multipart post.
		assertTrue(oauth.sign(API, "POST", params));
		final HttpEntity entity = oauth.getHttpEntity(params);
		HttpsURLConnection connection = post(entity.getContentType().getValue());
		entity.writeTo(connection.getOutputStream());
		assertEquals(200, connection.getResponseCode());

		assertTrue(oauth.sign(API, "POST", params));
		// The boundary must match the one writeToOutput writes between parts; the test adds the
		// closing delimiter itself.
		connection = post("multipart/form-data; boundary=*****");
		final OutputStream os = connection.getOutputStream();
		oauth.writeToOutput(os, params);
		os.write("--*****--\r\n".getBytes());
		assertEquals(200, connection.getResponseCode());
	}

	@Test
	public void refusedRequestIsReportedAndCancelOnlyCloses() throws Exception {
		// A wrong consumer secret fails the request_token signature, which shows as an error
		// dialog and leaves status_request_token false.
		oauth.login("key", "wrong", callback);
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		final AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Oauth.requestToken", shadowOf(error).getTitle());
		assertFalse(oauth.status_request_token);

		final Dialog window = verifierWindow("secret");
		((ViewGroup) layout(window).getChildAt(1)).getChildAt(0).performClick();
		assertFalse(window.isShowing());
		// Gives any worker time before checking that cancel brought no callback and no access
		// token.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(reply.get());
		assertFalse(oauth.status_access_token);
	}

}

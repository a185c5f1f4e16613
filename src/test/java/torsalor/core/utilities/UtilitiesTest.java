/*
 * Checks the static helpers of Utilities from a Robolectric Main and its Browser: URL routing,
 * downloads, files and assets on external storage, view snapshots, lenient parsing, hashing and
 * signing, sound and media-scanner broadcasts. Errors are read back from the latest alert the
 * Browser posts.
 */
package torsalor.core.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sf.sfloveyounx4dz7l7.Main;
import sf.sfloveyounx4dz7l7.MainTest;
import torsalor.core.browser.Browser;
import torsalor.core.widget.Div;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Field initialisers run for each test instance, so every test gets a new Main on its home
	 * page.
	 */
	private final Browser browser = MainTest.start(null);
	private final Activity main = (Activity) browser.getContext();

	/**
	 * Returns the next intent open started, or null when it started none; each call takes that
	 * intent off the queue.
	 */
	private Intent opened(final String url) {
		Utilities.open(main, url);
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * An in-app URL starts a new Main with the URL as its intent data rather than loading it in
	 * this Browser.
	 */
	private void assertOpensInApp(final String url) {
		final Intent intent = opened(url);
		assertEquals(Main.class.getName(), intent.getComponent().getClassName());
		assertEquals(url, intent.getDataString());
	}

	private static void assertError(final String title, final String message) {
		// Browser.exception posts the dialog to the UI thread, so the main looper must run before
		// the dialog exists.
		shadowOf(Looper.getMainLooper()).idle();
		final ShadowAlertDialog error = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(title, error.getTitle());
		assertEquals(message, error.getMessage());
	}

	@Test
	public void openSendsEachKindOfUrlWhereItBelongs() {
		assertEquals(Intent.ACTION_DIAL, opened("tel:10086").getAction());
		assertEquals(Intent.ACTION_SENDTO, opened("mailto:a@example.com").getAction());
		assertEquals("smsto:10086", opened("smsto:10086").getDataString());
		assertOpensInApp("file:///sdcard/page.html");
		final Intent pdf = opened("file:///sdcard/book.pdf");
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		assertOpensInApp("https://www.example.com/about.html");
		assertOpensInApp("http://m.www.example.com/");
		final Intent outside = opened("https://example.org/");
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertNull(outside.getComponent());
		assertOpensInApp("database:notes");
		assertOpensInApp("push:news");
		assertOpensInApp("resource:index.html");
		assertNull(opened(null));
		assertNull(opened(""));
		assertNull(opened("index.html"));
		assertNull(opened("ftp://example.com/"));
	}

	@Test
	public void downloadResolvesAgainstPageAndRefusesOtherSchemes() {
		browser.loadUrl("https://www.example.com/dir/page.html");
		Utilities.downloadByDefault(browser, "files/a.zip");
		final Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// files/a.zip resolved against /dir/page.html lands in /dir/ and leaves as a view intent.
		assertEquals("https://www.example.com/dir/files/a.zip", intent.getDataString());

		Utilities.downloadByDefault(browser, "ftp://example.com/a.zip");
		assertNull(shadowOf(main).getNextStartedActivity());
		// The message joins the URL and the reason with a colon and no space.
		assertError("Download", "ftp://example.com/a.zip:Invalid url.");
	}

	@Test
	public void filesOnExternalStorage() throws Exception {
		// Storage must read as mounted for these helpers; the switch to removed below checks the
		// other side.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final String root = "file://" + folder.getRoot().getAbsolutePath();
		final byte[] content = "hello".getBytes();
		assertTrue(Utilities.putContent(root + "/new/dir/a.txt", content));
		assertArrayEquals(content, Utilities.getContent(root + "/new/dir/a.txt"));
		assertTrue(Utilities.copy(root + "/new/dir/a.txt", root + "/b.txt"));
		assertArrayEquals(content, Utilities.getContent(root + "/b.txt"));
		assertTrue(Utilities.copyAssetToExternalStorage(main, "note.txt", root + "/note.txt"));
		assertEquals("asset text\n", new String(Utilities.getContent(root + "/note.txt")));

		final Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		try (FileOutputStream os = new FileOutputStream(folder.newFile("p.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		assertEquals(3, Utilities.getBitmap(root + "/p.png").getWidth());

		// Missing files, a folder as target, a path without the file scheme and a missing asset
		// give null or false without throwing.
		assertNull(Utilities.getContent(root + "/missing.txt"));
		assertNull(Utilities.getBitmap(root + "/missing.png"));
		assertFalse(Utilities.copy(root + "/missing.txt", root + "/c.txt"));
		assertFalse(Utilities.putContent(root, content));
		assertFalse(Utilities.putContent("/sdcard/a.txt", content));
		assertNull(Utilities.getAssetContent(main, "missing.txt"));
		assertFalse(Utilities.copyAssetToExternalStorage(main, "missing.txt", root + "/d.txt"));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertNull(Utilities.getContent(root + "/b.txt"));
		assertFalse(Utilities.putContent(root + "/e.txt", content));
	}

	@Test
	public void snapshotOfDiv() {
		final Div div = new Div(main);
		div.setBackgroundColor(Color.RED);
		// The Div is never attached to a window, so it is measured and laid out by hand; without
		// this it would have no size to draw.
		div.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
		div.layout(0, 0, 20, 10);
		final Bitmap bitmap = Utilities.getBitmap(browser, div);
		assertEquals(20, bitmap.getWidth());
		assertEquals(Color.RED, bitmap.getPixel(5, 5));

		assertNull(Utilities.getBitmap(browser, null));
		assertError("Get Bitmap", "Null div.");
	}

	@Test
	public void parsesValues() {
		assertTrue(Utilities.getBoolean("TRUE", false));
		assertTrue(Utilities.getBoolean("yes", true));
		// Spaces and a px unit in any case are dropped, so " 12PX " gives 12; text that is no
		// number gives the default.
		assertEquals(12, Utilities.getInt(" 12PX ", 0));
		assertEquals(7, Utilities.getInt("seven", 7));
		assertEquals(3000000000L, Utilities.getLong("3000000000px", 0));
		assertEquals(-1L, Utilities.getLong(null, -1));
		// A percent sign divides by 100: 50% gives 0.5 and 25% gives 0.25.
		assertEquals(0.5f, Utilities.getFloat("50%", 0), 0);
		assertEquals(2.5f, Utilities.getFloat("2.5px", 0), 0);
		assertEquals(0.25, Utilities.getDouble("25%", 0), 0);
		assertEquals(1.5, Utilities.getDouble("", 1.5), 0);

		// Keys are lower-cased with hyphens turned to underscores and values trimmed; junk, having
		// no colon, is dropped, leaving two entries.
		final HashMap<String, String> style = Utilities.string2map("Window-Cancelable: false; width:80%;junk");
		assertEquals(2, style.size());
		assertEquals("false", style.get("window_cancelable"));
		assertEquals("80%", style.get("width"));
		// Only the first = of each pair splits it, so the value stays a=b, and the key keeps its
		// case here.
		final HashMap<String, String> reply = Utilities.string2map("oauth_Token=a=b&x=1", "&", "=", false);
		assertEquals("a=b", reply.get("oauth_Token"));
		// A blank string gives null, not an empty map, which PopupWindow allows for.
		assertNull(Utilities.string2map(" "));

		// Names match without case; values may be double-, single- or un-quoted, ending unquoted
		// at a space or >.
		assertEquals("a.png", Utilities.getAttribute("<img SRC=\"a.png\" alt='x'>", "src"));
		assertEquals("x y", Utilities.getAttribute("<img alt='x y'>", "alt"));
		assertEquals("b.png", Utilities.getAttribute("<img src=b.png>", "src"));
		assertEquals("c.png", Utilities.getAttribute("<img src=c.png alt=x>", "src"));
		assertNull(Utilities.getAttribute("<img>", "src"));
		assertNull(Utilities.getAttribute("<img src=\"a.png>", "src"));

		final TimeZone zone = TimeZone.getDefault();
		final Locale locale = Locale.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
			Locale.setDefault(Locale.US);
			// 27 h 4 min 5 s after the epoch is 1970-01-02 03:04:05 UTC, a Friday, written without
			// leading zeros.
			assertEquals("1970-1-2 Fri 3:4:5", Utilities.timeStamp2dateString(((24 + 3) * 60 + 4) * 60000L + 5000));
		} finally {
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
	}

	@Test
	public void hashesSignaturesAndRandomText() {
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Utilities.md5("abc", true));
		// false keeps the middle 16 hex digits, characters 8 to 23, of the 32-digit hash above.
		assertEquals("3cd24fb0d6963f7d", Utilities.md5("abc", false));
		assertEquals("3nybhbi3iqa8ino29wqQcBydtNk=", Utilities.getHmacSHA1Signature("The quick brown fox jumps over the lazy dog", "key"));
		assertTrue(Utilities.getRandom(32).matches("[a-z]{32}"));
	}

	@Test
	public void playsSoundAndScansMedia() throws Exception {
		final List<DataSource> played = new ArrayList<DataSource>();
		// The provider is consulted for each data source a player is given, so the list shows
		// which files playSound tried.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			synchronized (played) {
				played.add(source);
			}
			return new ShadowMediaPlayer.MediaInfo();
		});
		Utilities.playSound(main, "ftp://example.com/a.mp3");
		Utilities.playSound(main, "file:///sdcard/a.mp3");
		// playSound may finish on another thread, so the test polls up to ten seconds and then
		// waits a little for a late second play.
		final long deadline = System.currentTimeMillis() + 10000;
		while (played.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(10);
		Thread.sleep(100);
		assertEquals(1, played.size());
		assertEquals(DataSource.toDataSource(main, Uri.parse("file:///sdcard/a.mp3")), played.get(0));

		Utilities.scanMediaStore(main);
		Utilities.scanMediaStore(main, "file:///sdcard/a.mp3");
		final List<Intent> broadcasts = shadowOf(main.getApplication()).getBroadcastIntents();
		// With no file a MEDIA_MOUNTED broadcast goes out, with a file a SCAN_FILE for that URL,
		// in call order.
		assertEquals(Intent.ACTION_MEDIA_MOUNTED, broadcasts.get(0).getAction());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(1).getAction());
		assertEquals("file:///sdcard/a.mp3", broadcasts.get(1).getDataString());
	}

}

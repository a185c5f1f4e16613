/*
 * Checks that Main shows a Browser loading the home page or the intent's data; start, which other
 * test classes reuse, builds Main through its lifecycle and returns that Browser.
 */
package sf.sfloveyounx4dz7l7;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torsalor.core.browser.Browser;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/** The Browser that an Activity started with intent shows. */
	public static Browser start(final Intent intent) {
		final Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		// setContentView makes the Browser the first child of the android.R.id.content frame.
		return (Browser) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void startsWithBrowserOnHomeOrIntentData() {
		// A null intent has no data, so app_home is loaded.
		assertEquals("https://www.example.com/", shadowOf(start(null)).getLastLoadedUrl());
		final Intent intent = new Intent().setData(Uri.parse("https://www.example.com/news.html"));
		assertEquals("https://www.example.com/news.html", shadowOf(start(intent)).getLastLoadedUrl());
	}

}

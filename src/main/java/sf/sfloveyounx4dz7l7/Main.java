/*
 * Shows a Browser as the whole screen and loads the launching intent's data URI, or the app_home
 * string when the intent carries none.
 */
package sf.sfloveyounx4dz7l7;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import torsalor.core.browser.Browser;

public class Main extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Browser browser = new Browser(this);
		setContentView(browser);
		final Uri data = getIntent().getData();
		browser.loadUrl((data == null) ? getString(R.string.app_home) : data.toString());
	}

}

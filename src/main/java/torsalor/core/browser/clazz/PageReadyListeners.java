package torsalor.core.browser.clazz;

import android.content.Context;

import java.util.ArrayList;

import torsalor.core.browser.Browser;

/** Listeners that the Browser runs when a page has finished loading. */
public class PageReadyListeners extends ArrayList<PageReadyListeners.PageReadyListener> {

	public abstract static class PageReadyListener {

		public abstract void run(Context context, Browser browser, String url);
	}

	public void run(final Context context, final Browser browser, final String url) {
		// Runs in insertion order; an exception skips later listeners, and adding a listener
		// mid-run throws ConcurrentModificationException.
		for (final PageReadyListener listener : this) listener.run(context, browser, url);
	}

}

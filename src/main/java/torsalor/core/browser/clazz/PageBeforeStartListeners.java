package torsalor.core.browser.clazz;

import java.util.ArrayList;

import torsalor.core.browser.Browser;

/** Listeners that the Browser runs when a page starts loading. */
public class PageBeforeStartListeners extends ArrayList<PageBeforeStartListeners.PageBeforeStartListener> {

	public abstract static class PageBeforeStartListener {

		public abstract void run(Browser browser, String url);
	}

	public void run(final Browser browser, final String url) {
		// Runs in insertion order; a throwing listener stops the rest, and adding one during the
		// run throws ConcurrentModificationException.
		for (final PageBeforeStartListener listener : this) listener.run(browser, url);
	}

}

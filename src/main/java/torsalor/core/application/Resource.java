package torsalor.core.application;

import android.content.Context;

/** The app's own resources, addressed by URLs with the scheme prefix. */
public class Resource {

	/**
	 * The value is the scheme of URLs such as resource:index.html.
	 */
	public final String prefix = "resource";

	public Resource(final Context context) {
	}

}

package torsalor.core.browser.clazz;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;

import sf.sfloveyounx4dz7l7.R;

/** The domains whose pages open in the app; a domain covers its subdomains. */
public class DomainWhiteList {

	private final Context mContext;
	private final ArrayList<String> mDomains = new ArrayList<String>();

	public DomainWhiteList(final Context context) {
		mContext = context;
	}

	/** Adds the app's own domain, the host of app_home. */
	public void inherit() {
		final String host = Uri.parse(mContext.getString(R.string.app_home)).getHost();
		// Lowercased here so isValidUrl compares without case; an app_home with no host adds
		// nothing.
		if (host != null) mDomains.add(host.toLowerCase());
	}

	public boolean isValidUrl(final String urlString) {
		final String host = Uri.parse(urlString).getHost();
		if (host == null) return false;
		final String lc = host.toLowerCase();
		for (final String domain : mDomains) {
			if (lc.equals(domain) || lc.endsWith("." + domain)) return true;
		}
		return false;
	}

}

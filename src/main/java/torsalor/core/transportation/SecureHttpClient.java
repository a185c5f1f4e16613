package torsalor.core.transportation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import torsalor.core.browser.Browser;

/** Requests over HTTPS for the Browser's code; an HTTP error status throws an IOException. */
public class SecureHttpClient {

	public SecureHttpClient(final Browser browser) {
	}

	/** Returns the body of a GET of url as UTF-8 text. */
	public String get(final String url) throws IOException {
		final HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
		try {
			// An error status throws here before any body is read; the finally block still
			// disconnects.
			final InputStream is = connection.getInputStream();
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			final byte[] reader = new byte[1024];
			for (int length = is.read(reader); length >= 0; length = is.read(reader))
				os.write(reader, 0, length);
			is.close();
			return os.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}

}

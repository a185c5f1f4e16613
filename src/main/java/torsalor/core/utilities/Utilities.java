package torsalor.core.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import net.iharder.Base64;

import torsalor.core.application.Resource;
import torsalor.core.browser.Browser;
import torsalor.core.browser.clazz.DomainWhiteList;
import torsalor.core.widget.Div;

/**
 * Has no fields, so each call stands alone and shares no state with other calls.
 */
public class Utilities {

	/**
	 * Both URIs must pass the prepare checks: the source must be an existing readable regular
	 * file, and missing parent folders of the destination are created. A rejected URI or any I/O
	 * exception gives false.
	 */
	public static boolean copy(final String original, final String destination) {
		final File originalFile = prepareReadFile(original);
		final File destinationFile = prepareWriteFile(destination);
		if ((originalFile == null) || (destinationFile == null)) return false;
		boolean result = false;
		try {
			final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(originalFile));
			// The whole source is held in memory before any byte is written, with the buffer sized
			// by available() and filled by one read call.
			final byte[] buffer = new byte[bis.available()];
			bis.read(buffer);
			final FileOutputStream fos = new FileOutputStream(destinationFile);
			fos.write(buffer);
			bis.close();
			fos.close();
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static boolean copyAssetToExternalStorage(final Context context, final String assetName, final String targetName) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return false;
		final byte[] content = getAssetContent(context, assetName);
		if (content == null) return false;
		return putContent(targetName, content);
	}

	public static final void downloadByDefault(final Browser browser, String urlString) {
		// A relative link is resolved against the browser first, so only the scheme of the
		// absolute form is checked.
		urlString = browser.urlListeners.getAbsoluteUrl(urlString);
		final Uri uri = Uri.parse(urlString);
		final String type = uri.getScheme();
		if ((type == null) || (!type.equals("http") && !type.equals("https"))) {
			browser.exception("Download", urlString + ":Invalid url.");
			return;
		}
		final Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		// NEW_TASK lets startActivity work even when the browser's context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(uri);
		browser.getContext().startActivity(intent);
	}

	/**
	 * Copies the asset in 1024-byte chunks until read returns -1, so the full length is captured.
	 * An empty asset gives a zero-length array, while an asset that cannot be opened gives null.
	 */
	public static byte[] getAssetContent(final Context context, final String assetName) {
		final AssetManager am = context.getResources().getAssets();
		byte[] result = null;
		try {
			final InputStream is = am.open(assetName);
			final ByteArrayOutputStream os = new ByteArrayOutputStream();
			if (is != null) {
				final byte[] reader = new byte[1024];
				for (int length = is.read(reader); length >= 0; length = is.read(reader))
					os.write(reader, 0, length);
				is.close();
				result = os.toByteArray();
			}
		} catch (IOException e) {
			result = null;
		}
		return result;
	}

	/**
	 * Searches the trimmed text for the last "key=" written all in lower case or all in upper
	 * case, so a mixed-case form such as Src= is not found. If both forms occur, the later one
	 * wins. Example: "<img src=a.png width=10>" with key "src" leaves "a.png width=10>". The space
	 * is at 5 and '>' is at 14, so the value is "a.png".
	 */
	public static String getAttribute(final String originalString, final String key) {
		final String srcString = originalString.trim();
		String value = null;
		final int srcIndex = Math.max(srcString.lastIndexOf(key.toLowerCase() + "="), srcString.lastIndexOf(key.toUpperCase() + "="));
		if (srcIndex < 0) return null;
		final String valueString = srcString.substring(srcIndex + key.length() + 1);
		// A quoted value runs up to the next matching quote. With no closing quote the result is
		// null.
		if (valueString.startsWith("'")) {
			final String left = valueString.substring(1);
			if (left.indexOf("'") >= 0) value = left.substring(0, left.indexOf("'"));
		} else if (valueString.startsWith("\"")) {
			final String left = valueString.substring(1);
			if (left.indexOf("\"") >= 0) value = left.substring(0, left.indexOf("\""));
		} else {
			int valueIndex = valueString.indexOf(" ");
			final int tagEndIndex = valueString.indexOf(">");
			if ((valueIndex >= 0) || (tagEndIndex >= 0)) {
				// With no space, the value ends at '>' (when '>' is past position 0). With both
				// present, it ends at whichever comes first. A space at position 0 with no '>', or
				// a '>' at position 0 with no space, makes the minimum -1, and the result stays
				// null.
				if ((valueIndex < 0) && (tagEndIndex > 0)) {
					valueIndex = tagEndIndex;
				} else if ((valueIndex <= 0) || (tagEndIndex >= 0)) {
					valueIndex = Math.min(valueIndex, tagEndIndex);
				}
			} else {
				// With neither a space nor '>', the value is everything after the '='.
				valueIndex = valueString.length();
			}
			if (valueIndex >= 0) {
				value = valueString.substring(0, valueIndex);
			}
		}
		return value;
	}

	/**
	 * Decodes only files that pass prepareReadFile. BitmapFactory returns null for content it
	 * cannot decode, and that null is passed on.
	 */
	public static final Bitmap getBitmap(final String fileName) {
		final File file = prepareReadFile(fileName);
		if (file == null) return null;
		Bitmap result = null;
		try {
			result = BitmapFactory.decodeFile(file.getAbsolutePath());
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	/**
	 * Captures the div's current rendering through its drawing cache. Destroying the cache after
	 * enabling it makes getDrawingCache rebuild it from what is shown now. Problems are reported
	 * through browser.exception only when browser is non-null, and null is returned.
	 */
	public static final Bitmap getBitmap(final Browser browser, final Div div) {
		if (div == null) {
			if (browser != null) browser.exception("Get Bitmap", "Null div.");
			return null;
		}
		Bitmap bitmap = null;
		try {
			div.setDrawingCacheEnabled(true);
			div.destroyDrawingCache();
			bitmap = div.getDrawingCache();
			if ((bitmap == null) && (browser != null)) {
				browser.exception("Get Bitmap", "Null bitmap.");
			}
		} catch (Exception e) {
			if (browser != null) browser.exception("Get Bitmap", e.getLocalizedMessage());
			bitmap = null;
		}
		return bitmap;
	}

	public static boolean getBoolean(final String s, final boolean defaultValue) {
		try {
			// Only "true" or "false" in any letter case are parsed. "yes", "1" and null all give
			// defaultValue.
			if (!"true".equalsIgnoreCase(s) && !"false".equalsIgnoreCase(s)) return defaultValue;
			return Boolean.parseBoolean(s);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Sizes the array with available() and fills it in one read. A rejected URI or an exception
	 * gives null.
	 */
	public static byte[] getContent(final String fileName) {
		final File file = prepareReadFile(fileName);
		if (file == null) return null;
		byte[] result = null;
		try {
			final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			result = new byte[bis.available()];
			bis.read(result);
			bis.close();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public static double getDouble(final String s, final double defaultValue) {
		try {
			// Every "px" is removed wherever it appears, and a trailing % divides by 100. So
			// "12PX" gives 12.0, "50%" gives 0.5, and null or unparsable text gives defaultValue.
			final String number = s.toLowerCase().trim().replaceAll("px", "");
			if (number.endsWith("%")) {
				return Double.parseDouble(number.substring(0, number.length() - 1)) / 100d;
			} else {
				return Double.parseDouble(number);
			}
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Same px removal and percent scaling as getDouble, in float: "150%" gives 1.5f.
	 */
	public static float getFloat(final String s, final float defaultValue) {
		try {
			final String number = s.toLowerCase().trim().replaceAll("px", "");
			if (number.endsWith("%")) {
				return Float.parseFloat(number.substring(0, number.length() - 1)) / 100f;
			} else {
				return Float.parseFloat(number);
			}
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Both strings are turned into bytes with the platform default charset. The 20-byte MAC is
	 * Base64-encoded into 28 characters. On failure the result is "[Exception]" plus the message,
	 * not an exception, so callers can tell failure from a signature only by that prefix.
	 */
	public static String getHmacSHA1Signature(final String baseString, final String keyString) {
		try {
			final Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(keyString.getBytes(), "HmacSHA1"));
			final byte[] rawHmac = mac.doFinal(baseString.getBytes());
			return Base64.encodeBytes(rawHmac);
		} catch (Exception e) {
			return "[Exception]" + e.getLocalizedMessage();
		}
	}

	/**
	 * There is no percent handling here, so "50%" or "1.5" falls back to defaultValue.
	 */
	public static int getInt(final String s, final int defaultValue) {
		try {
			return Integer.parseInt(s.toLowerCase().trim().replaceAll("px", ""));
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/**
	 * Same parsing as getInt but into a long.
	 */
	public static long getLong(final String s, final long defaultValue) {
		try {
			return Long.parseLong(s.toLowerCase().trim().replaceAll("px", ""));
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	public static String getRandom(final int length) {
		final char[] text = new char[length];
		final Random random = new Random();
		for (int i = 0; i < length; i++) {
			// 97 is 'a' and nextInt(26) gives 0 to 25, so each character is a lower-case letter
			// from 'a' to 'z'. A length of 0 gives an empty string.
			text[i] = (char) (97 + random.nextInt(26));
		}
		return new String(text);
	}

	/**
	 * Builds an explicit intent aimed at the activity at index 0 of the list PackageManager
	 * reports for this package, with data as its URI. Only that activity list is read from the
	 * lookup. Any exception, such as an empty activity list, gives null.
	 */
	public static final Intent getStartMeIntent(final Context context, final String data) {
		try {
			final PackageManager pm = context.getPackageManager();
			final String packageName = context.getPackageName();
			final PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_URI_PERMISSION_PATTERNS | PackageManager.GET_PERMISSIONS | PackageManager.GET_UNINSTALLED_PACKAGES);
			final ComponentName component = new ComponentName(packageName, packageInfo.activities[0].name);
			final Intent intent = new Intent();
			intent.setComponent(component);
			intent.setData(Uri.parse(data));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// CLEAR_TOP brings a running instance forward and closes activities above it, instead
			// of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			return intent;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Hashes the default-charset bytes of s and returns 32 lower-case hex digits. When
	 * returnFullLength is false it returns characters 8 to 23, which is the hex of digest bytes 4
	 * to 11. Failure gives an empty string.
	 */
	public static String md5(final String s, final boolean returnFullLength) {
		try {
			final MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			final byte[] messageDigest = digest.digest();
			final StringBuffer hexString = new StringBuffer("");
			for (int i = 0; i < messageDigest.length; i++) {
				int data = messageDigest[i];
				// Bytes are signed, so adding 256 maps -1 to 255 and toHexString gives "ff". A
				// value below 0x10 gets a leading zero, so 10 becomes "0a" and each byte is always
				// two characters.
				if (data < 0) data = data + 256;
				if (data < 0x10) hexString.append("0");
				hexString.append(Integer.toHexString(data));
			}
			if (returnFullLength) {
				return hexString.toString();
			} else {
				return hexString.toString().substring(8, 24);
			}
		} catch (Exception nsae) {
			return "";
		}
	}

	/**
	 * Null, empty or schemeless strings and unlisted schemes do nothing. Any exception from
	 * launching, such as no activity handling the intent, is caught and ignored.
	 */
	public static final void open(final Context context, final String urlString) {
		if ((urlString == null) || (urlString.compareTo("") == 0)) return;
		final Uri uri = Uri.parse(urlString);
		final String type = uri.getScheme();
		if (type == null) return;
		// The whitelist is loaded for every call, but only the http and https branch uses it.
		final DomainWhiteList scopes = new DomainWhiteList(context);
		scopes.inherit();
		try {
			// The dialer opens with the number filled in. No call is placed.
			if (type.equals("tel")) { //Use dialing keyboard.
				final Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(uri);
				context.startActivity(intent);
			} else if (type.equals("mailto")) { //Open default mail program.
				final Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(uri);
				context.startActivity(intent);
			} else if (type.equals("smsto")) {
				final Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_SENDTO);
				intent.setData(uri);
				context.startActivity(intent);
			} else if (type.equals("file")) {
				final String lc = urlString.toLowerCase();
				final File file = new File(uri.getSchemeSpecificPart());
				if (file.isDirectory() || lc.endsWith("html") || lc.endsWith("htm") || lc.endsWith("xml") || lc.endsWith("smil") || lc.endsWith("jpg") || lc.endsWith("jpeg") || lc.endsWith("png") || lc.endsWith("gif") || lc.endsWith("txt")) {
					startMe(context, urlString);
				} else {
					final Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					// The extension is mapped to a MIME type, for example "pdf" to
					// "application/pdf". An unknown extension gives a null type, and the intent
					// then carries only the URI.
					final String ext = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(urlString));
					intent.setDataAndType(uri, ext);
					context.startActivity(intent);
				}
			} else if (type.equals("http") || type.equals("https")) {
				// Whitelisted web addresses open inside this app, and all others go to an external
				// viewer.
				if ((scopes != null) && scopes.isValidUrl(urlString)) {
					startMe(context, urlString);
				} else {
					//Open a web document using default http program.
					final Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setData(uri);
					context.startActivity(intent);
				}
			} else if (type.equals("database") || type.equals("push") || type.equals(new Resource(context).prefix)) { //Start a new activity.
				startMe(context, urlString);
			}
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Plays the URI once on the music stream. AsyncPlayer works on its own thread, so the method
	 * returns at once. Schemes other than http, https, rtsp and file are ignored, and errors are
	 * caught and dropped.
	 */
	public static final void playSound(final Context context, final String uriString) {
		try {
			final Uri uri = Uri.parse(uriString);
			if (uri == null) return;
			final String type = uri.getScheme();
			if ((type == null) || (!type.equals("http") && !type.equals("https") && !type.equals("rtsp") && !type.equals("file"))) return;
			final AsyncPlayer player = new AsyncPlayer("");
			player.play(context, uri, false, AudioManager.STREAM_MUSIC);
		} catch (Exception ex) {
			return;
		}
	}

	public static File prepareReadFile(final String fileUriString) {
		if (fileUriString == null) return null;
		if (fileUriString.trim().equals("")) return null;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		if (!fileUriString.toLowerCase().startsWith("file://")) return null;
		final Uri uri = Uri.parse(fileUriString);
		final File file = new File(uri.getPath());
		if (!file.exists()) return null;
		if (!file.isFile()) return null;
		if (!file.canRead()) return null;
		return file;
	}

	/**
	 * A new target is not created here; the caller's stream creates it. When its parent is
	 * missing, the folders are made and the File is returned with no write check. An existing
	 * parent must be a writable directory, and an existing target must be a writable regular file.
	 */
	public static File prepareWriteFile(final String fileUriString) {
		if (fileUriString == null) return null;
		if (fileUriString.trim().equals("")) return null;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
		if (!fileUriString.toLowerCase().startsWith("file://")) return null;
		final Uri uri = Uri.parse(fileUriString);
		final File file = new File(uri.getPath());
		if (!file.exists()) {
			final File folder = file.getParentFile();
			if (!folder.exists()) {
				if (folder.mkdirs()) {
					return file;
				} else {
					return null;
				}
			}
			if (!folder.isDirectory()) return null;
			if (!folder.canWrite()) return null;
			return file;
		} else {
			if (!file.isFile()) return null;
			if (!file.canWrite()) return null;
			return file;
		}
	}

	/**
	 * Replaces the whole file rather than appending. The stream opens before the write, so a
	 * failed write can leave the target empty.
	 */
	public static boolean putContent(final String fileName, final byte[] content) {
		final File file = prepareWriteFile(fileName);
		if (file == null) return false;
		boolean result = false;
		try {
			final FileOutputStream fos = new FileOutputStream(file);
			fos.write(content);
			fos.close();
			result = true;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public static void scanMediaStore(final Context context) {
		// Broadcasts a media-mounted event for the whole external storage root so the media
		// scanner indexes it again.
		final Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
		context.sendBroadcast(intent);
	}

	public static void scanMediaStore(final Context context, final String uriString) {
		// Asks the media scanner to index the single file at uriString.
		final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uriString));
		context.sendBroadcast(intent);
	}

	public static final void startMe(final Context context, final String data) {
		final Intent intent = Utilities.getStartMeIntent(context, data);
		// Nothing launches when the intent could not be built. Exceptions from startActivity are
		// not caught here.
		if (intent != null) context.startActivity(intent);
	}

	public static HashMap<String, String> string2map(final String mapString) {
		// Uses ';' between entries and ':' between key and value, with keys normalized.
		// "Font-Size: 12px; color:red" gives font_size=12px and color=red.
		return string2map(mapString, ";", ":", true);
	}

	public static HashMap<String, String> string2map(final String mapString, final String mapSplit, final String itemSplit, final boolean lowerCaseKey) {
		// Null or blank input gives null, not an empty map.
		if ((mapString == null) || mapString.trim().equals("")) return null;
		final HashMap<String, String> map = new HashMap<String, String>();
		// split treats mapSplit as a regular expression, so a separator such as "|" or "." needs
		// escaping.
		final String[] keyValues = mapString.split(mapSplit);
		for (int i = 0; i < keyValues.length; i++) {
			// Entries without itemSplit, or that start with it, are skipped. A repeated key keeps
			// its last value.
			if (keyValues[i].indexOf(itemSplit) > 0) {
				String key = keyValues[i].substring(0, keyValues[i].indexOf(itemSplit));
				// Keys are trimmed only when lowerCaseKey is set. The replacement turns each '-'
				// into '_'.
				if (lowerCaseKey) key = key.trim().toLowerCase().replaceAll("\\-", "\\_");
				// The value starts one character after the first separator, so "a:b:c" gives
				// "b:c". With a longer itemSplit, the rest of the separator stays at the front of
				// the value.
				final String value = keyValues[i].substring(keyValues[i].indexOf(itemSplit) + 1).trim();
				map.put(key, value);
			}
		}
		return map;
	}

	public static final String timeStamp2dateString(final long timeStamp) {
		final Date date = new Date(timeStamp);
		// Uses the default locale and time zone. M, d, H, m and s are not zero-padded, and E gives
		// the short weekday name.
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d E H:m:s");
		return formatter.format(date);
	}

}

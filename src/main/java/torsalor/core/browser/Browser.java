/*
 * Wraps WebView so other code can hook into page loads: its client passes each page start and each
 * finished page to the two listener lists, in the order they were added. Errors are logged and,
 * while allowErrorDialog holds, also shown in an alert. That alert and the ProgressDialog are
 * posted through the hosting Activity's UI thread.
 */
package torsalor.core.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URL;

import torsalor.core.browser.clazz.PageBeforeStartListeners;
import torsalor.core.browser.clazz.PageReadyListeners;

public class Browser extends WebView {

	public final ProgressDialog progressDialog = new ProgressDialog();
	public final UrlListeners urlListeners = new UrlListeners();
	public final PageBeforeStartListeners pageBeforeStartListeners = new PageBeforeStartListeners();
	public final PageReadyListeners pageReadyListeners = new PageReadyListeners();
	public boolean allowErrorDialog = true;

	public Browser(final Context context) {
		super(context);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
				pageBeforeStartListeners.run(Browser.this, url);
			}

			@Override
			public void onPageFinished(final WebView view, final String url) {
				pageReadyListeners.run(getContext(), Browser.this, url);
			}
		});
	}

	public void exception(final String title, final Exception e) {
		exception(title, String.valueOf(e));
	}

	/** Logs the error and, when allowErrorDialog, shows it in a dialog; may be called from any thread. */
	public void exception(final String title, final String message) {
		Log.e("Browser", title + ": " + message);
		// The error is always logged; the flag only suppresses the dialog.
		if (!allowErrorDialog) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}

	/**
	 * Throws ClassCastException if the Browser was built on a Context that is not an Activity.
	 */
	private void runOnUiThread(final Runnable runnable) {
		((Activity) getContext()).runOnUiThread(runnable);
	}

	/** A progress dialog over the Browser that worker threads may show and hide. */
	public class ProgressDialog {

		private android.app.ProgressDialog mDialog = null;

		public void show(final String message) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Created on the first show and reused after that, so later calls only change
					// its message.
					if (mDialog == null) mDialog = new android.app.ProgressDialog(getContext());
					mDialog.setMessage(message);
					mDialog.show();
				}
			});
		}

		public void hide() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Does nothing if show was never called; the dialog is kept for the next show.
					if (mDialog != null) mDialog.dismiss();
				}
			});
		}
	}

	public class UrlListeners {

		/** Resolves url against the page shown; returns it unchanged when it can't be resolved. */
		public String getAbsoluteUrl(final String url) {
			try {
				return new URL(new URL(getUrl()), url).toString();
			} catch (Exception e) {
				return url;
			}
		}
	}

}

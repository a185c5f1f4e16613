package torsalor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.LinearLayout;

import java.util.HashMap;

import torsalor.core.browser.Browser;
import torsalor.core.utilities.Utilities;

/**
 * A window over the parent Browser: a child Browser on url, with mBottomLayout under it for the
 * caller's buttons. style is read with Utilities.string2map; "window-cancelable:false;" keeps the
 * back key from closing it.
 */
public class PopupWindow {

	public final Browser mChild;
	public final LinearLayout mBottomLayout;
	private final Dialog mDialog;
	private final String mUrl;

	public PopupWindow(final Browser parent, final String name, final String url, final String style, final DialogInterface.OnDismissListener onDismissListener) {
		final Context context = parent.getContext();
		final HashMap<String, String> styles = Utilities.string2map(style);
		mUrl = url;
		mChild = new Browser(context);
		mBottomLayout = new LinearLayout(context);
		final LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Height 0 with weight 1 gives the child Browser all the space above the wrap-content
		// bottom bar.
		layout.addView(mChild, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1f));
		layout.addView(mBottomLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		mDialog = new Dialog(context, android.R.style.Theme_NoTitleBar);
		mDialog.setContentView(layout);
		// A blank style gives a null map and keeps the dialog cancelable; only the value "false"
		// blocks the back key.
		mDialog.setCancelable((styles == null) || !"false".equals(styles.get("window_cancelable")));
		mDialog.setOnDismissListener(onDismissListener);
	}

	public void start() {
		// The constructor only builds views; nothing loads or shows until start.
		mChild.loadUrl(mUrl);
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

}

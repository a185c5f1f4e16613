package torsalor.core.widget;

import android.content.Context;
import android.widget.FrameLayout;

/** A container view of a page. */
public class Div extends FrameLayout {

	/**
	 * Tests snapshot it with Utilities.getBitmap after measuring and laying it out.
	 */
	public Div(final Context context) {
		super(context);
	}

}

package cld.navi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The handwriting pad the engine draws into; hwOffsetx/hwOffsety place it on the main screen.
 */
public class HandwriteView extends View {
	public static int hwOffsetx = 0;
	public static int hwOffsety = 0;

	public HandwriteView(Context context) {
		super(context);
	}

	public HandwriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public native int InitFieldAndMethod();

	public void freeReference() {
	}
}

/*
 * Wraps the text clipboard service for a context; GetClip and HasClip each fetch the
 * ClipboardManager on first use and reuse it afterwards.
 */
package info.backx.xtreamertvutility;

import android.content.Context;
import android.text.ClipboardManager;

public class EclairHelper {
	ClipboardManager cm;

	Context ctx;

	CharSequence GetClip() {
		if (cm == null) {
			cm = (ClipboardManager) ctx
					.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		return cm.getText();
	}

	boolean HasClip() {
		if (cm == null) {
			cm = (ClipboardManager) ctx
					.getSystemService(Context.CLIPBOARD_SERVICE);
		}
		return cm.hasText();
	}

	public EclairHelper(Context context) {
		ctx = context;
	}
}

/*
 * Base activity that adds hideSoftBoard, which closes the soft keyboard for the focused view and
 * does nothing when no view has focus.
 */
package com.norteren.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class JikeActivity extends Activity {

	public void hideSoftBoard() {
		View view = getCurrentFocus();
		if (view != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}

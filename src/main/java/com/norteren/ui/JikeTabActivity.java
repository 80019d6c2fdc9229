/*
 * Tab-host base with the same hideSoftBoard as JikeActivity, which does nothing when no view has
 * focus, plus toast helpers. toast simply delegates to toastShort, so both show a short toast.
 */
package com.norteren.ui;

import android.app.TabActivity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class JikeTabActivity extends TabActivity {

	public void toast(CharSequence message) {
		toastShort(message);
	}

	public void toastShort(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void hideSoftBoard() {
		View view = getCurrentFocus();
		if (view != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}

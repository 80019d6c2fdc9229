/*
 * ActivityGroup base that gives subclasses toast helpers; toast uses the short duration and
 * toastLong the long one.
 */
package com.norteren.ui;

import android.app.ActivityGroup;
import android.widget.Toast;

public class JikeActivityGroup extends ActivityGroup {
	
	public void toast(CharSequence message) {
		toastShort(message);
	}
	
	public void toastShort(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	public void toastLong(CharSequence message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}

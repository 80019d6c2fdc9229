/*
 * Dialog that uses the JikeDialog style and shows the wait_dialog layout, set in onCreate so the
 * layout is inflated when the dialog is first created.
 */
package com.norteren.jikenews.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.norteren.jikenews.R;

public class JikeDialog extends Dialog {

	public JikeDialog(Context context) {
		super(context,R.style.JikeDialog);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wait_dialog);
	}
}

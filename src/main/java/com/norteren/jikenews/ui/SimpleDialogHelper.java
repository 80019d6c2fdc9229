/*
 * Wraps an AlertDialog.Builder, which the constructor fills with a title, an optional icon, an
 * optional text body and up to three buttons. Each button reports its index through OnClick to the
 * listener set with setSimpleDialogHelperListener. setView can replace the body before show()
 * builds and displays the dialog.
 */
package com.norteren.jikenews.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.norteren.jikenews.R;

public class SimpleDialogHelper {
	
	private AlertDialog.Builder builder = null;
	private SimpleDialogHelperListener listener = null;
	
	public static final int ICON_APP   = 0;
	public static final int ICON_INFO  = 1;
	public static final int ICON_ALERT = 2;
	/**
	 * Any icon value other than ICON_APP, ICON_INFO or ICON_ALERT, including NO_ICON, leaves the
	 * dialog without an icon.
	 */
	public static final int NO_ICON    = -1;
	
	public SimpleDialogHelper(String title,String[] btnLable,Context context){
		this(title,btnLable,NO_ICON,context);
	}
	
	public SimpleDialogHelper(String title,String[] btnLable,int icon,Context context){
		this(title,null,btnLable,icon,context);
	}

	public SimpleDialogHelper(String title,String content,String[] btnLable,int icon,Context context){
		builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		switch(icon) {
		case ICON_APP: {
			builder.setIcon(R.drawable.icon);
			break;
		}
		case ICON_INFO: {
			builder.setIcon(android.R.drawable.ic_dialog_info);
			break;
		}
		case ICON_ALERT: {
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			break;
		}
		}
		
		// A null content adds no body, leaving only the title and buttons unless setView is called
		// later.
		if (content != null) {
			TextView tv = new TextView(context);
			tv.setTextSize(15);
			tv.setText(content);
			builder.setView(tv);
		}
		
		// 按钮顺序：0为确定，1为中间，2为取消
		for (int i=0;i<btnLable.length;i++) {
			if (i==0){
				builder.setPositiveButton(btnLable[0],new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						OnClick(0);
					}
				});
			} else if (i==1){
				builder.setNeutralButton(btnLable[1],new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						OnClick(1);
					}
				});
			} else if (i==2){
				builder.setNegativeButton(btnLable[2],new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						OnClick(2);
					}
				});
			}
		}
	}
	
	public void setView(View view){
		builder.setView(view);
	}
	
	public void show(){
		builder.show();
	}
	
	public void setSimpleDialogHelperListener(SimpleDialogHelperListener listener){
		this.listener = listener;
	}
	
	/**
	 * The listener is read at click time, so it can be set after show(). With no listener a tap is
	 * ignored.
	 */
	public void OnClick(int position){
		if (listener!=null){
			listener.OnClick(position);
		}
	}
	
	public interface SimpleDialogHelperListener{
		abstract void OnClick(int position);
	}
}

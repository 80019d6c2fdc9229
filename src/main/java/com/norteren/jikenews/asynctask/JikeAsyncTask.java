/*
 * Base class for the app's network tasks. It holds the server and image host addresses and can
 * show a JikeDialog while a task runs. It also gives subclasses helpers to tag request URLs and to
 * cache responses in files. Subclasses implement doInBackground to build a result and onPostExec
 * to consume it. onPostExecute passes the result to onPostExec before dismissing the dialog, and
 * onCancelled dismisses the dialog only if it is still showing.
 */
package com.norteren.jikenews.asynctask;

import android.app.Dialog;
import android.content.Context;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.ui.view.JikeDialog;
import com.norteren.utils.FileHelper;

import java.io.IOException;
import java.net.URLEncoder;

public abstract class JikeAsyncTask<Result> extends AsyncTask<Object , Result>{
	/**
	 * Mutable statics shared by every task; subclasses start each request URL with host.
	 */
	public static String host = "http://mnews.newsapp.example/server";
	public static String imgHost = "http://img.imagecdn.example";
	private final boolean show;
	private Dialog dialog = null;
	protected final Context context;

	protected JikeAsyncTask(Context context , boolean show) {
		super();
		this.show = show;
		this.context = context;
	}

	protected JikeAsyncTask(Context context) {
		this(context  , false);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A null context suppresses the dialog even when show is true.
		if (show && context != null) {
			dialog = new JikeDialog(context);
			dialog.show();
		}
	}

	@Override
	protected void onPostExecute(Result result) {
		super.onPostExecute(result);
		onPostExec(result);
		// Any exception from dismiss is ignored, and the field is cleared either way so a second
		// call does nothing.
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {
			}
			dialog = null;
		}
	}

	protected abstract void onPostExec(Result result);

	protected abstract Result doInBackground();
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
			dialog = null ;
		}
	}
	
	
	/**
	 * Appends with '&', so url must already carry a query: host + "/hotArea?m=hot&pageSize=10"
	 * becomes host + "/hotArea?m=hot&pageSize=10&uidi=<device id>&mvendor=<vendor>".
	 */
	protected String dealUrl(String url) {
		StringBuffer sb = new StringBuffer(url);
		sb.append("&uidi=").append(Jike.getDeviceId(context)).append("&mvendor=").append(Jike.mobileVendor);
		return sb.toString();
	}
	
	
	/**
	 * The key is URL-encoded so that any string, usually a full request URL, can serve as a
	 * FileHelper name.
	 */
	protected void writeCache(String key , String value){
		key = URLEncoder.encode(key);
		FileHelper f = new FileHelper(context, key);
		try {
			f.write(value.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns an empty string, not null, when the read fails or yields null, so a caller parsing
	 * the result as JSON gets a JSONException instead of a null.
	 */
	protected String readCache(String key){
		key = URLEncoder.encode(key);
		FileHelper f = new FileHelper(context, key);
		byte[] b = null;
		try {
			b = f.read();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b == null ? "" : new String(b);
	}
	
	protected void writeCacheBytes(String key ,byte[] bytes){
		key = URLEncoder.encode(key);
		FileHelper f = new FileHelper(context, key);
		try {
			f.write(bytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike readCache, this returns null when nothing could be read.
	 */
	protected byte[] readCacheBytes(String key){
		key = URLEncoder.encode(key);
		FileHelper f = new FileHelper(context, key);
		byte[] b = null;
		try {
			b = f.read();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
	
}

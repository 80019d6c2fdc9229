/*
 * Downloads raw bytes from a URL given by the caller, after dealUrl appends the device fields, and
 * returns them in an ApiResult.
 */
package com.norteren.jikenews.asynctask.impl;

import android.content.Context;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.result.ApiResult;

public abstract class DownloadAsyncTast extends JikeAsyncTask<ApiResult<byte[]>>{

	private String url;
	
	public DownloadAsyncTast(Context context , String url) {
		super(context);
		this.url = url;
	}

	@Override
	public final ApiResult<byte[]> doInBackground() {
		ApiResult<byte[]> result = null;
		// The URL must already contain a '?' query, because dealUrl appends with '&'.
		url = dealUrl(url);
		HttpNetClient httpNetClient = new HttpNetClient(context);
		try {
			byte[] asBytesByGet = httpNetClient.asBytesByGet(url);
			// A null body is turned into an exception so that it shares the catch-all "net error"
			// path with every other failure.
			if(asBytesByGet == null){
				throw new NullPointerException();
			}
			result = ApiResult.getApiResult(asBytesByGet);
		} catch (Exception e) {
			result = ApiResult.getErrResult("net error");
		}
		return result;
	}

}

/*
 * Fetches the full text of one "today" article by its id and returns it as an ApiResult of
 * TodayContent. onPreExecute cancels the task with a toast when NetworkUtil reports -1 or 0.
 * Otherwise doInBackground requests "/today?m=content&id=" plus the docId and copies the reply's
 * title, content and score. Network failures give "net error", and JSON failures give "json error"
 * plus a toast on the UI thread.
 */
package com.norteren.jikenews.asynctask.impl;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.TodayContent;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.utils.NetworkUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class TodayContentAsyncTast extends
		JikeAsyncTask<ApiResult<TodayContent>> {
	private String docId;

	public TodayContentAsyncTast(Context context, String docId) {
		super(context);
		this.docId = docId;
	}

	public TodayContentAsyncTast(Context context, String docId, boolean show_dialog) {
		super(context,show_dialog);
		this.docId = docId;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		int networkType = NetworkUtil.getNetworkType(context);
		if(networkType==-1||networkType==0){
			Toast.makeText(context, "请检查网络设置", Toast.LENGTH_LONG).show();
			this.cancel(true);
		}
	}

	@Override
	public final ApiResult<TodayContent> doInBackground() {
		ApiResult<TodayContent> result;

		// docId is appended as given, without URL encoding.
		String url = new StringBuffer(host).append("/today?m=content")
				.append("&id=").append(docId).toString();

		url = dealUrl(url);

		HttpNetClient httpNetClient = new HttpNetClient(context);
		try {
			String data = httpNetClient.asStringByGet(url);
			JSONObject object = new JSONObject(data);
			TodayContent todayContent = new TodayContent();
			// docId comes from the request, not the reply, so the result always carries the id
			// that was asked for.
			todayContent.docId = docId;
			todayContent.title = object.optString("title");
			todayContent.content = object.optString("content");
			todayContent.score = object.optString("score");
			result = ApiResult.getApiResult(todayContent);
		} catch (IOException e) {
			e.printStackTrace();
			result = ApiResult.getErrResult("net error");
		} catch (JSONException e) {
			// Posting through the Activity requires the task's context to be one; the toast then
			// runs on the UI thread.
			e.printStackTrace();
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "获取数据异常,请检查网络连接",
							Toast.LENGTH_LONG).show();
				}
			});
			result = ApiResult.getErrResult("json error");
		}

		return result;
	}
}

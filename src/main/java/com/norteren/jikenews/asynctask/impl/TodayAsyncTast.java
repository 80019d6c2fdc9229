/*
 * Loads one page of the "today" list and wraps it in an ApiResult of TodayList. doInBackground
 * requests "/today?m=list" with the page number and a fixed page size of 20 and copies the reply's
 * nextPage marker and paging counters. It builds one TodayList.Result per entry of the "result"
 * array, holding its docId, title and score as strings. An IOException yields "net error"; a
 * JSONException yields "json error" after a toast on the UI thread.
 */
package com.norteren.jikenews.asynctask.impl;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.TodayList;
import com.norteren.jikenews.model.result.ApiResult;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TodayAsyncTast extends
		JikeAsyncTask<ApiResult<TodayList>> {
	private final int PAGE_SIZE = 20;

	private int pageNo;

	public TodayAsyncTast(Context context, int pageNo) {
		super(context);
		this.pageNo = pageNo;
	}

	public TodayAsyncTast(Context context, int pageNo, boolean show_dialog) {
		super(context, show_dialog);
		this.pageNo = pageNo;
	}

	@Override
	public final ApiResult<TodayList> doInBackground() {
		ApiResult<TodayList> result;

		String url = new StringBuffer(host).append("/today?m=list")
				.append("&pageNo=").append(pageNo).append("&pageSize=")
				.append(PAGE_SIZE).toString();

		url = dealUrl(url);

		HttpNetClient httpNetClient = new HttpNetClient(context);
		try {
			String data = httpNetClient.asStringByGet(url);
			JSONObject object = new JSONObject(data);
			TodayList todayList = new TodayList();

			// nextPage is kept as a string, empty when the key is absent.
			todayList.nextPage = object.optString("nextPage");

			todayList.recordCount = object.optInt("recordCount");
			todayList.pageNo = object.optInt("pageNo");
			todayList.pageSize = object.optInt("pageSize");

			JSONArray arrayToday = object.getJSONArray("result");

			// A missing "result" array throws a JSONException, which gives the error result.
			int length = arrayToday.length();
			todayList.results = new TodayList.Result[length];
			for (int i = 0; i < length; i++) {
				// Result is an inner class, so each entry is created through this todayList
				// instance.
				todayList.results[i] = todayList.new Result();
				JSONObject json = arrayToday.optJSONObject(i);
				todayList.results[i].docId = json.optString("docId");
				todayList.results[i].title = json.optString("title");
				todayList.results[i].score = json.optString("score");
			}
			result = ApiResult.getApiResult(todayList);
		} catch (IOException e) {
			e.printStackTrace();
			result = ApiResult.getErrResult("net error");
		} catch (JSONException e) {
			// The cast requires the task's context to be an Activity; runOnUiThread puts the toast
			// on the UI thread.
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

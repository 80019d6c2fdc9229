/*
 * Loads one page of real-time news for a channel and hour, checking connectivity before the work
 * starts. onPreExecute shows a toast and cancels the task when NetworkUtil reports -1 or 0.
 * doInBackground builds a "/realtimeNews" GET url, parses the reply into a NewsPageResult with
 * paging data and news items, and wraps it in an ApiResult. Network, JSON and any other exception
 * each map to their own error result, and a JSON error also shows a toast on the UI thread.
 */
package com.norteren.jikenews.asynctask.impl;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.mobile.common.news.Image;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;
import com.norteren.utils.NetworkUtil;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TimeAsyncTast extends
		JikeAsyncTask<ApiResult<NewsPageResult>> {

	private final int PAGE_SIZE = 20;

	private int hour, channel, pageNo;

	/**
	 * Maps the caller's channel index to the value sent to the server, so channel must be between
	 * 0 and 12; index 0 sends 255 and index 2 sends 11.
	 */
	private final int[] channels = { 0xff, 1, 11, 3, 4, 6, 5, 0, 9, 2, 10, 8, 7 };

	public TimeAsyncTast(Context context, int channel, int hour, int pageNo) {
		super(context);
		this.hour = hour;
		this.channel = channel;
		this.pageNo = pageNo;
	}
	
	public TimeAsyncTast(Context context, int channel, int hour, int pageNo,boolean show_dialog) {
		super(context,show_dialog);
		this.hour = hour;
		this.channel = channel;
		this.pageNo = pageNo;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		int networkType = NetworkUtil.getNetworkType(context);
		// On -1 or 0 the user gets a long toast and the task is cancelled before its background
		// work.
		if(networkType==-1||networkType==0){
			Toast.makeText(context, "请检查网络设置", Toast.LENGTH_LONG).show();
			this.cancel(true);
		}
	}
	@Override
	public final ApiResult<NewsPageResult> doInBackground() {
		ApiResult<NewsPageResult> result;

		// maxId is always sent as 0; for hour 3, channel index 1 and page 1 the query is
		// "?m=list&hour=3&channel=1&pageNo=1&pageSize=20&maxId=0".
		String url = new StringBuffer(host).append("/realtimeNews")
				.append("?m=list&hour=").append(hour).append("&channel=")
				.append(channels[channel]).append("&pageNo=").append(pageNo)
				.append("&pageSize=").append(PAGE_SIZE).append("&maxId=")
				.append(0).toString();

		url = dealUrl(url);

		HttpNetClient httpNetClient = new HttpNetClient(context);
		try {
			String data = httpNetClient.asStringByGet(url);
			JSONObject object = new JSONObject(data);
			NewsPageResult timeList = new NewsPageResult();
			// Unlike the search reply, this one also supplies maxId and the page count.
			timeList.maxId = object.optLong("maxId");
			timeList.recordCount = object.optInt("recordCount");
			timeList.pageNo = object.optInt("pageNo");
			timeList.pages = object.optInt("pages");
			timeList.pageSize = object.optInt("pageSize");

			// optJSONArray returns null when "result" is missing; the length call then throws a
			// NullPointerException, which the last catch turns into the "server error" result.
			JSONArray arrayTime = object.optJSONArray("result");

			int length = arrayTime.length();
			timeList.result = new News[length];
			for (int i = 0; i < length; i++) {
				timeList.result[i] = new News();
				JSONObject json = arrayTime.optJSONObject(i);
				timeList.result[i].id = json.optString("id");
				timeList.result[i].docId = json.optString("docId");
				timeList.result[i].title = json.optString("title");
				timeList.result[i].content = json.optString("content");
				timeList.result[i].summary = json.optString("summery");
				timeList.result[i].author = json.optString("author");
				timeList.result[i].site = json.optString("site");
				timeList.result[i].jkUrl = json.optString("jkUrl");
				timeList.result[i].url = json.optString("url");
				timeList.result[i].publishTime = json.optString("publishTime");

				JSONArray imageArray = json.optJSONArray("images");
				if (imageArray != null) {
					int imageCount = imageArray.length();
					timeList.result[i].images = new Image[imageCount];
					for (int j = 0; j < imageCount; j++) {
						JSONObject jsonObject = imageArray.optJSONObject(j);
						timeList.result[i].images[j] = new Image();
						timeList.result[i].images[j].large = jsonObject
								.optString("large");
						timeList.result[i].images[j].mini = jsonObject
								.optString("mini");
						timeList.result[i].images[j].title = jsonObject
								.optString("title");
						timeList.result[i].images[j].url = jsonObject
								.optString("url");
					}
				}
			}
			result = ApiResult.getApiResult(timeList);
		} catch (IOException e) {
			e.printStackTrace();
			result = ApiResult.getErrResult("net error");
		} catch (JSONException e) {
			// runOnUiThread posts the toast to the UI thread; the cast requires the task's context
			// to be an Activity.
			e.printStackTrace();
			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context,
							"获取数据异常,请检查网络连接",
							Toast.LENGTH_LONG).show();
				}
			});
			result = ApiResult.getErrResult("json error");
		}catch(Exception e){
			result = ApiResult.getErrResult("server error");
		}
		return result;
	}
	
	
}

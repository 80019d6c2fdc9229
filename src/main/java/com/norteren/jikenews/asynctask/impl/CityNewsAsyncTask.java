/*
 * Loads one page of city news for a city code, 20 items per page, with no caching. onPreExecute
 * cancels the task with a toast when NetworkUtil reports type -1 or 0. Otherwise doInBackground
 * requests the list, parses it inline into a NewsPageResult and wraps it in an ApiResult. A
 * transport failure gives a "net error" result; a parse failure gives a "json error" result plus a
 * toast posted through the context, which must therefore be an Activity.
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

public abstract class CityNewsAsyncTask extends
		JikeAsyncTask<ApiResult<NewsPageResult>> {

	/**
	 * Sent as the pageSize request parameter; the result carries the pageSize value from the
	 * server's reply.
	 */
	private int PAGE_SIZE = 20;
	private String cityCode;
	private int pageNo;

	public CityNewsAsyncTask(Context context, String cityCode, int pageNo) {
		super(context);
		this.cityCode = cityCode;
		this.pageNo = pageNo;
	}

	public CityNewsAsyncTask(Context context, String cityCode, int pageNo,
			boolean show) {
		super(context, show);
		this.cityCode = cityCode;
		this.pageNo = pageNo;
	}
	
	@Override
	protected void onPreExecute() {
		// super runs first, so a requested dialog is already showing when the task cancels itself;
		// the base onCancelled dismisses it if it is still showing.
		super.onPreExecute();
		int type = NetworkUtil.getNetworkType(context);
		if(type == -1 || type == 0){
			Toast.makeText(context, "请检查网络设置", Toast.LENGTH_LONG).show();
			cancel(true);
		}
	}

	@Override
	public final ApiResult<NewsPageResult> doInBackground() {
		ApiResult<NewsPageResult> result = null;
		StringBuffer sb = new StringBuffer(host);
		// Example: cityCode "110000" and pageNo 2 give host +
		// "/cityNews?m=list&cityCode=110000&pageNo=2&pageSize=20", to which dealUrl then adds the
		// device fields. cityCode is appended without URL encoding.
		sb.append("/cityNews?m=list&cityCode=").append(cityCode)
				.append("&pageNo=").append(pageNo).append("&pageSize=")
				.append(PAGE_SIZE);
		String url = sb.toString();
		url = dealUrl(url);
		HttpNetClient httpNetClient = new HttpNetClient(context);
		try {
			String jsonStr = httpNetClient.asStringByGet(url);
			JSONObject jsonObj = new JSONObject(jsonStr);
			NewsPageResult newsPageResult = new NewsPageResult();
			newsPageResult.maxId = jsonObj.optLong("maxId"); 
			// recordCount is read with optInt here, while the focus-news parsers use optLong.
			newsPageResult.recordCount = jsonObj.optInt("recordCount");
			newsPageResult.pageNo = jsonObj.optInt("pageNo");
			newsPageResult.pages = jsonObj.optInt("pages");
			newsPageResult.pageSize = jsonObj.optInt("pageSize");

			// Unlike optJSONArray, getJSONArray throws JSONException when "result" is missing, so
			// that case ends in the json error branch.
			JSONArray jsonArray = jsonObj.getJSONArray("result");
			int size = jsonArray.length();
			newsPageResult.result = new News[size];
			for (int i = 0; i < size; i++) {
				News news = new News();
				newsPageResult.result[i] = news;
				jsonObj = jsonArray.optJSONObject(i);
				news.id = jsonObj.optString("id");
				news.docId = jsonObj.optString("docId");
				news.title = jsonObj.optString("title");
				news.content = jsonObj.optString("content");
				news.summary = jsonObj.optString("summery");
				news.author = jsonObj.optString("author");
				news.site = jsonObj.optString("site");
				news.jkUrl = jsonObj.optString("jkUrl");
				news.url = jsonObj.optString("url");
				news.publishTime = jsonObj.optString("publishTime");
				JSONArray imgArray = jsonObj.optJSONArray("images");
				// An item without an "images" array keeps images unset.
				if (imgArray != null) {
					int imgSize = imgArray.length();
					news.images = new Image[imgSize];
					for (int j = 0; j < imgSize; j++) {
						JSONObject imgJo = imgArray.optJSONObject(j);
						news.images[j] = new Image();
						news.images[j].large = imgJo.optString("large");
						news.images[j].mini = imgJo.optString("mini");
						news.images[j].title = imgJo.optString("title");
						news.images[j].url = imgJo.optString("url");
					}
				}
			}
			result = ApiResult.getApiResult(newsPageResult);
		} catch (IOException e) {
			e.printStackTrace();
			result = ApiResult.getErrResult("net error");
		} catch (JSONException e) {
			e.printStackTrace();
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "获取数据异常,请检查网络连接", Toast.LENGTH_LONG).show();
				}
			});
			// The toast is only posted at this point, so the error result is returned without
			// waiting for it.
			result = ApiResult.getErrResult("json error");
		}
		return result;
	}

}

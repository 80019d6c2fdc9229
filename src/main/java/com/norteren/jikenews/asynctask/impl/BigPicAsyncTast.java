/*
 * Requests the focusNews bigPic list with pageSize 3 and parses the JSON into a NewsPageResult. If
 * the request or the parsing fails, it falls back to the cached copy of the last response that
 * parsed. doInBackground is final, so subclasses supply only onPostExec. The cache key is the full
 * URL after dealUrl has tagged it, so a cached copy is found only for the same device id and
 * vendor.
 */
package com.norteren.jikenews.asynctask.impl;

import android.content.Context;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.mobile.common.news.Image;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BigPicAsyncTast extends JikeAsyncTask<ApiResult<NewsPageResult>>{

	public BigPicAsyncTast(Context context) {
		super(context);
	}
	public BigPicAsyncTast(Context context , boolean show) {
		super(context, show);
	}

	@Override
	public final ApiResult<NewsPageResult> doInBackground() {
		ApiResult<NewsPageResult> result = null;
		StringBuffer sb = new StringBuffer(host);
		sb.append("/focusNews?m=bigPic");
		sb.append("&pageSize=").append(3);
		String url = sb.toString();
		url = dealUrl(url);
		HttpNetClient httpNetClient = new HttpNetClient(context);
		String jsonStr;
		try {
			jsonStr = httpNetClient.asStringByGet(url);
			NewsPageResult focusNews = getByJson(jsonStr);
			// Writing only after getByJson succeeds means the cache holds parseable replies only.
			writeCache(url, jsonStr);
			result = ApiResult.getApiResult(focusNews);
		} catch (Exception e) {
			// Any exception lands here. When nothing is cached, readCache gives "", getByJson
			// throws on it, and the network-error result is returned.
			String focusCache = readCache(url);
			try {
				NewsPageResult focusNews = getByJson(focusCache);
				result = ApiResult.getApiResult(focusNews);
			} catch (Exception e2) {
				result = ApiResult.getErrResult("网络错误，请检查网络连接");
			}
		}
		return result;
	}

	/**
	 * Copies the page metadata and each item of "result". Missing scalar keys become 0 or "", and
	 * summary is read from the "summery" key. A reply without a "result" array throws
	 * NullPointerException at length(), which the catch in doInBackground handles like a parse
	 * failure.
	 */
	private NewsPageResult getByJson(String jsonStr) throws JSONException {
		NewsPageResult focusNews = new NewsPageResult();
		JSONObject jsonObj = new JSONObject(jsonStr);
		focusNews.pageNo= jsonObj.optInt("pageNo");
		focusNews.pageSize= jsonObj.optInt("pageSize");
		focusNews.pages= jsonObj.optInt("pages");
		focusNews.recordCount= jsonObj.optLong("recordCount");
		focusNews.maxId =jsonObj.optLong("maxId");
		JSONArray result = jsonObj.optJSONArray("result");
		int length = result.length();
		focusNews.result = new News[length];
		for (int i = 0; i < length; i++) {
			News news = new News();
			focusNews.result[i] = news;
			// jsonObj is reused for each item, and again for each image below, because the page
			// fields have already been read from it.
			jsonObj = result.optJSONObject(i);
			news.id = jsonObj.optString("id");
			news.docId = jsonObj.optString("docId");
			news.title = jsonObj.optString("title");
			news.content =  jsonObj.optString("content");
			news.summary =  jsonObj.optString("summery");
			news.author =  jsonObj.optString("author");
			news.site =  jsonObj.optString("site");
			news.jkUrl =  jsonObj.optString("jkUrl");
			news.url =  jsonObj.optString("url");
			news.publishTime =  jsonObj.optString("publishTime");
			JSONArray images = jsonObj.optJSONArray("images");
			// An item without an "images" array keeps images unset; every other item gets one
			// Image per entry.
			if(images != null){
				int imageCount = images.length();
				news.images = new Image[imageCount]; 
				for (int j = 0; j < imageCount; j++) {
					jsonObj = images.optJSONObject(j);
					news.images[j] = new Image();
					news.images[j].large = jsonObj.optString("large");
					news.images[j].mini = jsonObj.optString("mini");
					news.images[j].title = jsonObj.optString("title");
					news.images[j].url = jsonObj.optString("url");
				}
			}
		}
		return focusNews;
	}
}

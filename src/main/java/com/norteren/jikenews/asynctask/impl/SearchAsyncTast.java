/*
 * Runs a keyword news search for one page and turns the JSON reply into a NewsPageResult inside an
 * ApiResult. The query goes into a "/search" GET url that dealUrl may rewrite. The reply's paging
 * counters and its "result" array of news items, each with an optional "images" array, are copied
 * field by field. An IOException gives the "net error" result and a JSONException the "json error"
 * result, so in those two cases callers get an error result instead of an exception.
 */
package com.norteren.jikenews.asynctask.impl;

import android.content.Context;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.mobile.common.news.Image;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;

import java.io.IOException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SearchAsyncTast extends
		JikeAsyncTask<ApiResult<NewsPageResult>> {

	/**
	 * Page size sent with every request; the pageSize in the reply is read back separately and may
	 * differ.
	 */
	private final int PAGE_SIZE = 20;

	private String q;
	private int pageNo;

	public SearchAsyncTast(Context context, String q, int pageNo) {
		super(context);
		this.q = q;
		this.pageNo = pageNo;
	}

	public SearchAsyncTast(Context context, String q, int pageNo,boolean show_dialog) {
		super(context, show_dialog);
		this.q = q;
		this.pageNo = pageNo;
	}

	@Override
	public final ApiResult<NewsPageResult> doInBackground() {
		ApiResult<NewsPageResult> result;

		// For q "a b" and pageNo 2 this builds host + "/search?m=list&q=a+b&pageNo=2&pageSize=20";
		// encoding the query keeps spaces and symbols from breaking the parameter list.
		String url = new StringBuffer(host)
				.append("/search?m=list&q=").append(URLEncoder.encode(q))
				.append("&pageNo=").append(pageNo).append("&pageSize=")
				.append(PAGE_SIZE).toString();

		url = dealUrl(url);

		HttpNetClient httpNetClient = new HttpNetClient(context);
		try {
			String data = httpNetClient.asStringByGet(url);
			JSONObject object = new JSONObject(data);
			NewsPageResult searchList = new NewsPageResult();
			// optInt leaves a missing counter at 0 rather than failing the whole page.
			searchList.recordCount = object.optInt("recordCount");
			searchList.pageNo = object.optInt("pageNo");
			searchList.pageSize = object.optInt("pageSize");

			JSONArray arraySearch = object.getJSONArray("result");

			// A response without a "result" array throws a JSONException, which gives the error result.
			int length = arraySearch.length();
			
			searchList.result = new News[length];
			for (int i = 0; i < length; i++) {
				searchList.result[i] = new News();
				JSONObject json = arraySearch.optJSONObject(i);
				searchList.result[i].id = json.optString("id");
				searchList.result[i].docId = json.optString("docId");
				searchList.result[i].title = json.optString("title");
				searchList.result[i].content = json.optString("content");
				// The summary text is read from the reply's "summery" key.
				searchList.result[i].summary = json.optString("summery");
				searchList.result[i].author = json.optString("author");
				searchList.result[i].site = json.optString("site");
				searchList.result[i].jkUrl = json.optString("jkUrl");
				searchList.result[i].url = json.optString("url");
				searchList.result[i].publishTime = json.optString("publishTime");

				// An item without an "images" array gets no image array assigned; an empty array
				// gives a zero-length one.
				JSONArray imageArray = json.optJSONArray("images");
				if (imageArray != null) {
					int imageCount = imageArray.length();
					searchList.result[i].images = new Image[imageCount];
					for (int j = 0; j < imageCount; j++) {
						JSONObject jsonObject = imageArray.optJSONObject(j);
						searchList.result[i].images[j] = new Image();
						searchList.result[i].images[j].large = jsonObject
								.optString("large");
						searchList.result[i].images[j].mini = jsonObject
								.optString("mini");
						searchList.result[i].images[j].title = jsonObject
								.optString("title");
						searchList.result[i].images[j].url = jsonObject
								.optString("url");
					}
				}
			}
			result = ApiResult.getApiResult(searchList);
		} catch (IOException e) {
			e.printStackTrace();
			result = ApiResult.getErrResult("net error");
		} catch (JSONException e) {
			e.printStackTrace();
			result = ApiResult.getErrResult("json error");
		}
		return result;
	}
}

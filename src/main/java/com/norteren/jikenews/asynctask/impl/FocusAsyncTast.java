/*
 * Loads one page of focus news for a channel, 20 items per page, and keeps the last parseable
 * reply for each URL in the file cache. doInBackground records in netError whether the live fetch
 * failed. onPostExecute reads that flag after the base class has delivered the result and
 * dismissed any dialog, so the toast appears even when cached data was delivered. getByJson leaves
 * null slots in the result array, and consumers must skip them.
 */
package com.norteren.jikenews.asynctask.impl;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.mobile.common.news.Image;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;
import com.norteren.utils.NetworkUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FocusAsyncTast extends
		JikeAsyncTask<ApiResult<NewsPageResult>> {

	/**
	 * The constructor's channel is an index into this table, 0 to 12, and the value at that index
	 * is what the server receives.
	 */
	private final int[] channels = new int[] {
			0xff,
			1,
			0xb,
			0x3,
			0x4,
			0x6,
			0x5,
			0x0,
			0x9,
			0x2,
			0xa,
			0x8,
			0x7
	};
	private int channel;
	private int pageNo;

	private int PAGE_SIZE = 20;
	/**
	 * Written in doInBackground and read in onPostExecute. It is true whenever the live fetch or
	 * its parsing failed, whether or not the cache rescued the result.
	 */
	private boolean netError = false;
	
	public FocusAsyncTast(Context context, int channel, int pageNo) {
		super(context);
		this.channel = channel;
		this.pageNo = pageNo;
	}

	public FocusAsyncTast(Context context, int channel, int pageNo, boolean show) {
		super(context, show);
		this.channel = channel;
		this.pageNo = pageNo;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		int type = NetworkUtil.getNetworkType(context);
		// super runs first, so a requested dialog may already be showing; the base onCancelled
		// dismisses it if it is still showing.
		if(type == -1 || type == 0){
			Toast.makeText(context, "请检查网络设置", Toast.LENGTH_LONG).show();
			cancel(true);
		}
	}

	@Override
	public final ApiResult<NewsPageResult> doInBackground() {
		ApiResult<NewsPageResult> result = null;
		StringBuffer sb = new StringBuffer(host);
		// Example: channel 2 and pageNo 1 send channel=11 (0xb), giving host +
		// "/focusNews?m=list&channel=11&pageNo=1&pageSize=20" before dealUrl.
		sb.append("/focusNews?m=list&channel=").append(channels[channel])
				.append("&pageNo=").append(pageNo).append("&pageSize=")
				.append(PAGE_SIZE);
		String url = sb.toString();
		url = dealUrl(url);

		HttpNetClient httpNetClient = new HttpNetClient(context);

		try {
			String jsonStr = httpNetClient.asStringByGet(url);
			NewsPageResult focusNews = getByJson(jsonStr);
			// Caching only after a successful parse keeps unparseable replies out of the cache.
			writeCache(url, jsonStr);
			netError = false;
			result = ApiResult.getApiResult(focusNews);
		} catch (Exception e) {
			e.printStackTrace();
			netError = true;
			// With no cached file, readCache returns "", getByJson throws, and the network-error
			// result is returned.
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

	@Override
	protected void onPostExecute(ApiResult<NewsPageResult> result) {
		// super delivers the result through onPostExec and dismisses the dialog before the toast
		// is shown.
		super.onPostExecute(result);
		if(netError){
			Toast.makeText(context, "获取数据异常,请检查网络连接", Toast.LENGTH_LONG).show();
		}
	}

	private NewsPageResult getByJson(String jsonStr) throws JSONException {
		NewsPageResult npage = new NewsPageResult();
		JSONObject jsonObj = new JSONObject(jsonStr);
		npage.pageNo = jsonObj.optInt("pageNo");
		npage.pageSize = jsonObj.optInt("pageSize");
		npage.pages = jsonObj.optInt("pages");
		npage.recordCount = jsonObj.optLong("recordCount");
		npage.maxId = jsonObj.optLong("maxId");
		// A reply without a "result" array throws NullPointerException at length(), which
		// doInBackground's catch handles like a parse failure.
		JSONArray result = jsonObj.optJSONArray("result");
		final int length = result.length();
		npage.result = new News[length];
		// news with an empty image list or an image without a thumbnail leave a null slot
		newsLoop: for (int i = 0; i < length; i++) {
			News news = new News();
			jsonObj = result.optJSONObject(i);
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
			JSONArray images = jsonObj.optJSONArray("images");
			if (images != null) {
				int imageCount = images.length();
				// continue skips the assignment at the end of the loop body, so this slot stays
				// null.
				if(imageCount == 0){
					continue;
				}
				news.images = new Image[imageCount];
				for (int j = 0; j < imageCount; j++) {
					jsonObj = images.optJSONObject(j);
					news.images[j] = new Image();
					news.images[j].large = jsonObj.optString("large");
					news.images[j].mini = jsonObj.optString("mini");
					// The mini check runs before title and url are filled; the half-built item is
					// discarded because news is stored only at the end of the outer loop.
					if(TextUtils.isEmpty(news.images[j].mini)){
						continue newsLoop;
					}
					news.images[j].title = jsonObj.optString("title");
					news.images[j].url = jsonObj.optString("url");
				}
			}
			// Reached only when "images" is absent or every image has a non-empty mini; an item
			// with no images array is kept with images unset.
			npage.result[i] = news;
		}
		return npage;
	}

}

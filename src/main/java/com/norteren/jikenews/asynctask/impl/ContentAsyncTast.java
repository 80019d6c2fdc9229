/*
 * Fetches the full text of one article by docId and returns it as a NewsContent. channelId picks
 * the endpoint: 0 the focusNews path, 1 realtimeNews, 2 cityNews. As in the list tasks,
 * onPreExecute cancels with a toast when the network type is -1 or 0. Failures become "net error"
 * or "json error" results.
 */
package com.norteren.jikenews.asynctask.impl;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.NewsContent;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.utils.NetworkUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ContentAsyncTast extends JikeAsyncTask<ApiResult<NewsContent>>{

	/**
	 * Indexed directly by channelId, so channelId must be 0, 1 or 2.
	 */
	private final String[] channCons = new String[]{
			"/focusNews?m=content&docId=",
			"/realtimeNews?m=content&docId=",
			"/cityNews?m=content&docId="
	};
	private int channelId ;
	private String docId ;

	public ContentAsyncTast(Context context , int channelId , String docId) {
		super(context);
		this.channelId = channelId;
		this.docId = docId;
	}

	
	public ContentAsyncTast(Context context , int channelId , String docId , boolean show) {
		super(context, show);
		this.channelId = channelId;
		this.docId = docId;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		int type = NetworkUtil.getNetworkType(context);
		if(type == -1 || type == 0){
			Toast.makeText(context, "请检查网络设置", Toast.LENGTH_LONG).show();
			cancel(true);
		}
	}
	
	
	@Override
	public final ApiResult<NewsContent> doInBackground() {
		ApiResult<NewsContent> result = null;
		StringBuffer sb = new StringBuffer(host);
		// Example: channelId 1 and docId "abc" give host + "/realtimeNews?m=content&docId=abc".
		// docId is appended without URL encoding.
		sb.append(channCons[channelId]).append(docId);

		String url = sb.toString();
		url = dealUrl(url);

		HttpNetClient httpNetClient = new HttpNetClient(context);
		try {
			String jsonStr = httpNetClient.asStringByGet(url);
			JSONObject jsonObj = new JSONObject(jsonStr);
			NewsContent newsContent = new NewsContent();
			// docId comes from the constructor, not from the reply, so it is set even when the
			// reply lacks one.
			newsContent.docId = docId ;
			newsContent.content = jsonObj.optString("content");
			newsContent.title = jsonObj.optString("title");
			newsContent.url = jsonObj.optString("url");
			newsContent.publishTime = jsonObj.optString("publishTime");
			newsContent.site = jsonObj.optString("site");
			result = ApiResult.getApiResult(newsContent);
		} catch (IOException e) {
			e.printStackTrace();
			result = ApiResult.getErrResult("net error");
		}catch (JSONException e) {
			e.printStackTrace();
			((Activity)context).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "获取数据异常,请检查网络连接", Toast.LENGTH_LONG).show();
				}
			});
			result = ApiResult.getErrResult("json error");
		}
		return result;
	}
}

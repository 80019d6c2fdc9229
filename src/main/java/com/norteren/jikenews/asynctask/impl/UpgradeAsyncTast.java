/*
 * Asks the server whether a newer app build exists and returns the answer as an ApiResult of
 * Version. The "/upgrade" GET url carries the app code, device version code, app version number
 * and channel code held as statics on Jike. The reply's fields are copied one by one, and network
 * or JSON failures become "net error" or "json error" results.
 */
package com.norteren.jikenews.asynctask.impl;

import android.content.Context;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.Jike;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.Version;
import com.norteren.jikenews.model.result.ApiResult;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UpgradeAsyncTast extends JikeAsyncTask<ApiResult<Version>> {

	public UpgradeAsyncTast(Context context) {
		super(context);
	}

	@Override
	public final ApiResult<Version> doInBackground() {
		ApiResult<Version> result;

		String url = new StringBuffer(host).append("/upgrade?")
				.append("appCode=").append(Jike.appCode)
				.append("&devVerCode=").append(Jike.devVerCode)
				.append("&appVerNum=").append(Jike.appVerNum)
				.append("&channCode=").append(Jike.channCode).toString();

		url = dealUrl(url);

		HttpNetClient httpNetClient = new HttpNetClient(context);
		try {
			String data = httpNetClient.asStringByGet(url);
			JSONObject object = new JSONObject(data);
			Version version = new Version();
			version.appName = object.optString("appName");
			version.http = object.optString("http");
			version.appCode = object.optString("appCode");
			// The reply's "isForced" value goes into isForce as an int, and is 0 when the key is
			// missing or not numeric.
			version.isForce = object.optInt("isForced");
			version.intro = object.optString("intro");
			version.appVerNum = object.optString("appVerNum");
			result = ApiResult.getApiResult(version);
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

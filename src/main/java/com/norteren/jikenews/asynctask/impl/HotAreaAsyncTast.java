/*
 * Sends codeOrLatLng as the POST parameter "area" with pageSize 10 in the query. The reply, a
 * top-level JSON array, becomes a HotArea array. An IOException gives a "net error" result and a
 * JSONException a "json error" result. There is no cache and no network check before the request.
 */
package com.norteren.jikenews.asynctask.impl;

import android.content.Context;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.HotArea;
import com.norteren.jikenews.model.result.ApiResult;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HotAreaAsyncTast extends JikeAsyncTask<ApiResult<HotArea[]>>{

	private String codeOrLatLng ;
	private int PAGE_SIZE = 10 ;
	
	public HotAreaAsyncTast(Context context , String codeOrLatLng) {
		super(context);
		this.codeOrLatLng = codeOrLatLng ;
	}

	@Override
	public final ApiResult<HotArea[]> doInBackground() {
		ApiResult<HotArea[]> result = null;
		StringBuffer sb = new StringBuffer(host);
		sb.append("/hotArea?m=hot").append("&pageSize=").append(PAGE_SIZE);

		String url = sb.toString();
		url = dealUrl(url);

		Map<String, String> parameter = new HashMap<>();
		// The area value goes in the POST body rather than in the URL, so it needs no manual
		// encoding here.
		parameter.put("area", codeOrLatLng);

		HttpNetClient httpNetClient = new HttpNetClient(context);
		try {
			String jsonStr = httpNetClient.asStringByPost(url, parameter);

			// The reply must be a bare JSON array; an object reply throws JSONException and yields
			// the json error result.
			JSONArray jsonArray = new JSONArray(jsonStr);
			int length = jsonArray.length();
			// An empty array gives a successful result with zero areas.
			HotArea[] hotAreas = new HotArea[length];
			for (int i = 0; i < length; i++) {
				// Each field is copied under its JSON key as it is; missing ints become 0 and
				// missing strings become "".
				hotAreas[i] = new HotArea();
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				hotAreas[i].b = jsonObject.optInt("b");
				hotAreas[i].name = jsonObject.optString("name");
				hotAreas[i].hot = jsonObject.optInt("hot");
				hotAreas[i].l = jsonObject.optInt("l");
				hotAreas[i].code = jsonObject.optString("code");
				hotAreas[i].pcode = jsonObject.optString("pcode");
				hotAreas[i].alilas = jsonObject.optString("alilas");
			}
			result = ApiResult.getApiResult(hotAreas);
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

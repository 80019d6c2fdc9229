/*
 * Fetches the weather for one city code and returns it as an ApiResult of Weather. doInBackground
 * requests "/weather?city=" plus the code and reads the city and publish time. Each entry of the
 * "wea" array becomes a Weather.Wea with nine string fields. Network and JSON failures become "net
 * error" and "json error" results.
 */
package com.norteren.jikenews.asynctask.impl;

import android.content.Context;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.Weather;
import com.norteren.jikenews.model.result.ApiResult;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class WeatherAsyncTast extends
		JikeAsyncTask<ApiResult<Weather>> {

	private String cityCode;

	public WeatherAsyncTast(Context context, String cityCode) {
		super(context);
		this.cityCode = cityCode;
	}

	@Override
	public final ApiResult<Weather> doInBackground() {
		ApiResult<Weather> result;

		// cityCode is appended as given, without URL encoding.
		String url = new StringBuffer(host).append("/weather")
				.append("?city=").append(cityCode).toString();

		url = dealUrl(url);

		HttpNetClient httpNetClient = new HttpNetClient(context);
		try {
			String data = httpNetClient.asStringByGet(url);
			JSONObject jsonObject = new JSONObject(data);
			Weather weather = new Weather();
			
			weather.city = jsonObject.optString("city");
			weather.pub_time = jsonObject.optString("pub_time");
			
			JSONArray array = jsonObject.getJSONArray("wea");
			
			// A missing "wea" array throws a JSONException, which gives the error result.
			int size = array.length();
			Weather.Wea[] weas = new Weather.Wea[size];
			for(int i=0;i<size;i++){
				JSONObject jo = array.optJSONObject(i);
				// Wea is an inner class, so entries are created through this weather instance.
				weas[i] = weather.new Wea();
				
				weas[i].wea = jo.optString("wea");
				// The reply's "wea_code" key feeds weaCode.
				weas[i].weaCode = jo.optString("wea_code");
				weas[i].date2 = jo.optString("date2");
				weas[i].date = jo.optString("date");
				weas[i].di = jo.optString("di");
				weas[i].tem = jo.optString("tem");
				weas[i].uvi = jo.optString("uvi");
				weas[i].wind = jo.optString("wind");
				weas[i].week = jo.optString("week");
			}
			// The array is attached only after every entry has been filled.
			weather.weas = weas;
			result = ApiResult.getApiResult(weather);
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

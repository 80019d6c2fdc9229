/*
 * Sends user feedback as a POST and uses the server's JSON reply to decide success. The phone
 * number from Jike and the URL-encoded info go in the query string, and the content goes in the
 * POST body.
 */
package com.norteren.jikenews.asynctask.impl;

import android.content.Context;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.Jike;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.result.ApiResult;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class FeedbackAsyncTast extends JikeAsyncTask<ApiResult<String>> {

    private String info;
    private String content;

    public FeedbackAsyncTast(Context context, String info, String content) {
        super(context);
        this.info = info;
        this.content = content;
    }

    @Override
    public final ApiResult<String> doInBackground() {
        ApiResult<String> result = null;
        StringBuffer sb = new StringBuffer(host);
        // info is encoded because it is free text inside the query, while Jike.getNumber() is
        // appended as it is.
        sb.append("/feedback?mobile=").append(Jike.getNumber()).append("&info=").append(URLEncoder.encode(this.info));

        String url = sb.toString();
        url = dealUrl(url);

        Map<String, String> parameter = new HashMap<>();
        // content travels as a POST parameter rather than in the URL.
        parameter.put("content", content);
        HttpNetClient httpNetClient = new HttpNetClient(context);

        try {
            String jsonStr = httpNetClient.asStringByPost(url, parameter);
            JSONObject jsonObj = new JSONObject(jsonStr);
            String retCode = jsonObj.optString("state");
            String message = jsonObj.optString("info");
            // Only a "state" of exactly "1" counts as success, and the server's "info" message is
            // the payload either way. Example: {"state":"1","info":"ok"} yields success carrying
            // "ok", while a missing state reads as "" and yields an error.
            result = "1".equals(retCode) ? ApiResult.getApiResult(message) : ApiResult.getErrResult(message);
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

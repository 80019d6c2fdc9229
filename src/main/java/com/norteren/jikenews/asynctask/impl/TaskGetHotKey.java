/*
 * Loads the hot search words with a plain Android AsyncTask and hands them to an optional callback
 * on the UI thread. doInBackground asks the "/hotWords" endpoint for up to ten words, tagged with
 * the device id and vendor, and collects the strings of the reply's "words" array. onPostExecute
 * then passes whatever it got to OnPostCallBack.
 */
package com.norteren.jikenews.asynctask.impl;

import android.content.Context;
import android.os.AsyncTask;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.Jike;
import com.norteren.jikenews.asynctask.JikeAsyncTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TaskGetHotKey extends AsyncTask<String, Void, ArrayList<String>> {
    private Context mContext;
    private OnPostCallBack mOnPostCallBack;
    
    public TaskGetHotKey(Context context,OnPostCallBack onPostCallBack){
    	this.mContext = context;
    	this.mOnPostCallBack = onPostCallBack;
    }
    @Override
    protected ArrayList<String> doInBackground(String... params) {
        ArrayList<String> result = null;
        StringBuffer urlbuffer = new StringBuffer(JikeAsyncTask.host)
                                                        .append("/hotWords")
                                                        .append("?m=list&pageSize=10")
                                                        .append("&uidi=" + Jike.getDeviceId(mContext))
                                                        .append("&mvendor=" + Jike.mobileVendor);
        HttpNetClient httpNetClient = new HttpNetClient(mContext);
        String data;
        try {
            data = httpNetClient.asStringByGet(urlbuffer.toString());
            result = new ArrayList<String>();
            JSONObject dataObject = new JSONObject(data);
            JSONArray array = dataObject.getJSONArray("words");
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
    
    
    @Override
    protected void onPostExecute(ArrayList<String> result) {
    	if(mOnPostCallBack!=null){
    		mOnPostCallBack.onPost(result);
    	}
    }
    
    /**
     * onPost receives null when loading failed.
     */
    public interface OnPostCallBack{
    	void onPost(ArrayList<String> result);
    }
}

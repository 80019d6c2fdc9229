/*
 * Fetches one image's bytes by name and wraps them in an ApiResult, trying three sources in order:
 * a softly held copy in memory, a GET to imgHost's "/get?name=" endpoint, then the byte cache that
 * readCacheBytes reads. A successful download is stored both in memory and in the byte cache under
 * the final url, so a later failed download of the same name can still return data.
 */
package com.norteren.jikenews.asynctask.impl;

import android.content.Context;
import android.text.TextUtils;

import com.norteren.http.HttpNetClient;
import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.model.result.ApiResult;

import java.lang.ref.SoftReference;
import java.util.WeakHashMap;

public abstract class ImageAsyncTast extends JikeAsyncTask<ApiResult<byte[]>> {
	/**
	 * Keyed by image name and owned by this task instance; entries can vanish once a key string is
	 * unreachable, and the arrays can be reclaimed under memory pressure, so each lookup is
	 * null-checked.
	 */
	private final WeakHashMap<String, SoftReference<byte[]>> bytes = new WeakHashMap<String, SoftReference<byte[]>>();
	private String name;

	public ImageAsyncTast(Context context, String name) {
		super(context);
		this.name = name;
	}

	@Override
	public final ApiResult<byte[]> doInBackground() {

		ApiResult<byte[]> result;
		byte[] b;
		// A null or empty name returns "pic error" without any network call.
		if (TextUtils.isEmpty(name)) {
			result = ApiResult.getErrResult("pic error");
		}else {
			SoftReference<byte[]> soft = bytes.get(name);
			if (soft != null) {
				b = soft.get();
				if (b != null) {
					result = ApiResult.getApiResult(b);
					return result;
				}
			}
			String url = new StringBuffer(imgHost).append("/get?name=")
					.append(name).toString();

			url = dealUrl(url);
			HttpNetClient httpNetClient = new HttpNetClient(context);
			try {
				b = httpNetClient.asBytesByGet(url);
				// A null body is turned into an exception so it takes the same cache fallback as a
				// network failure.
				if (b == null) {
					throw new NullPointerException();
				}
				bytes.put(name, new SoftReference<byte[]>(b));
				writeCacheBytes(url, b);
				result = ApiResult.getApiResult(b);
			} catch (Exception e) {
				// fall back to the locally cached copy when the download fails
				b = readCacheBytes(url);
				if (b != null) {
					bytes.put(name, new SoftReference<byte[]>(b));
					result = ApiResult.getApiResult(b);
				}else {
					result = ApiResult.getErrResult("net error");
				}
			}
		}
		return result;
	}
}

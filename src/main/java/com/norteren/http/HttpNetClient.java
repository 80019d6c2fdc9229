/*
 * Downloads a URL by GET as raw bytes or as UTF-8 text, or posts a form and reads the reply as
 * UTF-8 text, trying each request up to three times. The constructor decides once, from the active
 * network, whether a carrier WAP proxy is needed. Each attempt builds a fresh client from that
 * setting, runs one request, reads the whole body only on status 200, and shuts the client down. A
 * non-200 status retries at once, an I/O error waits half a second first, and an I/O error on the
 * third attempt is thrown.
 */
package com.norteren.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.norteren.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpNetClient {
	/* socket缓冲区大小 */
	private static final int SOCKET_BUFFER_SIZE = 8192;

	/* 连接超时以及读取超时 */
	private static final int CONNECTION_TIMEOUT = 20000;
	/**
	 * Read timeout in milliseconds; together with the 20 s connect timeout, a stalled attempt ends
	 * in an IOException, which uses up one of the three attempts.
	 */
	private static final int READ_TIMEOUT = 120000;
	/* 最大重试次数 */
	private static final int MAX_RETRY_COUNT = 3;
	/* retry间隔时间 */
	private static final int RETRY_INTERVAL_MILLIS = 500;
	
	/**
	 * These defaults only matter once isProxy is true, and the constructor sets it only after
	 * overwriting host and port with the system proxy values.
	 */
	private String proxyHost = "10.0.0.172"; /* 默认代理地址 */
	private int proxyPort = 80;
	private boolean isProxy = false;

	static {
		// Runs once when the class loads and turns off persistent connections for java.net URL
		// connections across the whole process.
		System.setProperty("http.keepAlive", "false");
	}

	/**
	 * Only a mobile connection whose extra info contains the lowercase text wap enables the proxy.
	 * Wi-Fi, other network types, no active network, or a null or empty system proxy host leave
	 * isProxy false, so requests go direct.
	 */
	public HttpNetClient(Context context) {
        /* 
         * 区分wap/net 获取是否是代理
         *   wap设置代理
         * */
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info!=null)
        {
        	int type = info.getType();
            if (type != ConnectivityManager.TYPE_WIFI &&
            		type == ConnectivityManager.TYPE_MOBILE) {
                String extraInfo = info.getExtraInfo();
                //wap接入点需要走代理
                if (extraInfo != null && (extraInfo.indexOf("wap") >= 0 )) {
                    proxyHost = android.net.Proxy.getHost(context);
                    proxyPort = android.net.Proxy.getPort(context);
                    if (proxyHost != null && !proxyHost.equals("")) {
                        isProxy = true;
                    }
                }
            }
        }
	}
	
	/**
	 * Returns the body of the first 200 response. Returns null if every attempt gets a non-200
	 * status, the entity has no stream or the pause before a retry is interrupted (the interrupt
	 * is kept). Throws only when the last attempt hits an I/O error, with the last status seen
	 * (-1 if none arrived).
	 */
	public byte [] asBytesByGet(String url) throws IOException {
		Log.log(url);
		int respCode = -1;
		byte[] bytesResult = null;
		
		 // Each attempt creates its own client so the finally block can shut down that client's
		 // connection manager, whatever the outcome.
		 for (int cnt = 0; cnt < MAX_RETRY_COUNT; cnt++) {
			HttpClient httpClient = null;
			try {
				
				httpClient = getHttpClient();
				
				/* get请求 */
				HttpGet httpGet = new HttpGet(url);
				httpGet.setHeader("Referer", "http://mnews.norteren.com");
				org.apache.http.HttpResponse response = httpClient.execute(httpGet);
				
				/* 只支持200[OK]，其他就abort并立即重试 */
				respCode = response.getStatusLine().getStatusCode();
				// Any other status aborts the request and moves straight to the next attempt, and
				// that includes redirects, because getHttpClient does not follow them. The
				// continue skips the retry sleep below, but the finally block still runs.
				if (respCode != HttpStatus.SC_OK) {
					httpGet.abort();
					continue;
				}
				
				/* 获取响应entity */
				HttpEntity httpEntity = response.getEntity();
				/* 获取响应的实体内容流 */
				InputStream inputStream = httpEntity.getContent();
				
				// Returning here still runs the finally block, so the client is shut down before
				// the caller gets null.
				if (inputStream == null)
					return null;
				
				/* 写入内存 */
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				int ch;
				// Copies the body into memory one byte at a time, so the whole response is held in
				// a single array.
				while ((ch = inputStream.read()) != -1) {
					byteArrayOutputStream.write(ch);
				}

				bytesResult = byteArrayOutputStream.toByteArray();
				inputStream.close();

				break;
			} catch (IOException e) {
				e.printStackTrace();
				// Only the third failure is thrown; earlier ones fall through to the sleep. The
				// message carries the last status seen on any attempt. For example, a 503 on
				// attempt one followed by two I/O errors reports 503.
				if (cnt == MAX_RETRY_COUNT - 1)
					throw new IOException("Server Error or Web bad:" + respCode);
				
			} finally {
				try {
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			/* 睡眠一段时间[500毫秒]重试 */
			try {
				// This is reached only after an I/O error on the first or second attempt. Success
				// breaks out of the loop, a non-200 status continues, and a third error throws.
				Log.log("Sleeping " + RETRY_INTERVAL_MILLIS
						+ " millisecs for next retry.");
				Thread.sleep(RETRY_INTERVAL_MILLIS);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				// Restores the interrupt flag for the caller, then stops retrying and returns the
				// current result, which is null here.
				Thread.currentThread().interrupt();
				break;
			}
		 }
		 
		 return bytesResult;
	}

	/**
	 * Follows the same retry rules as asBytesByGet but decodes the body as UTF-8, whatever charset
	 * the server declares. It returns the empty string if every attempt gets a non-200 status or
	 * the retry sleep is interrupted, and null if the entity has no content stream.
	 */
	public String asStringByGet(String url) throws IOException {
		String result = "";
		Log.log(url);
		int respCode = -1;
		
		 for (int cnt = 0; cnt < MAX_RETRY_COUNT; cnt++) {
			HttpClient httpClient = null;
			try {
				
				httpClient = getHttpClient();
				
				/* get请求 */
				HttpGet httpGet = new HttpGet(url);
				httpGet.setHeader("Referer", "http://mnews.norteren.com");
				org.apache.http.HttpResponse response = httpClient.execute(httpGet);
				
				/* 只支持200[OK]，其他就abort并立即重试 */
				respCode = response.getStatusLine().getStatusCode();
				if (respCode != HttpStatus.SC_OK) {
					httpGet.abort();
					continue;
				}
				
				/* 获取响应entity */
				HttpEntity httpEntity = response.getEntity();
				/* 获取响应的实体内容流 */
				InputStream inputStream = httpEntity.getContent();
				
				if (inputStream == null)
					return null;
				
				/* 写入内存 */
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				int ch;
				while ((ch = inputStream.read()) != -1) {
					byteArrayOutputStream.write(ch);
				}

				byte[] bytesResult = byteArrayOutputStream.toByteArray();
				inputStream.close();
				result = new String(bytesResult, "UTF-8");

				break;
			} catch (IOException e) {
				e.printStackTrace();
				if (cnt == MAX_RETRY_COUNT - 1)
					throw new IOException("Server Error or Web bad:" + respCode);
				
			} finally {
				try {
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			/* 睡眠一段时间[500毫秒]重试 */
			try {
				Log.log("Sleeping " + RETRY_INTERVAL_MILLIS
						+ " millisecs for next retry.");
				Thread.sleep(RETRY_INTERVAL_MILLIS);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}
		 }
		 
		 return result;
	}
	
	/**
	 * Sends the map as a UTF-8 URL-encoded form and returns the 200 reply decoded as UTF-8. The
	 * retry, empty-string, null and exception rules are the same as in asStringByGet.
	 */
	public String asStringByPost(String url, Map<String, String> postParameters)
			throws IOException {

		String result = "";
		Log.log(url);
		int respCode = -1;

		for (int cnt = 0; cnt < MAX_RETRY_COUNT; cnt++) {

			HttpClient httpClient = null;
			try {

				httpClient = getHttpClient();

				/* post请求 */
				HttpPost httpPost = new HttpPost(url);

				// The form is rebuilt on every attempt. A null map sends an empty body, and fields
				// follow the map's iteration order.
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();

				if (postParameters != null) {
					Set<Map.Entry<String, String>> sets = postParameters.entrySet();
					for (Map.Entry<String, String> entry : sets) {
						parameters.add(new BasicNameValuePair(entry.getKey(),
								entry.getValue()));
					}
				}

				UrlEncodedFormEntity postEntity = new UrlEncodedFormEntity(
						parameters, "UTF-8");

				httpPost.setEntity(postEntity);

				org.apache.http.HttpResponse response = httpClient.execute(httpPost);
				/* 只支持200[OK]，其他就abort并立即重试 */
				respCode = response.getStatusLine().getStatusCode();
				if (respCode != HttpStatus.SC_OK) {
					httpPost.abort();
					continue;
				}

				/* 获取响应的实体内容流 */
				InputStream inputStream = response.getEntity().getContent();

				if (inputStream == null)
					return null;

				/* 写入内存 */
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				int ch;
				while ((ch = inputStream.read()) != -1)
					byteArrayOutputStream.write(ch);

				byte[] bytesResult = byteArrayOutputStream.toByteArray();
				inputStream.close();
				result = new String(bytesResult, "UTF-8");

				break;
			} catch (IOException e) {
				e.printStackTrace();
				if (cnt == MAX_RETRY_COUNT - 1)
					throw new IOException("Server Error or Web bad:" + respCode);
				
			} finally {
				try {
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
				}
			}

			/* 睡眠一段时间[500毫秒]重试 */
			try {
				Log.log("Sleeping " + RETRY_INTERVAL_MILLIS
						+ " millisecs for next retry.");
				Thread.sleep(RETRY_INTERVAL_MILLIS);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
		}

		return result;
	}

	/**
	 * Builds a new client on every call with the fixed timeouts and buffer size, and routes it
	 * through the WAP proxy only when the constructor enabled one.
	 */
	private HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
		// With redirects off, a 301 or 302 reaches the callers as a non-200 status and is retried
		// against the same URL rather than followed.
		HttpClientParams.setRedirecting(params, false);
		if (isProxy) {
			HttpHost proxy = new HttpHost(proxyHost, proxyPort);
			params.setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		}
		
		return new DefaultHttpClient(params);
	}
	
}

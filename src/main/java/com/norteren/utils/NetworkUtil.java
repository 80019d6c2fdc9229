/*
 * A single helper that reads the active network from ConnectivityManager. A missing service, no
 * active network or a network not yet connected all count as no network.
 */
package com.norteren.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	/**
	 * 当前网络类型：-1 无网络，否则为 ConnectivityManager 的类型加一（移动网络为 1，WIFI 为 2）
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		return info.getType() + 1;
	}
}

/*
 * Holds a compile-time DEBUG switch for log output; while it is false, both methods return at
 * once, so calls to them do nothing.
 */
package com.norteren.utils;

import java.text.SimpleDateFormat;

/**
 * @Description:日志，封装的日志打印类 
 */
public class Log {
	private static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final String D_TAG = "JikeNews1.1";
	public static final boolean DEBUG = false;


	public static void log(String s) {
		if(!DEBUG) {
			return;
		}
	}
	public static void printStackTrace(Throwable e) {
		if(!DEBUG){
			return;
		}
	}
}

/*
 * Static helpers for app startup, array search and time labels. preStart caches the screen
 * metrics, the application context and telephony identifiers in MemCacheMgr and default
 * preferences, then calls Jike.read and Jike.readFavorites. The indexOf overloads do linear
 * first-match searches, and getTime turns a millisecond gap into a relative-time label.
 */
package com.norteren.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.norteren.jikenews.Jike;
import com.norteren.jikenews.JikeConstant;
import com.norteren.jikenews.ui.manager.MemCacheMgr;
import com.norteren.ui.JikeActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils implements JikeConstant{

	public static void preStart(final JikeActivity act)
	{
		act.runOnUiThread(new Runnable() {
			public void run()
			{
				
				
		
			}
		});
	
		 DisplayMetrics metrics = new DisplayMetrics();
		  // 获取屏幕宽高
		 act.getWindowManager().getDefaultDisplay().getMetrics(metrics ); 
		 MemCacheMgr.getInstance().setAttribute("displayMetrics", metrics);
	
		 MemCacheMgr.getInstance().setAttribute("context",act.getApplicationContext());
		 
		 // Either telephony value may come back null or empty; TextUtils.isEmpty treats null as
		 // empty, so such values are skipped below.
		 TelephonyManager tm = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
		 String num = tm.getLine1Number();
		 String deviceId=tm.getDeviceId();
		 SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext()).edit();
		 if(!TextUtils.isEmpty(num)){
			 MemCacheMgr.getInstance().setAttribute("number", num);
			 editor.putString("number", num);
		 }
		 //只在尚未保存设备号时写入
		 String uidi= PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext()).getString("deviceid", "");
		 // The first non-empty device id saved is kept on later launches, and the cache attribute
		 // is also set only in that case.
		 if(!TextUtils.isEmpty(deviceId)&&TextUtils.isEmpty(uidi))
		 {
			 MemCacheMgr.getInstance().setAttribute("deviceid", deviceId);
			 editor.putString("deviceid", deviceId);
			 
		 }
		 editor.commit();
		 // These run after commit, so the saved values are already in preferences when these calls
		 // start.
		 Jike.read(act);
		 Jike.readFavorites(act);
	}

	/**
	 * Returns the first index whose element equals s, skipping null slots; -1 when either argument
	 * is null or nothing matches.
	 */
	public static int indexOf(Object[] ss,Object s){
		
		if(null==ss||null==s){
			return -1;
		}
		int index=-1;
		for(int i=0;i<ss.length;i++)
		{
			if(null==ss[i])
			{
				continue;
			}
			if(ss[i].equals(s))
			{
				index=i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Same first-match scan using ==; -1 for a null array or no match.
	 */
	public static int indexOf(int[] ss,int s){
		if(null==ss){
			return -1;
		}
		int index=-1;
		for(int i=0;i<ss.length;i++)
		{
			if(ss[i]==s)
			{
				index=i;
				break;
			}
		}
		return index;
	}
	
	public static int indexOf(char[] ss,char s){
		if(null==ss){
			return -1;
		}
		int index=-1;
		for(int i=0;i<ss.length;i++)
		{
			if(ss[i]==s)
			{
				index=i;
				break;
			}
		}
		return index;
	}

	public static String getTime(long nowtime,long oldtime){
		/** 间隔毫秒数 */
		long interval = nowtime - oldtime;
		String timestring;
		/** 间隔分钟数 */
		long theTime = interval / (60000);
		// Minutes are truncated, so a 50-second gap or a negative one (oldtime later than nowtime)
		// gives 0 or less and shows one minute.
		if (theTime <= 0) {
			timestring = "1分钟前";
		} else if (theTime < 60) {
			timestring = theTime + "分钟前";
		} else {
			// Example: 150 minutes gives 2 hours, truncated.
			long theHour = theTime / 60;
			if (theHour < 24) {
				timestring = theHour + "小时前";
			} else {
				long theDay = theHour / 24;
				// Example: a 200-hour gap gives 8 days, more than 7, so the date of oldtime is
				// printed instead.
				if (theDay <= 7) {
					timestring = theDay + "天前";
				} else {
					SimpleDateFormat mmDateFormat = new SimpleDateFormat("yyyy-MM-dd");
					Date mmDate = new Date(oldtime);
					timestring = mmDateFormat.format(mmDate);
				}

			}
		}	
		return timestring;
		
	}
}

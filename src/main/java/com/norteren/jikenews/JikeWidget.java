/*
 * Drives a home-screen widget that rotates through a fetched list of focus news. Enabling the
 * widget schedules a repeating alarm every TIME_TICK that sends ACTION_APPWIDGET_UPDATE back to
 * this receiver. Each update either starts a fetch of the list, when none is held or the elapsed
 * counter has passed REFRESH_LIST_TIME_TICK, or advances index and shows the next item. The list,
 * index, counter and pending intent are static, so they carry over between broadcasts in the same
 * process. Tapping an item broadcasts ACTION_TO_CONTENT to open it; after a failed fetch with
 * nothing to show, the tap broadcasts ACTION_REFRESH_FOCUSELIST instead, and disabling cancels the
 * alarm.
 */
package com.norteren.jikenews;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RemoteViews;

import com.norteren.jikenews.asynctask.impl.FocusAsyncTast;
import com.norteren.jikenews.model.result.ApiResult;
import com.norteren.jikenews.ui.ContentActivity;
import com.norteren.jikenews.ui.manager.MemCacheMgr;
import com.norteren.mobile.common.news.Image;
import com.norteren.mobile.common.news.News;
import com.norteren.mobile.common.news.NewsPageResult;

import java.util.Calendar;

public class JikeWidget extends BroadcastReceiver implements JikeConstant {

	/**
	 * 打开新闻
	 */
	public static final String ACTION_TO_CONTENT = "com.norteren.jikenews.appwidget.action.TO_CONTENT";

	/**
	 * 刷新列表
	 */
	public static final String ACTION_REFRESH_FOCUSELIST = "com.norteren.jikenews.appwidget.action.REFRESH_FOCUSELIST";

	/**
	 * 5秒
	 */
	public static final int TIME_TICK = 5 * 1000;

	/**
	 * 5分钟
	 */
	public static final int REFRESH_LIST_TIME_TICK = 5 * 60 * 1000;

	/**
	 * Dispatches on the intent action; actions not listed are ignored.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {

		String action = intent.getAction();

		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
			// 小挂件更新
			onUpdate(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
			// 小挂件首次建立的时候回调。你可以打开数据库或者做一些初始化只在第一次挂件建立的时候做
			onEnabled(context);
		} else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
			// 最后一个挂件被移除时调用
			onDisabled(context);
		} else if (ACTION_TO_CONTENT.equals(action)) {// 打开新闻内容
			onToContent(context);
		} else if (ACTION_REFRESH_FOCUSELIST.equals(action)) {// 刷新列表
			onRefresh(context);
		}
	}

	/**
	 * Milliseconds counted since the last fetch; starting at REFRESH_LIST_TIME_TICK, together with
	 * a null focusList, makes the first update fetch.
	 */
	private static long time = REFRESH_LIST_TIME_TICK;

	/**
	 * Position of the item on display; onToContent reads it to open the same story.
	 */
	private static int index = 0;

	private void onEnabled(Context context) {
		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// The first alarm fires about five seconds from now; Calendar is lenient by default, so
		// second 58 plus 5 rolls over to second 3 of the next minute.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.set(Calendar.SECOND, c.get(Calendar.SECOND) + 5);

		// 查询并刷新间隔5秒
		Intent intent = new Intent(context, JikeWidget.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Request code 0 with this component and action lets onDisabled retrieve an equal
		// PendingIntent after a process restart.
		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
		// 开始定时器
		am.setRepeating(AlarmManager.RTC, c.getTimeInMillis(), TIME_TICK,
				pendingIntent);
	}

	private static PendingIntent pendingIntent = null;

	private void onUpdate(Context context) {
		// Trace: after a fetch, time is 0 and each tick adds 5000, so ticks 1 to 61 rotate items
		// and tick 62 sees 305000 and fetches again. Until a fetch stores a list, every tick
		// starts another fetch.
		if (time > REFRESH_LIST_TIME_TICK || focusList == null) {// 5分钟刷新一次列表
			time = 0;
			refreshFocueList(context);
		} else {
			time = time + TIME_TICK;
			// The local reference keeps the block on one list even if the async task replaces
			// focusList; onToContent locks the same object.
			NewsPageResult _focusList = focusList;
			if (_focusList != null) {
				synchronized (_focusList) {
					News[] news = _focusList.result;
					if (news != null) {
						int size = news.length;
						// Example with 3 items: index goes 0→1→2→0. A new list keeps the old index
						// and wraps to 0 once it passes the end; an empty array sets 0, and the
						// failing access is absorbed by the catch below.
						index = index + 1;
						index = index >= size ? 0 : index;
						try {
							show(context, news[index]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	private void onDisabled(Context context) {
		// FLAG_NO_CREATE returns the matching existing PendingIntent or null, so nothing is
		// created only to be cancelled.
		if (pendingIntent == null) {// 进程重启后取回定时器的同一意图
			Intent intent = new Intent(context, JikeWidget.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		}
		if (pendingIntent != null) {
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pendingIntent);
		}
	}

	private void onToContent(Context context) {
		NewsPageResult _FocusList = focusList;
		// The index is copied and bounds-checked against the array under the lock before the
		// intent is built.
		int _index = index;
		if (_FocusList != null) {
			synchronized (_FocusList) {
				News[] news = _FocusList.result;
				if (news != null && 0 <= _index && _index < news.length && news[_index] != null) {
					String docId = news[index].docId;
					String site = news[index].site;
					Image[] images = news[index].images;
					Intent i = new Intent(context, ContentActivity.class);
					// Extras for ContentActivity; FLAG_ACTIVITY_NEW_TASK is needed to start an
					// activity from a receiver context.
					i.putExtra("widget", true);
					i.putExtra("docId", docId);
					i.putExtra("images", images);
					i.putExtra("site", "来源:" + site);
					i.putExtra("channelId", 0);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(i);
				}
			}
		}
	}

	private void onRefresh(final Context context) {
		// 设置进度条
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_view);
		// Progress panel replaces the content until the next show or fail call.
		views.setViewVisibility(R.id.news_content, View.GONE);
		views.setViewVisibility(R.id.widget_progressBar_pannel, View.VISIBLE);
		ComponentName widget = new ComponentName(context, JikeWidget.class);
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		awm.updateAppWidget(widget, views);

		// 刷新列表
		refreshFocueList(context);
	}

	private void refreshFocueList(final Context context) {
		// 缓存应用上下文
		MemCacheMgr.getInstance().setAttribute("context",
				context.getApplicationContext());

		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The line number is cached and stored whenever it is non-empty, but the device id is
		// stored only when no id is stored yet, so the first one saved stays and Jike.getDeviceId
		// returns it.
		String num = tm.getLine1Number();
		String deviceId = tm.getDeviceId();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).edit();
		if (!TextUtils.isEmpty(num)) {
			MemCacheMgr.getInstance().setAttribute("number", num);
			editor.putString(PREF_KEY_NUMBER, num);
		}
		String uidi = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getString(PREF_KEY_DEVICEID,
				"");
		if (!TextUtils.isEmpty(deviceId) && TextUtils.isEmpty(uidi)) {
			MemCacheMgr.getInstance().setAttribute("deviceid", deviceId);
			editor.putString(PREF_KEY_DEVICEID, deviceId).commit();
		}
		editor.commit();

		// 刷新
		new FocusAsyncTast(context, 0, 1) {
			@Override
			protected void onPostExec(ApiResult<NewsPageResult> result) {
				if (result.isSuccess()) {
					NewsPageResult _FocusList = result.getResult();
					if (_FocusList != null) {
						JikeWidget.focusList = _FocusList;
					}
				} else {
					JikeWidget.this.fail(this.context);
				}
			}
		}.execute();
	}

	/**
	 * Null until the first successful fetch; onUpdate treats null as needing a fetch.
	 */
	private static NewsPageResult focusList = null;

	private void show(Context context, News result) {
		// 隐藏进度条，显示内容
		RemoteViews views = new RemoteViews(context.getPackageName(),
				R.layout.widget_view);
		views.setViewVisibility(R.id.widget_progressBar_pannel, View.GONE);
		views.setViewVisibility(R.id.news_content, View.VISIBLE);
		// Title and summary go into the RemoteViews pushed below, replacing the progress panel.
		views.setTextViewText(R.id.news_title, result.title);
		views.setTextViewText(R.id.news_content, result.summary);

		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.foot_in_anim);

		View view = View.inflate(context, R.layout.widget_view, null);
		view.findViewById(R.id.news_title).startAnimation(animation);
		View view1 = View.inflate(context, R.layout.widget_view, null);
		view1.findViewById(R.id.news_title).setVisibility(View.GONE);
		// 设置自定义点击动作
		Intent iopen = new Intent(ACTION_TO_CONTENT);

		// Tapping the content area broadcasts ACTION_TO_CONTENT, which onToContent handles using
		// the current index.
		PendingIntent popen = PendingIntent.getBroadcast(context, 0, iopen, 0);
		views.setOnClickPendingIntent(R.id.widget_content, popen);

		ComponentName widget = new ComponentName(context, JikeWidget.class);
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		awm.updateAppWidget(widget, views);
	}

	private void fail(Context context) {
		NewsPageResult _FocusList = focusList;
		// The widget is redrawn only when there is no list to show; otherwise the previous list
		// keeps rotating.
		if (_FocusList == null || _FocusList.result == null
				|| _FocusList.result.length <= 0) {

			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.widget_view);
			views.setViewVisibility(R.id.news_content, View.VISIBLE);
			views.setViewVisibility(R.id.widget_progressBar_pannel, View.GONE);
			// The tap-to-fetch prompt goes in the content view, and the title is cleared.
			views.setTextViewText(R.id.news_content, "       点击获取最新新闻");
			views.setTextViewText(R.id.news_title, "");
			// 设置自定义点击动作
			Intent iopen = new Intent(ACTION_REFRESH_FOCUSELIST);
			// The click now sends ACTION_REFRESH_FOCUSELIST, so a tap shows the progress panel and
			// starts a new fetch through onRefresh.
			PendingIntent popen = PendingIntent.getBroadcast(context, 0, iopen,
					0);
			views.setOnClickPendingIntent(R.id.widget_content, popen);
			ComponentName widget = new ComponentName(context, JikeWidget.class);
			AppWidgetManager awm = AppWidgetManager.getInstance(context);
			awm.updateAppWidget(widget, views);
		}
	}

}

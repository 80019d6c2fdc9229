/*
 * Drives the JikeWidget app-widget provider through system broadcasts and its repeating alarm, and
 * reads what the widget bound as WIDGET shows. setUp resets four private static fields of
 * JikeWidget through reflection, so each test starts as a new process would. It also binds the
 * widget to the provider and keeps the shadow alarm manager. Tests enable the widget, fire the
 * alarm with tick, tap the widget's content view and check which activity starts. They then
 * disable the widget and expect no alarm left. One test covers a failed fetch and a retry started
 * by a tap.
 */
package com.norteren.jikenews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.ui.ContentActivity;

import java.lang.reflect.Field;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JikeWidgetTest.ProviderUpdates.class)
public class JikeWidgetTest {
	/**
	 * Only needs to match the id bound in setUp and read back in text.
	 */
	private static final int WIDGET = 7;
	private Application app;
	private AppWidgetManager widgets;
	private ShadowAlarmManager alarms;

	/** The home screen's part that Robolectric leaves out: an update by provider reaches its widgets. */
	@Implements(AppWidgetManager.class)
	public static class ProviderUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Looks up every id bound to the provider, here WIDGET, and gives each the same views.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Before
	public void setUp() throws Exception {
		AppHost.setUp();
		app = RuntimeEnvironment.getApplication();
		// a fresh process: the receiver's static state as the class starts it
		for (Object[] f : new Object[][] { { "focusList", null }, { "index", 0 },
				{ "time", (long) JikeWidget.REFRESH_LIST_TIME_TICK }, { "pendingIntent", null } })
			widgetField((String) f[0]).set(null, f[1]);
		widgets = AppWidgetManager.getInstance(app);
		shadowOf(widgets).bindAppWidgetId(WIDGET, new ComponentName(app, JikeWidget.class));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void showsFocusNewsInTurnOpensThemAndStopsWhenDisabled() {
		system(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		// ENABLED must schedule a repeating RTC alarm every TIME_TICK. tick fires the next
		// scheduled alarm.
		assertEquals(AlarmManager.RTC, alarms.peekNextScheduledAlarm().getType());
		assertEquals(JikeWidget.TIME_TICK, alarms.peekNextScheduledAlarm().getIntervalMs());
		tick(); // the first tick loads 精选, each later one shows the next item
		// The first tick only starts the load. Waiting until focusList is set means the next tick
		// has an item to show.
		AppHost.waitFor(JikeWidgetTest::loaded);
		tick();
		assertEquals("国产动画电影贺岁档定档", text(R.id.news_title));
		assertTrue(text(R.id.news_content).startsWith("一部国产动画电影"));
		tick(); // item 2's picture has no thumbnail: the list left its slot empty, the widget stays
		assertEquals("国产动画电影贺岁档定档", text(R.id.news_title));
		shadowOf(widgets).getViewFor(WIDGET).findViewById(R.id.widget_content).performClick();
		AppHost.waitFor(() -> true); // a tap on it opens nothing
		assertNull(shadowOf(app).getNextStartedActivity());
		tick();
		assertEquals("网购节临近 电商备战物流高峰", text(R.id.news_title));

		shadowOf(widgets).getViewFor(WIDGET).findViewById(R.id.widget_content).performClick();
		AppHost.waitFor(() -> true);
		Intent article = shadowOf(app).getNextStartedActivity();
		assertEquals(ContentActivity.class.getName(), article.getComponent().getClassName());
		assertTrue(article.getBooleanExtra("widget", false));
		assertEquals("jk201211091031", article.getStringExtra("docId"));

		system(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void aRestartedProcessStillStopsTheAlarmWhenDisabled() throws Exception {
		system(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
		// Dropping the receiver's reference leaves the alarm still scheduled in the alarm manager,
		// and DISABLED must cancel it anyway.
		widgetField("pendingIntent").set(null, null); // the process was killed and started again
		system(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void failureOffersToFetchTheNewsAgain() throws Exception {
		// Binding port 0 picks a free port. Closing the socket at once leaves that port with no
		// listener, so the widget's fetch cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			JikeAsyncTask.host = "http://127.0.0.1:" + closed.getLocalPort() + "/server";
		}
		system(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		AppHost.waitFor(() -> text(R.id.news_content).trim().equals("点击获取最新新闻"));
		assertEquals("", text(R.id.news_title));

		// Running setUp again puts back the host changed above, so the retry started by the tap
		// can succeed.
		AppHost.setUp(); // the server is reachable again
		shadowOf(widgets).getViewFor(WIDGET).findViewById(R.id.widget_content).performClick();
		AppHost.waitFor(() -> true);
		View progress = shadowOf(widgets).getViewFor(WIDGET).findViewById(R.id.widget_progressBar_pannel);
		// The progress panel shows while the retried fetch runs. It must be GONE once the UPDATE
		// broadcast finds the loaded list.
		assertEquals(View.VISIBLE, progress.getVisibility());
		AppHost.waitFor(JikeWidgetTest::loaded);
		system(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		assertEquals("国产动画电影贺岁档定档", text(R.id.news_title));
		assertEquals(View.GONE, progress.getVisibility());
	}

	/** The alarm goes off. */
	private void tick() {
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		// Callers read the widget right after tick returns, so the wait gives the receiver's
		// handling of the alarm its turn first.
		AppHost.waitFor(() -> true);
	}

	/** The receiver holds a list of news (its process state). */
	private static boolean loaded() throws Exception {
		return widgetField("focusList").get(null) != null;
	}

	private static Field widgetField(String name) throws Exception {
		Field field = JikeWidget.class.getDeclaredField(name);
		// The fields are private, so access is opened on each lookup. They are static, so get and
		// set take null as the target.
		field.setAccessible(true);
		return field;
	}

	/** A broadcast the widget service sends to the provider. */
	private void system(String action) {
		// Naming the component sends the action straight to JikeWidget as an explicit broadcast.
		app.sendBroadcast(new Intent(action).setComponent(new ComponentName(app, JikeWidget.class)));
		AppHost.waitFor(() -> true);
	}

	private String text(int id) {
		View widget = shadowOf(widgets).getViewFor(WIDGET);
		// getViewFor gives null before the widget's first update, so text returns an empty string
		// instead of throwing.
		return widget == null ? "" : ((TextView) widget.findViewById(id)).getText().toString();
	}
}

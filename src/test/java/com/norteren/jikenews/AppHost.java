package com.norteren.jikenews;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.norteren.jikenews.asynctask.JikeAsyncTask;
import com.norteren.jikenews.ui.manager.ThreadMgr;

import java.security.Permission;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import jikeserver.NewsServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The host's part, as a phone and its launcher do it: the news-server replacement, the device
 * state of an installed app, the tab host's part and the main looper.
 */
public final class AppHost {
	public static NewsServer server;

	/** Starts the server once, points the app at it, grants the permissions and mounts the SD card. */
	public static void setUp() {
		// Started once and kept for later tests in this JVM; the app is pointed at it on every
		// call.
		if (server == null)
			server = NewsServer.start(0);
		JikeAsyncTask.host = server.host();
		JikeAsyncTask.imgHost = server.imgHost();
		Application app = RuntimeEnvironment.getApplication();
		// Granted as an installed app would hold them.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Application.TELEPHONY_SERVICE);
		shadowOf(tm).setLine1Number("13800138000");
		shadowOf(tm).setDeviceId("860000000000001");
	}

	/** Starts the launcher activity and follows it to the main tabs. */
	public static MainTabActivity launch() {
		// Saved before the splash's crash handler replaces it.
		Thread.UncaughtExceptionHandler jvmHandler = Thread.getDefaultUncaughtExceptionHandler();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// the crash handler ends the process; on this host that would end the JVM running the tests
		Thread.setDefaultUncaughtExceptionHandler(jvmHandler);
		// The splash only starts the main tabs, so that intent is taken and built here.
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(MainTabActivity.class, next).setup().get();
	}

	/** What the tab host does on a phone: starts the current tab's activity inside the main tabs. */
	public static <T extends Activity> T showTab(MainTabActivity main, Class<T> tab) {
		T child = Robolectric.buildActivity(tab).setup().get();
		// Registered as main's current activity, as the tab host would do.
		shadowOf(main).setCurrentActivity(child);
		return child;
	}

	/** Starts the activity that the given one started last. */
	public static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails unless the last started intent targets exactly this class; the intent is consumed
		// either way.
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			fail("expected " + type.getSimpleName() + " to be started, got " + intent);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition holds, while the background work goes on. */
	public static void waitFor(Callable<Boolean> condition) {
		// Gives up after 15 seconds, checking every 20 ms after the looper's pending tasks have
		// run.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					fail("timed out waiting");
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// Checked exceptions and interrupts from the condition become test failures.
			throw new AssertionError(e);
		}
	}

	/**
	 * Runs the action while the end of the app's process is the host's to stand in for: System.exit
	 * is refused (it would end the JVM running the tests). Answers the exit status asked for, or -1.
	 */
	public static int exitStatus(Runnable action) {
		final AtomicInteger status = new AtomicInteger(-1);
		SecurityManager jvm = System.getSecurityManager();
		// Permits everything except exit, which is recorded and turned into an exception.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int code) {
				status.set(code);
				throw new SecurityException("the process ends here: System.exit(" + code + ")");
			}
		});
		try {
			action.run();
		} catch (RuntimeException e) {
			// A runtime exception is swallowed only after an exit was asked for; any other is
			// rethrown.
			if (status.get() == -1)
				throw e;
		} finally {
			// The JVM's manager is restored even when the action throws.
			System.setSecurityManager(jvm);
		}
		return status.get();
	}

	/**
	 * Waits until the background work the app started so far is done, then runs the main looper:
	 * the pool's threads all reach the barrier only when the tasks queued before them are finished.
	 */
	public static void idleBackground() {
		// One party per pool thread plus this thread. This holds only while the pool has exactly
		// NUM_OF_THREADS threads.
		CyclicBarrier drained = new CyclicBarrier(ThreadMgr.NUM_OF_THREADS + 1);
		for (int i = 0; i < ThreadMgr.NUM_OF_THREADS; i++)
			ThreadMgr.exec(() -> {
				try {
					drained.await();
				} catch (Exception e) {
				}
			});
		try {
			// Waiting longer than 15 seconds fails the test.
			drained.await(15, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Expects that, once the splash activity is set up, an exception thrown on a background thread
 * ends the process with status 10. It also expects a file whose name starts with "error" under
 * goso/error on external storage, holding the stack trace.
 */
package com.norteren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.norteren.jikenews.AppHost;
import com.norteren.jikenews.SplashActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashReportHandlerTest {

	@Test
	public void anUncaughtExceptionLeavesItsStackTraceUnderGosoErrorAndEndsTheProcess() throws Exception {
		AppHost.setUp();
		// The default handler is saved and put back in finally, so a handler replaced during this
		// test does not carry over into others.
		Thread.UncaughtExceptionHandler jvm = Thread.getDefaultUncaughtExceptionHandler();
		int status;
		try {
			Robolectric.buildActivity(SplashActivity.class).setup();
			final Thread crash = new Thread(() -> {
				throw new IllegalStateException("crash for the report");
			});
			// The crashing thread is started and joined inside the block, so the crash has run
			// before AppHost.exitStatus returns.
			status = AppHost.exitStatus(() -> {
				crash.start();
				try {
					crash.join();
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			});
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(jvm);
		}
		assertEquals(10, status);
		File[] reports = new File(Environment.getExternalStorageDirectory(), "goso/error").listFiles();
		String report = null;
		// If several matching files exist, the last one listed is read. Its text must open with
		// the exception line and contain a frame of this test class.
		for (File f : reports)
			if (f.getName().startsWith("error"))
				report = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		assertTrue(report.startsWith("java.lang.IllegalStateException: crash for the report"));
		assertTrue(report.contains("\tat com.norteren.utils.CrashReportHandlerTest"));
	}
}

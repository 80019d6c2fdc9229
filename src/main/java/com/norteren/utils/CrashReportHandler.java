/*
 * Replaces the default uncaught-exception handler so that a crash writes its stack trace to a
 * timestamped file under goso/error on external storage, then kills the process.
 */
package com.norteren.utils;

import android.os.Environment;

import java.io.File;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashReportHandler implements Thread.UncaughtExceptionHandler {
	
	/**
	 * Call once at startup; it applies to every thread that has no handler of its own.
	 */
	public static void setDefaultCrashHandler() {
		Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler());
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		ex.printStackTrace();
		PrintWriter pw = null;
		try {
			long time = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			// The pattern has second resolution, so two crashes in the same second write to the
			// same name and the later one replaces the earlier.
			String fileName = "error" + sdf.format(new Date(time));
			String path = Environment.getExternalStorageDirectory().getPath() + "/goso/error/";
			File dir = new File(path);
			if(!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(path + fileName);
			pw = new PrintWriter(file);
			ex.printStackTrace(pw);
			pw.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				pw.close();
			} catch (Exception e) {
				
			}
		}
		// Ends the process right after logging; exit code 10 only applies if the kill has not
		// already ended it.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

}

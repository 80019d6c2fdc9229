/*
 * Runs doInBackground on a ThreadMgr worker and posts the result to the main thread through a
 * Handler on the main looper. The cancelled flag is checked after onPreExecute and again on the
 * main thread. A task cancelled before its result arrives gets onCancelled instead of
 * onPostExecute.
 */
package com.norteren.jikenews.asynctask;

import android.os.Handler;
import android.os.Looper;

import com.norteren.jikenews.ui.manager.ThreadMgr;

/**
 * 异步任务：onPreExecute 在调用线程，doInBackground 在工作线程，其余回调在主线程
 */
public abstract class AsyncTask<Params, Result> {
	private static final Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean cancelled = false;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground();

	protected void onPostExecute(Result result) {
	}

	protected void onCancelled() {
	}

	/**
	 * Always returns true and ignores mayInterruptIfRunning; a doInBackground that is already
	 * running is not stopped.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		cancelled = true;
		return true;
	}

	public final AsyncTask<Params, Result> execute(Params... params) {
		onPreExecute();
		if (cancelled) {
			onCancelled();
			return this;
		}
		ThreadMgr.exec(new Runnable() {
			public void run() {
				final Result result = doInBackground();
				handler.post(new Runnable() {
					public void run() {
						if (cancelled)
							onCancelled();
						else
							onPostExecute(result);
					}
				});
			}
		});
		return this;
	}
}

/*
 * Shares one fixed pool of five worker threads, built on the first synchronized getInstance call,
 * for executing runnables and submitting callables. Tasks beyond five wait in the pool's queue
 * until a worker is free.
 */
package com.norteren.jikenews.ui.manager;

import java.util.HashSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThreadMgr {

	public static final int NUM_OF_THREADS = 5;
	private static ThreadMgr mgr = null;
	private ExecutorService service = null;
	private HashSet<Long> threads = null;

	private ThreadMgr() {
		threads = new HashSet<Long>();
		this.service = Executors.newFixedThreadPool(NUM_OF_THREADS);
	}

	public static synchronized ThreadMgr getInstance() {
		if (mgr == null) {
			mgr = new ThreadMgr();
		}
		return mgr;
	}

	public static void exec(Runnable r) {
		getInstance().execute(r);
	}

	public void execute(Runnable r) {
		this.service.execute(r);
	}

	public void execute(Runnable r, long id) {
		this.threads.add(id);
	}

	public Future<?> submit(Callable<?> task) {
		// The returned Future yields the callable's result, or the exception it threw, through
		// get.
		return this.service.submit(task);
	}
}

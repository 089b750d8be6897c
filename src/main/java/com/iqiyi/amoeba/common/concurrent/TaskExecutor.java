/*
 * Runs Runnables on one shared thread pool built when the class loads, with one core thread per
 * reported processor and an unbounded queue holding waiting tasks.
 */
package com.iqiyi.amoeba.common.concurrent;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

	private static int coreCount = Runtime.getRuntime().availableProcessors();
	private static int keepAliveTime = 1;
	private static TimeUnit timeUnit = TimeUnit.SECONDS;

	private static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	public static ExecutorService executor = new ThreadPoolExecutor(coreCount, 2*coreCount, keepAliveTime, timeUnit, workQueue);

	public static void execute(Runnable r) {
		// The field is public and not final, so a null executor makes this call do nothing.
		if (executor != null) {
			executor.execute(r);
		}
	}
}

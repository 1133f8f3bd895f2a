package net.talveren.asdk.core;

import java.util.concurrent.CountDownLatch;

/**
 * Notified at the initialization completion threshold.
 * Delegate to the CountDownLatch
 */
public class GreePlatformRunnable implements Runnable {

	private final CountDownLatch signal;

	public GreePlatformRunnable(CountDownLatch cdl) {
		signal = cdl;
	}

	/**
	 * Each run counts the latch down once. A null latch makes this a no-op.
	 */
	public void run() {
		if (signal != null) {
			signal.countDown();
		}
	}

}

/*
 * Thread factory that gives each new thread a numbered name.
 */
package com.gardario.android.tvulite.utility;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the pool threads "tvu-pool-N".
 */
public class MyThreadFactory implements ThreadFactory {

	/**
	 * Static, so the count starts at 1 and is shared by all factory instances; getAndIncrement
	 * hands each thread a distinct number.
	 */
	private static final AtomicInteger count = new AtomicInteger(1);

	@Override
	public Thread newThread(Runnable r) {
		return new Thread(r, "tvu-pool-" + count.getAndIncrement());
	}
}

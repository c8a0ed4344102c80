package com.telsarix.enginesdk;

import java.util.concurrent.CountDownLatch;

/**
 * A pending task whose latch of 1 is counted down by its owner when the work ends.
 */
public class PrePendingTaskImpl implements PrePendingTask {
	private final CountDownLatch lock = new CountDownLatch(1);

	@Override
	public CountDownLatch getLock() {
		return lock;
	}
}

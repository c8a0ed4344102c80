package com.telsarix.enginesdk;

import java.util.concurrent.CountDownLatch;

/**
 * A running task that a later task waits for through its latch before it starts.
 */
public interface PrePendingTask {
	@SymIndex.STIndex(index = 33)
	CountDownLatch getLock();
}

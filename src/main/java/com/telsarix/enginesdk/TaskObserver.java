package com.telsarix.enginesdk;

/**
 * Told once when an asynchronous SDK task ends, with the task's result code.
 */
public interface TaskObserver {
	@SymIndex.STIndex(index = 31)
	void done(int result);
}

package com.telsarix.a3030;

/**
 * Receives the result of each timed check started by a3030.startCheck.
 */
public interface RootCheckCallback {
	void rootCheckCB(int ret);
}

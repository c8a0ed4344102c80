package com.telsarix.enginesdk.rc;

/**
 * Receives the results of RootChecker.startCheck on the checking thread; onStop follows
 * RootChecker.stopCheck of a repeating check.
 */
public interface RootCheckCallback {
    void onCheck(int resultCode, RootCheckElement resultElement, RootCheckInfo resultRootCheckInfo);

    void onStop();
}

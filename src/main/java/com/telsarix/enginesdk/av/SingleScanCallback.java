package com.telsarix.enginesdk.av;

/**
 * Told once per single scan. onComplete gets null for a clean file.
 */
public interface SingleScanCallback {

    void onComplete(int resultCode, SingleScanElement element, MalwareInfo malwareInfo);

    void onScanError(int resultCode, SingleScanElement element);
}

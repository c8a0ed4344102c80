package com.telsarix.v3mobileplus.interfaces;

/**
 * Results that V3MobilePlusCtl and PatchManager hand to the registered listeners.
 */
public interface V3MobilePlusResultListener {
	public void OnV3MobilePlusStarted();

	public void OnInstallCompleted();

	public void OnPatchState(boolean chk);
}

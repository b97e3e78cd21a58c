package com.ralderel.sdk.module.mobilecobrowsing.internal.screencapturer;

/**
 * Returned by Capturer.getRunState; PAUSED is left through continueCapturing.
 */
public enum ERunState {
	STOPPED,  // capturing is stopped
	RUNNING,  // capturing is running
	PAUSED;   // capturing is paused
}

/*
 * Declares the controls of a screen capturer. Its lifecycle runs through start, pause, continue
 * and stop, and getRunState reports it as an ERunState. Setters tune the frame rate, the quality
 * range, the resolution and the tile side length. It also takes private areas and view ids to mask
 * with the secure field colors, views to hide, the overlay text and access to the tiles produced.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.screencapturer;

import android.view.View;

import com.ralderel.sdk.core.internal.model.DeviceTileStub;
import com.ralderel.sdk.core.internal.utils.Size;
import com.ralderel.sdk.module.mobilecobrowsing.PrivateArea;
import com.ralderel.sdk.module.mobilecobrowsing.internal.OverlayContainer;

public interface Capturer {
	// start the screen capturing
	void startCapturing();

	// Pauses the screen capturing call continueCapturing to continue.
	void pauseCapturing();

	// continue the screen capturing
	void continueCapturing();

	void stopCapturing();

	void cleanup();

	double getMaxFpsRate();

	void setMaxFpsRate(double maxFpsRate);

	/**
	 * Quality is set as a pair of bounds, which getLowestQualityRate and getHighestQualityRate
	 * read back.
	 */
	void setQualityRates(float lowQualityRate, float highQualityRate);

	float getLowestQualityRate();

	float getHighestQualityRate();

	Size getMaxCapturingResolution();

	void setMaxCapturingResolution(Size maxCapturingResolution);

	int getMaxPixelPerTileSide();

	void setMaxPixelPerTileSide(int tileSideLength);

	boolean isDoCreateTiles();

	void setDoCreateTiles(boolean doCreateTiles);

	int getSecureFieldBackgroundColor();

	int getSecureFieldBorderColor();

	void setSecureFieldColors(int secureFieldBackgroundColor, int secureFieldBorderColor);


	ERunState getRunState();

	DeviceTileStub[] getTiles();

	/**
	 * Private areas and view ids come in add and remove pairs, so a caller undoes an add with the
	 * matching remove.
	 */
	void addPrivateArea(PrivateArea privateArea);

	void removePrivateArea(PrivateArea privateArea);

	void addPrivateViewId(int privateViewId);

	void removePrivateViewId(int privateViewId);

	void addRalderelUiToHide(View view);

	float getScaleFactor();

	void setCobrowsingOverlayText(final String overlayText);

	OverlayContainer getOverlayContainer();
}

/*
 * Holds one marker event read from JSON: a point flag, a position, a size, a marker id and a
 * color. parseJson reads each key with the throwing getters, so a missing or mistyped key raises
 * JSONException. It divides the four geometry values by the given pixels-per-dip factor before the
 * private constructor stores them, and the getters return those converted values unchanged.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.model;

import com.ralderel.sdk.core.internal.model.DeviceColorStub;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkerEventStub {

	private final boolean isPoint;
	private final int posX;
	private final int posY;
	private final int width;
	private final int height;
	private final String markerId;
	private final DeviceColorStub color;

	private MarkerEventStub(final boolean isPoint, final int posX, final int posY, final int width, final int height, final String markerId, final DeviceColorStub color) {
		this.isPoint = isPoint;
		this.posX = posX;
		this.posY = posY;
		this.width = width;
		this.height = height;
		this.markerId = markerId;
		this.color = color;
	}

	public static MarkerEventStub parseJson(final JSONObject jsonObject, final float currentPixelPerDip) throws JSONException {
		final boolean isPoint = jsonObject.getBoolean("isPoint");
		final int posX = jsonObject.getInt("posX");
		final int posY = jsonObject.getInt("posY");
		final int width = jsonObject.getInt("width");
		final int height = jsonObject.getInt("height");
		final String markerId = jsonObject.getString("markerId");
		final DeviceColorStub color = DeviceColorStub.parseJson(jsonObject.getJSONObject("color"));

		// Each value is divided as a float and then truncated toward zero, so posX 301 with a
		// factor of 2.0 becomes 150.5 and is stored as 150. A factor of zero turns positive values
		// into Integer.MAX_VALUE and zero into 0.
		return new MarkerEventStub(isPoint, (int) (posX / currentPixelPerDip), (int) (posY / currentPixelPerDip),
				(int) (width / currentPixelPerDip), (int) (height / currentPixelPerDip), markerId, color);
	}

	public DeviceColorStub getColor() {
		return color;
	}

	public int getHeight() {
		return height;
	}

	public String getMarkerId() {
		return markerId;
	}

	public int getPosX() {
		return posX;
	}

	public int getPosY() {
		return posY;
	}

	public int getWidth() {
		return width;
	}

	public boolean isPoint() {
		return isPoint;
	}
}

package com.belritra.android.utils;

/**
 * A point in pixels, for the chart's label positions.
 */
public class DeoPoint {
	public int x;
	public int y;

	public DeoPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}

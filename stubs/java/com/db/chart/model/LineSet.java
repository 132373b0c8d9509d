// Stand-in for the chart library (com.db.chart): the points of one line and its look. The
// stand-in renderer draws a plain line in the line colour and thickness; dots, fill, dashes and
// smoothing are accepted but not drawn.
package com.db.chart.model;

import java.util.ArrayList;
import java.util.List;

public class LineSet {

	private final List<Point> entries = new ArrayList<Point>();
	private float lineThickness = 1;
	private int lineColor = 0xff000000;

	public void addPoint(Point point) {
		entries.add(point);
	}

	public int size() {
		return entries.size();
	}

	public List<Point> getEntries() {
		return entries;
	}

	public float getLineThickness() {
		return lineThickness;
	}

	public int getLineColor() {
		return lineColor;
	}

	public LineSet setLineThickness(float thickness) {
		lineThickness = thickness;
		return this;
	}

	public LineSet setLineColor(int color) {
		lineColor = color;
		return this;
	}

	public LineSet setDots(boolean bool) {
		return this;
	}

	public LineSet setFill(boolean bool) {
		return this;
	}

	public LineSet setFillColor(int color) {
		return this;
	}

	public LineSet setDashed(boolean bool) {
		return this;
	}

	public LineSet setSmooth(boolean bool) {
		return this;
	}

	public LineSet setDotsColor(int color) {
		return this;
	}

	public LineSet setDotsRadius(float radius) {
		return this;
	}

	public LineSet setDotsStrokeThickness(float thickness) {
		return this;
	}

	public LineSet setDotsStrokeColor(int color) {
		return this;
	}
}

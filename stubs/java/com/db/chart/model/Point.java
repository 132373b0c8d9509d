// Stand-in for the chart library (com.db.chart): a labelled value of a line.
package com.db.chart.model;

public class Point {

	private String label;
	private final float value;

	public Point(String label, float value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public float getValue() {
		return value;
	}
}

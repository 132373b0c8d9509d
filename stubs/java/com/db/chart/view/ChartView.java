// Stand-in for the chart library (com.db.chart): the chart view. It keeps what it is given (data,
// Y axis range and step, grids, threshold line, Y labels with their prefix, font size) and draws
// it plainly, without animation.
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.db.chart.model.LineSet;
import com.db.chart.view.animation.Animation;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartView extends View {

	protected final List<LineSet> data = new ArrayList<LineSet>();
	protected final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int maxAxisValue;
	private int step = 1;
	private Paint grid;
	private Paint horizontalGrid;
	private float thresholdValue;
	private Paint thresholdPaint;
	private boolean labels;
	private String prefix = "";

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Drops the data, grids and threshold line; the axis and label settings stay. */
	public void reset() {
		data.clear();
		grid = null;
		horizontalGrid = null;
		thresholdPaint = null;
		invalidate();
	}

	public void addData(LineSet set) {
		data.add(set);
	}

	public List<LineSet> getData() {
		return data;
	}

	public ChartView setMaxAxisValue(int maxAxisValue, int step) {
		this.maxAxisValue = maxAxisValue;
		this.step = step;
		return this;
	}

	public ChartView setStep(int step) {
		this.step = step;
		return this;
	}

	/** Horizontal and vertical grid. */
	public ChartView setGrid(Paint paint) {
		grid = paint;
		return this;
	}

	public ChartView setHorizontalGrid(Paint paint) {
		horizontalGrid = paint;
		return this;
	}

	public ChartView setThresholdLine(float value, Paint paint) {
		thresholdValue = value;
		thresholdPaint = paint;
		return this;
	}

	/** Shows the Y axis labels. */
	public ChartView setLabels(boolean bool) {
		labels = bool;
		return this;
	}

	public ChartView setAxisYPrefixLabel(String prefix) {
		this.prefix = prefix;
		return this;
	}

	public ChartView setFontSize(int size) {
		textPaint.setTextSize(size);
		return this;
	}

	/** No animation in the stand-in: the chart is drawn as it is. */
	public void animate(Animation animation) {
		invalidate();
	}

	protected float left() {
		return getPaddingLeft() + (labels ? textPaint.measureText(prefix + maxAxisValue) + textPaint.getTextSize() / 2 : 0);
	}

	protected float right() {
		return getWidth() - getPaddingRight() - textPaint.getTextSize();
	}

	protected float top() {
		return getPaddingTop() + textPaint.getTextSize() / 2;
	}

	/** Bottom of the plot, above the X labels. */
	protected float bottom() {
		return getHeight() - getPaddingBottom() - textPaint.getTextSize() * 1.5f;
	}

	protected float xOf(int index, int count) {
		return count == 1 ? (left() + right()) / 2 : left() + index * (right() - left()) / (count - 1);
	}

	protected float yOf(float value) {
		return bottom() - (maxAxisValue > 0 ? value / maxAxisValue : 0) * (bottom() - top());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Paint rows = horizontalGrid != null ? horizontalGrid : grid;
		textPaint.setTextAlign(Paint.Align.LEFT);
		for (int value = 0; step > 0 && value <= maxAxisValue; value += step) {
			if (rows != null)
				canvas.drawLine(left(), yOf(value), right(), yOf(value), rows);
			if (labels)
				canvas.drawText(prefix + value, getPaddingLeft(), yOf(value) + textPaint.getTextSize() / 3, textPaint);
		}
		if (grid != null && !data.isEmpty()) {
			int count = data.get(0).size();
			for (int i = 0; i < count; i++)
				canvas.drawLine(xOf(i, count), top(), xOf(i, count), bottom(), grid);
		}
		if (thresholdPaint != null)
			canvas.drawLine(left(), yOf(thresholdValue), right(), yOf(thresholdValue), thresholdPaint);
	}
}

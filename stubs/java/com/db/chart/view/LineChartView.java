// Stand-in for the chart library (com.db.chart): the line chart view, inflated from layouts. It
// draws each set as a plain polyline through its points, with the points' labels below.
package com.db.chart.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.db.chart.model.LineSet;
import com.db.chart.model.Point;

public class LineChartView extends ChartView {

	public LineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		textPaint.setTextAlign(Paint.Align.CENTER);
		for (LineSet set : data) {
			Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
			line.setStyle(Paint.Style.STROKE);
			line.setStrokeCap(Paint.Cap.ROUND);
			line.setColor(set.getLineColor());
			line.setStrokeWidth(set.getLineThickness());
			Path path = new Path();
			int count = set.size();
			for (int i = 0; i < count; i++) {
				Point point = set.getEntries().get(i);
				float x = xOf(i, count);
				float y = yOf(point.getValue());
				if (i == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
				canvas.drawText(point.getLabel(), x, getHeight() - getPaddingBottom() - textPaint.getTextSize() / 2, textPaint);
			}
			if (count == 1)
				canvas.drawPoint(xOf(0, 1), yOf(set.getEntries().get(0).getValue()), line);
			else
				canvas.drawPath(path, line);
		}
	}
}

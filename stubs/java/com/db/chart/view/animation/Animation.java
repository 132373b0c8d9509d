// Stand-in for the chart library (com.db.chart): a chart animation. The stand-in renderer does not
// animate, so the settings are accepted and the chart is drawn at once.
package com.db.chart.view.animation;

import com.db.chart.view.animation.easing.BaseEasingMethod;

public class Animation {

	public Animation setAnimateInSequence(boolean bool) {
		return this;
	}

	public Animation setEasing(BaseEasingMethod method) {
		return this;
	}
}

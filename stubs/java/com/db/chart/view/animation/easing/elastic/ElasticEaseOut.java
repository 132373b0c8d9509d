// Stand-in for the chart library (com.db.chart): the elastic ease-out easing (not animated).
package com.db.chart.view.animation.easing.elastic;

import com.db.chart.view.animation.easing.BaseEasingMethod;

public class ElasticEaseOut extends BaseEasingMethod {
}

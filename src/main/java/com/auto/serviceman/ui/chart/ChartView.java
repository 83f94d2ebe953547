/*
 * Marker view type for the chart screen that declares no methods.
 */
package com.auto.serviceman.ui.chart;

import com.auto.serviceman.ui.base.BaseView;

public interface ChartView extends BaseView {

}

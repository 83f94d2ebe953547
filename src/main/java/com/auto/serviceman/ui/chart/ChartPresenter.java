/*
 * Chart-screen presenter that adds nothing to the base view and data holder.
 */
package com.auto.serviceman.ui.chart;

import com.auto.serviceman.ui.base.BasePresenter;

public class ChartPresenter<V extends ChartView> extends BasePresenter<V> {

}

/*
 * Marker view type for the live data screen, with no extra methods.
 */
package com.auto.serviceman.ui.livedata;

import com.auto.serviceman.ui.base.BaseView;

public interface LiveDataView extends BaseView {
}

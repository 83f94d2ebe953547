/*
 * Presenter for the live data screen; it adds nothing to BasePresenter.
 */
package com.auto.serviceman.ui.livedata;

import com.auto.serviceman.ui.base.BasePresenter;

public class LiveDataPresenter<V extends LiveDataView> extends BasePresenter<V> {
}

/*
 * Holds the selected fault code tab, which the fragment's clear dialog reads, and turns a clear
 * request into showClearDialog on the view.
 */
package com.auto.serviceman.ui.faultcodes;

import com.auto.serviceman.ui.base.BasePresenter;

public class FaultCodesPresenter<V extends FaultCodesView> extends BasePresenter<V> {

	public int pageIndex = 0;

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public void clearCodes() {
		getView().showClearDialog();
	}
}

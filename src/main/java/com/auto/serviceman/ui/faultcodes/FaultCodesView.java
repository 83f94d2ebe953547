/*
 * View contract that lets the presenter open the clear-codes confirmation.
 */
package com.auto.serviceman.ui.faultcodes;

import com.auto.serviceman.ui.base.BaseView;

public interface FaultCodesView extends BaseView {
	void showClearDialog();
}

/*
 * View side of ObdPresenter: it supplies an ArrayAdapter and is told to display one.
 */
package com.auto.serviceman.ui.obd;

import android.widget.ArrayAdapter;

import com.auto.serviceman.ui.base.BaseView;

public interface ObdMvpView extends BaseView {

    void showAdapter(ArrayAdapter commandArrayAdapter);

    ArrayAdapter getAdapter();

}

/*
 * Holds one view and an optional DataManager for a presenter. attachView and detachView bracket
 * the view's lifetime, and getView returns null outside that span.
 */
package com.auto.serviceman.ui.base;

import com.auto.serviceman.data.DataManager;

public class BasePresenter<V extends BaseView> {

    private V view;
    /**
     * Stays null under the no-argument constructor, which the chart and linear presenters use.
     */
    private DataManager dataManager = null;

    public BasePresenter() {
    }

    public BasePresenter(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void detachView() {
        view = null;
    }

    public void attachView(V view) {
        this.view = view;
    }

    public V getView() {
        return view;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

}

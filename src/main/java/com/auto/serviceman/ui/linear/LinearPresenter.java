/*
 * Linear-screen presenter that adds nothing to the base view and data holder.
 */
package com.auto.serviceman.ui.linear;

import com.auto.serviceman.ui.base.BasePresenter;

public class LinearPresenter<V extends LinearView> extends BasePresenter<V> {

}

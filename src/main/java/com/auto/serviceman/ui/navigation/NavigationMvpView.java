/*
 * Signal-indicator callbacks from NavigationPresenter: show the area, switch between the good and
 * bad icons, and start or clear the animation.
 */
package com.auto.serviceman.ui.navigation;

import com.auto.serviceman.ui.base.BaseView;

public interface NavigationMvpView extends BaseView {

    void showSignalLayout();

    void startSignalAnimation();

    void showSignalGood();

    void showSignalBad();

    void clearSignalAnimation();

}

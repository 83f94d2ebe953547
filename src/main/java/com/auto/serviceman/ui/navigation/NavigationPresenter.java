/*
 * Turns signal events into ordered NavigationMvpView calls and keeps no state of its own.
 */
package com.auto.serviceman.ui.navigation;

import com.auto.serviceman.data.DataManager;
import com.auto.serviceman.ui.base.BasePresenter;

public class NavigationPresenter<V extends NavigationMvpView> extends BasePresenter<V> {

    public NavigationPresenter(DataManager dataManager) {
        super(dataManager);
    }

    public void onSignalLost(){
        // The animation is cleared before the bad icon appears, so the lost state is shown without
        // animation.
        getView().clearSignalAnimation();
        getView().showSignalBad();
    }

    public void onSignalConnected(){
        // Makes the layout visible first, then sets the good icon and starts the animation on it.
        showSignalView();
        getView().showSignalGood();
        getView().startSignalAnimation();
    }

    public void onSignalAnimationStop(){
        getView().clearSignalAnimation();
    }

    public void showSignalView(){
        getView().showSignalLayout();
    }
}

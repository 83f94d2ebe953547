/*
 * Linear-gauge screen built on the shared OBD fragment, with a refresh interval of 200 and the
 * linear-layout PID adapter from the host activity. On view creation it runs the base setup,
 * attaches its own presenter, selects OBD service 1 on the activity and has the base presenter
 * load the adapter.
 */
package com.auto.serviceman.ui.linear;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.auto.serviceman.adapter.PidAdapter;
import com.auto.serviceman.ui.obd.ObdFragment;

public class LinearFragment extends ObdFragment implements LinearView {

    @Override
    public int getRefreshInterval() {
        return 200;
    }

    @Override
    public ArrayAdapter getAdapter() {
        // Layout LINEAR selects the linear variant of the host's shared adapter.
        return getMainActivity().getPidAdapter(PidAdapter.Layout.LINEAR);
    }

    protected LinearPresenter<LinearView> linearPresenter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=super.onCreateView(inflater, container, savedInstanceState);
        linearPresenter = new LinearPresenter<>();
        linearPresenter.attachView(this);
        getMainActivity().setObdService(1);
        getPresenter().loadAdapter();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detached before the base teardown so the presenter drops its view reference first.
        linearPresenter.detachView();
        super.onDestroyView();
    }

}

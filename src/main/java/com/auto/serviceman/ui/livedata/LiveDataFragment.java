/*
 * Shows live OBD values (service 1) in the PID adapter's nonlinear layout, refreshed at the
 * interval given here. Creating the view selects service 1, which makes the PID adapter
 * MainActivity's current adapter, and then loads it.
 */
package com.auto.serviceman.ui.livedata;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.auto.serviceman.adapter.PidAdapter;
import com.auto.serviceman.ui.obd.ObdFragment;

public class LiveDataFragment extends ObdFragment implements LiveDataView {
    protected LiveDataPresenter<LiveDataView> liveDataPresenter;

    public LiveDataFragment() {}

    @Override
    public int getRefreshInterval() {
        return 500;
    }

    @Override
    public ArrayAdapter getAdapter() {
        return getMainActivity().getPidAdapter(PidAdapter.Layout.NONLINEAR);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        liveDataPresenter = new LiveDataPresenter<>();
        liveDataPresenter.attachView(this);
        // The service must be set before loadAdapter so that the adapter and the connector's
        // service match service 1.
        getMainActivity().setObdService(1);
        getPresenter().loadAdapter();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detached before the base teardown, in reverse of the attach order.
        liveDataPresenter.detachView();
        super.onDestroyView();
    }
}

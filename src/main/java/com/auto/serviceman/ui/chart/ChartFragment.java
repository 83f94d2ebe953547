/*
 * Chart screen built on the shared OBD fragment. It supplies a refresh interval of 200 and the
 * chart-layout PID adapter taken from the host activity. On view creation it runs the base setup
 * first, then attaches its own presenter, selects OBD service 1 on the activity and has the base
 * presenter load the adapter.
 */
package com.auto.serviceman.ui.chart;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.auto.serviceman.adapter.PidAdapter;
import com.auto.serviceman.ui.obd.ObdFragment;

public class ChartFragment extends ObdFragment implements ChartView {

    @Override
    public int getRefreshInterval() {
        return 200;
    }

    @Override
    public ArrayAdapter getAdapter() {
        // Layout CHART selects the chart variant of the host's shared adapter.
        return getMainActivity().getPidAdapter(PidAdapter.Layout.CHART);
    }

    protected ChartPresenter<ChartView> chartPresenter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=super.onCreateView(inflater, container, savedInstanceState);
        chartPresenter = new ChartPresenter<>();
        chartPresenter.attachView(this);
        getMainActivity().setObdService(1);
        getPresenter().loadAdapter();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Detached before the base teardown so the presenter drops its view reference first.
        chartPresenter.detachView();
        super.onDestroyView();
    }

}

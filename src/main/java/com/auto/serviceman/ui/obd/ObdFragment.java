/*
 * Abstract list screen that binds a ListView from fragment_obd, attaches an ObdPresenter, and
 * repaints the rows every getRefreshInterval milliseconds while its view exists. Refresh starts in
 * onCreateView and stops in onDestroyView. Subclasses supply getAdapter and may change the
 * interval.
 */
package com.auto.serviceman.ui.obd;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.auto.serviceman.R;
import com.auto.serviceman.ui.base.BaseFragment;
import com.auto.serviceman.ui.main.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public abstract class ObdFragment extends BaseFragment implements ObdMvpView {

    protected ObdPresenter<ObdMvpView> presenter;
    @BindView(R.id.list_view)
    protected ListView listView;
    /**
     * One Timer per fragment, reused across view recreations. Each view gets its own TimerTask.
     */
    Timer refreshTimer = new Timer();
    TimerTask refreshTask;

    //default is 1 second
    public int getRefreshInterval(){
        return 1000;
    }

    @Override
    public void showAdapter(ArrayAdapter adapter) {
        listView.setAdapter(adapter);
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Cancels any earlier task first, so repeated calls never stack tasks. The task runs on the
     * Timer thread, so it posts to the UI thread and skips the repaint once the activity or the
     * bound list is gone.
     */
    public void startRefresh(){
        stopRefresh();
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> {
                        if (listView!=null) {
                            listView.invalidateViews();
                        }
                    });
            }
        };
        // Scheduling starts with no delay and uses fixed delay. With the default 1000, repaints
        // run at about 0, 1000 and 2000 ms.
        refreshTimer.schedule(refreshTask, 0, getRefreshInterval());
    }

    public void stopRefresh(){
        if (refreshTask != null) {
            refreshTask.cancel();
        }
    }

    public ObdPresenter<ObdMvpView> getPresenter() {
        return presenter;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_obd, container, false);
        presenter = new ObdPresenter<>();
        // Views are bound before attachView and before the first refresh, which reads listView.
        setUnbinder(ButterKnife.bind(this, view));

        presenter.attachView(this);
        startRefresh();
        return view;
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        stopRefresh();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The view can be created again until now, so the Timer and its thread end only here.
        refreshTimer.cancel();
        super.onDestroy();
    }
}

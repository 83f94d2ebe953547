package com.auto.serviceman.ui.obd;

import android.widget.ArrayAdapter;

import b.a.b.a_2;
import b.a.e_2;

import com.auto.serviceman.ui.base.BasePresenter;

public class ObdPresenter<V extends ObdMvpView> extends BasePresenter<V> {

    /**
     * It starts as a fresh instance so detachView has something to dispose even if loadAdapter
     * never ran.
     */
    private b.a.b.b_2 disposable = new a_2();

    @Override
    public void detachView() {
        // Disposed before super.detachView so the pending callback no longer reaches the view.
        disposable.dispose();
        super.detachView();
    }

    public void loadAdapter(){
        disposable = e_2.b(
                () -> getView().getAdapter())
                        .b(b.a.a.b.a_2.a())
                        .a(b.a.a.b.a_2.a())
                        .a((b.a.d.d<ArrayAdapter>) adapter -> getView().showAdapter(adapter));

    }
}

/*
 * Loads the view's adapter through an RxJava Single and disposes the subscription when the view
 * detaches.
 */
package com.auto.serviceman.ui.obd;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import com.auto.serviceman.ui.base.BasePresenter;

public class ObdPresenter<V extends ObdMvpView> extends BasePresenter<V> {

    /**
     * Starts as an empty CompositeDisposable, so detachView can dispose even if loadAdapter never
     * ran.
     */
    private Disposable disposable = new CompositeDisposable();

    @Override
    public void detachView() {
        disposable.dispose();
        super.detachView();
    }

    public void loadAdapter(){
        // The getAdapter call and showAdapter are both queued on the main thread. A null adapter
        // makes the Single fail instead of reaching showAdapter.
        disposable = Single.fromCallable(
                () -> getView().getAdapter())
                        .subscribeOn(AndroidSchedulers.mainThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(adapter -> getView().showAdapter(adapter));

    }
}

/*
 * Loads saved settings once and drives connection and screen behavior from them. Settings are read
 * on an IO thread and delivered on the main thread. There they are stored, the preferred
 * connection is started, and EcuDataItem.cnvSystem takes the unit code. connectPreferred and
 * onConnectionChanged read settings, so they depend on that first delivery.
 */
package com.auto.serviceman.ui.main;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import com.auto.serviceman.data.DataManager;
import com.auto.serviceman.data.model.ConnectionType;
import com.auto.serviceman.data.model.Settings;
import com.auto.serviceman.ui.base.BasePresenter;
import com.auto.serviceman.util.LogUtils;
import com.connector.ecu.EcuDataItem;

public class MainPresenter<V extends MainView> extends BasePresenter<V> {
   Disposable subscription = new CompositeDisposable();
    Settings settings;

    public MainPresenter(DataManager dataManager) {
        super(dataManager);

        // Replaces the initial disposable, so detachView disposes the settings load.
        subscription = getDataManager()
                .getSettings()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loadedSettings -> {
                    settings = loadedSettings;
                    connectPreferred();
                    EcuDataItem.cnvSystem = loadedSettings.getUnit().getCode();
                }, error -> LogUtils.logError(error.toString()));
    }

    @Override
    public void detachView() {
        // Disposed before detaching so that a late settings result does not call into a missing
        // view.
        subscription.dispose();
        super.detachView();
    }

    public void connectByType(ConnectionType connectionType){
        // Each transport connects only when its saved target is set; for example, BLUETOOTH with
        // no data source does nothing.
        switch (connectionType) {
            case BLUETOOTH:
                if (settings.getDataSource() != null) {
                    getView().connectBluetooth(settings.getDataSource());
                }
                break;
            case WIFI:
                if (settings.getNetwork() != null) {
                    getView().connectWifi(settings.getNetwork());
                }
                break;
            case USB:
                if (settings.getConnection() != null) {
                    getView().connectUsb(settings.getConnection());
                }
                break;
            default:
                break;
        }
    }
    public void onConnectionChanged(boolean isConnected) {
        // The screen flag changes only when settings.isEnabled() is true; otherwise connection
        // changes leave it alone.
        if(settings.isEnabled()) {
            if (isConnected) {
                getView().keepScreenOn();
            } else {
                getView().allowScreenOff();
            }
        }
    }
    public void connectPreferred () {
        connectByType(settings.getConnectionType());
    }

}

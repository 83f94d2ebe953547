/*
 * Keeps the loaded Settings in memory and applies each change from the view to it. It then saves
 * the whole object in the background and gives it back to the view. Loads and saves run on the io
 * scheduler and deliver on the main thread, and all of them are tracked in one CompositeDisposable
 * that detachView clears. Every setter except setActiveScreen, and every click handler, reads
 * settings without a null check, so they depend on loadSettings having delivered first.
 */
package com.auto.serviceman.ui.settings;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import com.auto.serviceman.data.DataManager;
import com.auto.serviceman.data.model.BluetoothDevice2;
import com.auto.serviceman.data.model.ConnectionType;
import com.auto.serviceman.data.model.NetworkSettings;
import com.auto.serviceman.data.model.ObdConnection;
import com.auto.serviceman.data.model.Settings;
import com.auto.serviceman.data.model.UnitSystem;
import com.auto.serviceman.ui.base.BasePresenter;
import com.auto.serviceman.util.LogUtils;
import com.connector.ecu.EcuDataItem;

public class SettingsPresenter<V extends SettingsView> extends BasePresenter<V> {

    /**
     * Null until the first loadSettings result arrives, then shared by every setter and dialog.
     */
    Settings settings;
    /**
     * Holds every load and save started. detachView disposes them all.
     */
    private CompositeDisposable disposable = new CompositeDisposable();

    public SettingsPresenter(DataManager dataManager) {
        super(dataManager);
    }

    @Override
    public void detachView() {
        // Pending loads and saves are disposed before the view is released, so no callback reaches
        // a detached view. A disposed CompositeDisposable rejects later additions, which is why
        // the fragment builds a fresh presenter for each view.
        disposable.dispose();
        super.detachView();
    }

    public void selectConnectionType(int connectionType) {
        settings.setConnectionType(ConnectionType.getByCode(connectionType));
        persistSettings();
    }

    /**
     * On success, the view is redrawn from the in-memory object rather than from the stored value.
     * On failure, the error is only logged and the in-memory change stays.
     */
    private void persistSettings() {
        disposable.add(getDataManager().saveSettings(settings).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(saved -> getView().updateSettings(settings),
                        error -> LogUtils.logError(error.toString())));
    }


    public void setBluetoothDevice(BluetoothDevice2 device) {
        settings.setDataSource(device);
        persistSettings();
    }

    public void setUsbDevice(ObdConnection device) {
        settings.setConnection(device);
        persistSettings();
    }

    public void setWifiConfig(NetworkSettings network) {
        settings.setNetwork(network);
        persistSettings();
    }

    public void setActiveScreen(boolean isEnabled) {
        if (settings != null) {
            settings.setEnabled(isEnabled);
            persistSettings();
        }
    }

    public void setMeasuringSystem(int unit) {
        settings.setUnit(UnitSystem.getByCode(unit));
        persistSettings();
        // ECU values are converted using the selected unit system
        EcuDataItem.cnvSystem = unit;
    }

    public void loadSettings() {
        disposable.add(getDataManager().getSettings().
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(settings -> {
                    this.settings = settings;
                    // Only this callback checks for a view, because it can arrive before anything
                    // else has run.
                    if (getView() != null) {
                        getView().updateSettings(settings);
                    }
                }, error -> LogUtils.logError(error.toString())));
    }

    /**
     * Wi-Fi has no case here, so the device button does nothing for it. Wi-Fi is edited through
     * the address and port buttons.
     */
    public void onDeviceClicked() {
        switch (settings.getConnectionType()) {
            case BLUETOOTH:
                getView().showBluetoothDialog();
                break;
            case USB:
                getView().showUsbDialog();
                break;
        }
    }

    public void onMeasuringSystemClicked() {
        getView().showUnitsDialog(settings.getUnit());
    }

    public void onIpAddressClicked() {
        NetworkSettings network = settings.getNetwork();
        // When no network is stored yet, an empty one is edited. It becomes part of the settings
        // only when the dialog's OK saves it.
        if (network == null) {
            network = new NetworkSettings();
        }
        getView().showWifiDialog(network);
    }

    public void onIpPortClicked() {
        NetworkSettings network = settings.getNetwork();
        if (network == null) {
            network = new NetworkSettings();
        }
        getView().showPortDialog(network);
    }

}

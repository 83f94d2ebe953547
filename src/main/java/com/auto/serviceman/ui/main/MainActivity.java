/*
 * Main screen that owns the OBD connection, the PID and trouble code adapters, and the link from
 * connector events to the UI. The presenter picks a transport from saved settings and calls
 * connectBluetooth, connectUsb or connectWifi. The connector then reports through listener.
 * Fragments call setObdService to pick a service and the adapter it feeds, and pvChanged refreshes
 * or clears that adapter when the shared OBD lists change. Adapters bind to the live ECU lists
 * when status is CONNECTED and to the CAN dummy's lists otherwise.
 */
package com.auto.serviceman.ui.main;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.auto.serviceman.R;
import com.auto.serviceman.adapter.PidAdapter;
import com.auto.serviceman.adapter.TroubleCodeAdapter;
import com.auto.serviceman.connection.BluetoothConnector;
import com.auto.serviceman.connection.ConnectionListener;
import com.auto.serviceman.connection.ObdConnector;
import com.auto.serviceman.connection.UsbConnector;
import com.auto.serviceman.connection.WifiConnector;
import com.auto.serviceman.data.SettingsRepository;
import com.auto.serviceman.data.local.preferences.AppPreferencesHelper;
import com.auto.serviceman.data.model.BluetoothDevice2;
import com.auto.serviceman.data.model.NetworkSettings;
import com.auto.serviceman.data.model.ObdConnection;
import com.auto.serviceman.ui.linear.LinearFragment;
import com.auto.serviceman.ui.navigation.NavigationDrawerActivity;
import com.auto.serviceman.util.LogUtils;
import com.connector.ecu.prot.obd.CanProtDummy;
import com.connector.ecu.prot.obd.ElmProt;
import com.connector.ecu.prot.obd.ObdProt;
import com.connector.pvs.PvChangeEvent;
import com.connector.pvs.PvChangeListener;
import com.connector.pvs.PvList;

import java.util.Set;

public class MainActivity extends NavigationDrawerActivity implements MainView, PvChangeListener {
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.signal)
    ImageView signal;
    @BindView(R.id.time)
    TextView tvTime;
    @BindView(R.id.signal_layout)
    LinearLayout signalLayout;
    protected MainPresenter<MainView> presenter;

    /**
     * Last service chosen by setObdService; it is sent to the connector again when the ECU is
     * detected.
     */
    private int obdService = 0;
    public PidAdapter pidAdapter;
    public TroubleCodeAdapter troubleCodeAdapter;
    /**
     * The adapter that pvChanged acts on; setObdService switches it between pidAdapter and
     * troubleCodeAdapter.
     */
    public PidAdapter currentAdapter;
    /**
     * Holds the latest connector from any connect method; it is disconnected on back and on
     * destroy.
     */
    ObdConnector connection;
    CanProtDummy canProt;

    /**
     * Each handled state posts its UI work with runOnUiThread, so views and adapters are touched
     * only on the UI thread.
     */
    ConnectionListener listener = new ConnectionListener() {
        @Override
        public void onStateChanged(ObdConnector.State state) {
            switch (state) {
                case CONNECTED:
                    runOnUiThread(() -> {
                        getPresenter().onSignalConnected();
                        presenter.onConnectionChanged(true);
                    });
                    break;

                case CONNECTING:
                    runOnUiThread(() -> {
                        getPresenter().showSignalView();
                    });
                    break;

                case OFFLINE:
                    runOnUiThread(() -> {
                        // The check skips the update when the presenter no longer has a view, as
                        // after onDestroy detaches it.
                        if (presenter.getView() != null) {
                            getPresenter().onSignalLost();
                            presenter.onConnectionChanged(false);
                        }
                    });
                    break;
            }
        }

        @Override
        public void onObdStateUpdate(ElmProt.STAT state) {
            LogUtils.logDebug("onObdStateUpdate " + state);
            switch (state) {
                case ECU_DETECTED:
                    // Once the ECU is found, the adapters move to the live ObdProt lists. The
                    // stored service is then sent again, so a service chosen before detection gets
                    // its data.
                    runOnUiThread(() -> {
                        a.a.a.b_2.a(getApplication(), getString(R.string.ecu_detected)).show();
                        subscribePvs();
                        pidAdapter.setList(ObdProt.PidPvs);
                        troubleCodeAdapter.setList(ObdProt.tCodes);
                        ObdConnector.service.setService(obdService, true);
                    });
                    break;
                case ECU_DETECT:
                    runOnUiThread(() -> {
                        a.a.a.b_2.a(getApplication(), getString(R.string.ecu_detect)).show();
                    });
                    break;
                case DISCONNECTED:
                    runOnUiThread(() -> {
                        getPresenter().showSignalView();
                    });
                    break;
                case CONNECTED:
                    runOnUiThread(() -> {
                        getPresenter().onSignalConnected();
                    });
                    break;
            }

        }

        @Override
        public void onEcuDetection(Set<Integer> ecuIds) {
            LogUtils.logDebug("onEcuDetectionEvent " + ecuIds);
        }

        @Override
        public void onError(String error) {
            // The connector's message is appended to the localized prefix.
            runOnUiThread(() -> {
                a.a.a.b_2.b(getApplication(), getString(R.string.obd_error) + ". " + error).show();
            });
        }

        @Override
        public void onProgress(int current) {

        }
    };

    /**
     * Called from onCreate, from both adapter getters and on ECU detection.
     */
    private void subscribePvs() {
        // The two event types that pvChanged acts on.
        ObdProt.PidPvs.addPvChangeListener(this, PvChangeEvent.PV_ADDED | PvChangeEvent.PV_CLEARED);
        ObdProt.VidPvs.addPvChangeListener(this, PvChangeEvent.PV_ADDED | PvChangeEvent.PV_CLEARED);
        ObdProt.tCodes.addPvChangeListener(this, PvChangeEvent.PV_ADDED | PvChangeEvent.PV_CLEARED);
    }

    /**
     * Used in onDestroy so the shared lists stop calling this activity.
     */
    private void unsubscribePvs() {
        ObdProt.PidPvs.removePvChangeListener(this);
        ObdProt.VidPvs.removePvChangeListener(this);
        ObdProt.tCodes.removePvChangeListener(this);
    }

    /**
     * Chooses the live PID list when status is CONNECTED, otherwise the CAN dummy's list. canProt
     * must exist before any call made while not connected.
     */
    private PvList pidList() {
        return ObdConnector.service.getStatus() == ElmProt.STAT.CONNECTED ? ObdProt.PidPvs : canProt.CanPvs;
    }

    private PvList troubleCodeList() {
        return ObdConnector.service.getStatus() == ElmProt.STAT.CONNECTED ? ObdProt.tCodes : canProt.tCodes;
    }

    /**
     * Each call re-subscribes, applies the layout and rebinds the list for the current status, so
     * every caller gets the one shared adapter.
     */
    public PidAdapter getPidAdapter(PidAdapter.Layout layout) {
        subscribePvs();
        pidAdapter.setLayout(layout);
        pidAdapter.setList(pidList());
        return pidAdapter;
    }

    /**
     * Example: setObdService(7) stores 7, sends it to the connector and makes troubleCodeAdapter
     * current. A service other than 1, 3, 7 or 10 is still sent, but currentAdapter stays as it
     * was.
     */
    public void setObdService(int service) {
        obdService = service;
        ObdConnector.service.setService(obdService, true);
        switch (service) {
            case 1:
                currentAdapter = pidAdapter;
                return;
            case 3:
            case 7:
            case 10:
                currentAdapter = troubleCodeAdapter;
                return;
            default:
                return;
        }
    }

    @Override
    public void connectBluetooth(BluetoothDevice2 device) {
        // If Bluetooth is missing or off, the enable request uses code 1, and onActivityResult
        // retries through the presenter instead of connecting now.
        if(BluetoothAdapter.getDefaultAdapter() == null || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
        } else {
            connection = new BluetoothConnector(this,listener);
            BluetoothDevice remoteDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(device.getAddress());
            connection.connect(remoteDevice, false);
        }
    }

    @Override
    public void connectUsb(ObdConnection obdConnection) {
        connection = new UsbConnector(this, listener);
        connection.connect(obdConnection.getConnection(), true);
    }

    @Override
    public void connectWifi(NetworkSettings settings) {
        connection = new WifiConnector(this,listener);
        ((WifiConnector) connection).connect(settings.getAddress(), settings.getPort());
    }

    public MainPresenter<MainView> getMainPresenter() {
        return presenter;
    }


    /**
     * Rebinds to ObdProt.tCodes when status is CONNECTED, otherwise to the CAN dummy's codes; all
     * three code tabs share this adapter.
     */
    public TroubleCodeAdapter getTroubleCodeAdapter() {
        subscribePvs();
        troubleCodeAdapter.setList(troubleCodeList());
        return troubleCodeAdapter;
    }

    @Override
    public void keepScreenOn() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    public void allowScreenOff() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Bluetooth enable request
            case 1:
                // Calls connectPreferred whatever the result code, which returns to
                // connectBluetooth and checks the adapter state again.
                presenter.connectPreferred();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if(connection != null) {
            connection.disconnect();
        }
        super.onBackPressed();
    }
    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // Layout setup goes through the base activity's onCreateWithLayout, hence the suppressed
        // super-call lint.
        super.onCreateWithLayout(savedInstanceState, R.layout.activity_main);
        LogUtils.logDebug("onCreate MainActivity");
        // The presenter starts loading settings here. The result is delivered on the main thread
        // after onCreate returns, by which point the view is attached and both adapters exist.
        presenter = new MainPresenter<>(new SettingsRepository(AppPreferencesHelper.getInstance(this)));
        setUnbinder(ButterKnife.bind(this));
        presenter.attachView(this);
        subscribePvs();
        // canProt must be created before pidList and troubleCodeList below, which read it while
        // not connected.
        canProt = new CanProtDummy();
        pidAdapter = new PidAdapter(this, R.layout.list_item_obd, pidList());
        troubleCodeAdapter = new TroubleCodeAdapter(this, R.layout.list_item_obd, troubleCodeList());
        // Live data is the default target for list events until a fragment selects a service.
        currentAdapter = pidAdapter;
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new LinearFragment()).commit();

        // Tapping the signal icon retries the preferred connection.
        signal.setOnClickListener(view -> presenter.connectPreferred());
    }


    @Override
    public void onDestroy() {
        // Teardown order is: close the link, stop list callbacks, then detach the presenter, which
        // also disposes the settings subscription.
        if(connection != null) {
            connection.disconnect();
        }
        unsubscribePvs();
        presenter.detachView();
        super.onDestroy();

    }

    @Override
    public synchronized void pvChanged(PvChangeEvent evt) {
        // Only events on a list itself are handled; child events are ignored.
        if(!evt.isChildEvent()) {
            switch (evt.getType()) {
                case PvChangeEvent.PV_ADDED:
                    // currentAdapter is read when the posted task runs, so a service switch in
                    // between sends the refresh to the newly current adapter. Setting the
                    // adapter's own list again refreshes its contents.
                    runOnUiThread(()->{
                        currentAdapter.setList(currentAdapter.list);
                    });
                    break;
                case PvChangeEvent.PV_CLEARED:
                    runOnUiThread(()->{
                        currentAdapter.clear();
                    });
                    break;
            }
        }
    }

}

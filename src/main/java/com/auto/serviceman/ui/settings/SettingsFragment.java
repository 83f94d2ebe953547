/*
 * Runs the settings screen: it shows the saved connection, device, screen and unit settings and
 * passes every user action to a SettingsPresenter. The presenter loads the settings and calls
 * updateSettings, which fills in the button text and the switch, and shows either the device row
 * or the Wi-Fi row. Button clicks go to the presenter, which picks the dialog to open through the
 * SettingsView callbacks. When a dialog returns, the fragment hands the result to the presenter to
 * store. For a connection change, it also asks the hosting MainActivity's presenter to connect.
 * Views are bound before the presenter is attached and starts loading, so updateSettings finds its
 * fields set.
 */
package com.auto.serviceman.ui.settings;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.auto.serviceman.R;
import com.auto.serviceman.data.SettingsRepository;
import com.auto.serviceman.data.model.ConnectionType;
import com.auto.serviceman.data.model.NetworkSettings;
import com.auto.serviceman.data.model.Settings;
import com.auto.serviceman.data.model.UnitSystem;
import com.auto.serviceman.data.local.preferences.AppPreferencesHelper;
import com.auto.serviceman.ui.base.BaseFragment;
import com.auto.serviceman.ui.main.MainActivity;
import com.auto.serviceman.ui.settings.dialogs.device.bluetooth.BluetoothSearchDialog;
import com.auto.serviceman.ui.settings.dialogs.device.usb.ListUsbDeviceDialog;

public class SettingsFragment extends BaseFragment implements SettingsView {

    @BindView(R.id.btn_type_connection)
    AppCompatButton btnTypeConnection;

    @BindView(R.id.btn_device)
    AppCompatButton btnDevice;

    @BindView(R.id.selected_device)
    TextView selectedDevice;

    @BindView(R.id.switch_active_screen)
    SwitchCompat switchActiveScreen;

    @BindView(R.id.btn_units_of_measure)
    AppCompatButton btnUnitsOfMeasure;

    @BindView(R.id.ll_selected_device)
    LinearLayout llSelectedDevice;

    @BindView(R.id.ll_wifi)
    LinearLayout llWifi;

    /**
     * A new presenter is created for each view in onCreateView and detached in onDestroyView, so
     * its disposables never outlive the view.
     */
    protected SettingsPresenter<SettingsView> presenter;

    @OnClick({R.id.btn_ip_address})
    public void onBtnIpAddressClicked() {
        presenter.onIpAddressClicked();
    }

    @OnClick({R.id.btn_ip_port})
    public void onBtnIpPortClicked() {
        presenter.onIpPortClicked();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        // The presenter reads and writes settings through a repository backed by the app's
        // preferences helper.
        presenter = new SettingsPresenter<>(new SettingsRepository(
                AppPreferencesHelper.getInstance(getContext())
        ));

        setUnbinder(ButterKnife.bind(this, view));

        presenter.attachView(this);
        presenter.loadSettings();

        // Calling setChecked from updateSettings also fires this listener when the state changes,
        // so a loaded value is saved back once. The second round finds the same state and stops. A
        // toggle before loading finishes is ignored by the presenter's null check.
        switchActiveScreen.setOnCheckedChangeListener((buttonView, isChecked) -> {
            presenter.setActiveScreen(isChecked);
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void updateSettings(Settings settings) {
        // The connection type's code is used as an index into this array, so the array order must
        // match the ConnectionType codes.
        String[] connectionsList = getResources().getStringArray(R.array.types_connection);
        btnTypeConnection.setText(connectionsList[settings.getConnectionType().getCode()]);

        switchActiveScreen.setChecked(settings.isEnabled());

        // Bluetooth and USB show the device row, with the chosen device's name or connection id
        // when one is stored. Wi-Fi swaps in the address and port row. A type not listed leaves
        // visibility unchanged.
        switch (settings.getConnectionType()) {
            case BLUETOOTH:
                llSelectedDevice.setVisibility(View.VISIBLE);
                llWifi.setVisibility(View.GONE);
                if (settings.getDataSource() != null) {
                    selectedDevice.setVisibility(View.VISIBLE);
                    selectedDevice.setText(getString(R.string.device_detail, settings.getDataSource().getName()));
                } else {
                    selectedDevice.setVisibility(View.GONE);
                }
                break;
            case WIFI:
                llSelectedDevice.setVisibility(View.GONE);
                llWifi.setVisibility(View.VISIBLE);
                break;
            case USB:
                llSelectedDevice.setVisibility(View.VISIBLE);
                llWifi.setVisibility(View.GONE);
                if (settings.getConnection() != null) {
                    selectedDevice.setVisibility(View.VISIBLE);
                    // The connection id is turned into text by concatenation before it fills the
                    // device_detail string.
                    selectedDevice.setText(getString(R.string.device_detail, settings.getConnection().getConnection().getId() + ""));
                } else {
                    selectedDevice.setVisibility(View.GONE);
                }
                break;
        }
    }

    @OnClick(R.id.btn_device)
    public void onDeviceClicked() {
        presenter.onDeviceClicked();
    }

    @OnClick(R.id.btn_units_of_measure)
    public void onMeasuringSystemClicked() {
        presenter.onMeasuringSystemClicked();
    }

    @OnClick(R.id.btn_type_connection)
    public void onTypeConnectionClicked() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        // A checked index of -1 opens the list with no item preselected.
        int connectionType = -1;

        alertDialog.setSingleChoiceItems(getResources()
                .getStringArray(R.array.types_connection), connectionType, (dialog, which) -> {
            // The tapped position is treated as a ConnectionType code, which relies on the same
            // array order as in updateSettings. The choice is stored before the app connects with
            // it.
            presenter.selectConnectionType(which);
            // Each case passes on the type it matched, so a code outside the three types stores
            // the choice but starts no connection. The cast needs the fragment to be hosted by
            // MainActivity.
            switch (ConnectionType.getByCode(which)) {
                case BLUETOOTH:
                    ((MainActivity) getActivity()).getMainPresenter().connectByType(ConnectionType.BLUETOOTH);
                    break;
                case WIFI:
                    ((MainActivity) getActivity()).getMainPresenter().connectByType(ConnectionType.WIFI);
                    break;
                case USB:
                    ((MainActivity) getActivity()).getMainPresenter().connectByType(ConnectionType.USB);
                    break;
            }
            dialog.dismiss();

        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    @Override
    public void showBluetoothDialog() {
        // Runs only when a device is picked. The device is stored first, then the app connects to
        // it over Bluetooth.
        BluetoothSearchDialog searchDialog = new BluetoothSearchDialog(getActivity(), (device) -> {
            presenter.setBluetoothDevice(device);
            ((MainActivity) getActivity()).getMainPresenter().connectByType(ConnectionType.BLUETOOTH);
        });
        searchDialog.show();

    }

    @Override
    public void showWifiDialog(NetworkSettings network) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(getString(R.string.ip_address));

        // The field is prefilled with the current address. On OK the given NetworkSettings is
        // changed in place and then saved; Cancel leaves it untouched.
        final EditText input = new EditText(getContext());
        input.setText(network.getAddress());
        alert.setView(input);

        alert.setPositiveButton(getString(android.R.string.ok), (dialog, id) -> {
            network.setAddress(input.getText().toString());
            presenter.setWifiConfig(network);
            ((MainActivity) getActivity()).getMainPresenter().connectByType(ConnectionType.WIFI);
        });

        alert.setNegativeButton(getString(android.R.string.cancel), (dialog, whichButton) -> {
            dialog.cancel();
        });

        alert.show();
    }


    @Override
    public void showUnitsDialog(UnitSystem units) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());

        // The unit system's code is the preselected position, and the tapped position goes back as
        // a code, so the units_of_measure order must match the UnitSystem codes.
        alertDialog.setSingleChoiceItems(R.array.units_of_measure, units.getCode(), (dialog, which) -> {
            presenter.setMeasuringSystem(which);
            dialog.dismiss();
        });

        AlertDialog dialog = alertDialog.create();
        dialog.show();
    }

    @Override
    public void showUsbDialog() {
        // As with Bluetooth, the picked USB connection is stored and then connected to, and
        // nothing happens if the dialog closes without a pick.
        ListUsbDeviceDialog searchDialog = new ListUsbDeviceDialog(getActivity(), (device) -> {
            presenter.setUsbDevice(device);
            ((MainActivity) getActivity()).getMainPresenter().connectByType(ConnectionType.USB);
        });
        searchDialog.show();
    }

    @Override
    public void showPortDialog(NetworkSettings network) {
        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

        alert.setTitle(getString(R.string.ip_port));

        final EditText input = new EditText(getContext());
        // The number input type brings up a digit keyboard, and the current port is shown as its
        // decimal text, for example 35000 as "35000".
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(network.getPort() + "");
        alert.setView(input);

        alert.setPositiveButton(getString(android.R.string.ok), (dialog, id) -> {
            int port;
            try {
                port = Integer.parseInt(input.getText().toString());
            } catch (NumberFormatException e) {
                // Empty or out-of-range input leaves the port unchanged
                return;
            }
            // The parsed value replaces the port on the same NetworkSettings object, which is then
            // saved whole with the current address.
            network.setPort(port);
            presenter.setWifiConfig(network);
            ((MainActivity) getActivity()).getMainPresenter().connectByType(ConnectionType.WIFI);
        });

        alert.setNegativeButton(getString(android.R.string.cancel), (dialog, whichButton) -> {
            dialog.cancel();
        });

        alert.show();
    }

}

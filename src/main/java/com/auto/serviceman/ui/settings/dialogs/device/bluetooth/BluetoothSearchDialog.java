/*
 * Shows a dialog that lists nearby Bluetooth devices found by RxBluetooth discovery and reports
 * the one the user taps. The constructor asks for coarse location permission and inflates the
 * layout. setUpDialog then wires the adapter, the click handler, the discovery streams and cancel
 * handling. Both the click path and the cancel path stop discovery and dispose the shared
 * subscriptions. The caller must call show() to display the dialog.
 */
package com.auto.serviceman.ui.settings.dialogs.device.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.auto.serviceman.R;
import com.auto.serviceman.data.model.BluetoothDevice2;
import com.github.ivbaranov.rxbluetooth.RxBluetooth;

public class BluetoothSearchDialog {
    private final OnDeviceSelectedListener listener;
    /**
     * Holds both the Bluetooth-state stream and the device stream. Once disposed, any Disposable
     * added later is disposed at once, so an instance cannot restart discovery after it closes.
     */
    private final CompositeDisposable subscriptions = new CompositeDisposable();
    private final View dialogView;
    private RxBluetooth bluetoothHelper;
    private BluetoothDeviceAdapter deviceAdapter;
    private Activity activity;
    private AlertDialog dialog;

    public BluetoothSearchDialog(final Activity activity, final OnDeviceSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
        bluetoothHelper = new RxBluetooth(activity);
        // The permission request is asynchronous. The constructor does not wait for it, and the
        // result goes to the activity under request code 0.
        int perm = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        if(perm != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[] {android.Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
        }

        dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_search_device, null);

        setUpDialog();
    }

    private void setUpDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        ListView deviceListView = dialogView.findViewById(R.id.listview);

        deviceAdapter = new BluetoothDeviceAdapter(activity);

        deviceListView.setAdapter(deviceAdapter);

        Display display = activity.getWindowManager().getDefaultDisplay();
        // The list height is the screen height divided by 2.15. For example, 1920 px gives (int)
        // 893.02, which is 893 px.
        deviceListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(display.getHeight()/2.15)));

        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                BluetoothDevice device = deviceAdapter.getDevice(i);
                listener.onDeviceSelected(new BluetoothDevice2(device.getName(), device.getAddress()));
                bluetoothHelper.cancelDiscovery();
                // dismiss() does not fire the cancel listener, so stopping discovery and disposing
                // the streams must be done here before closing.
                subscriptions.dispose();
                dialog.dismiss();
            }
        });

        builder.setView(dialogView);


        // Without an adapter the dialog is still created and shows an empty list. With Bluetooth
        // off, discovery starts once the user has turned it on.
        if (!bluetoothHelper.isBluetoothAvailable()) {
            a.a.a.b_2.b(activity, activity.getString(R.string.bluetooth_not_supported)).show();
        } else {
            if (!bluetoothHelper.isBluetoothEnabled()) {
                // After asking the user to enable Bluetooth, this waits for STATE_ON on the state
                // stream and only then starts discovery.
                bluetoothHelper.enableBluetooth(activity, 0);
                subscriptions.add(bluetoothHelper.observeBluetoothState()
                    .filter(state -> state == BluetoothAdapter.STATE_ON)
                    .subscribe(state -> bluetoothHelper.startDiscovery()));
            } else {
                bluetoothHelper.startDiscovery();
            }

            // Observing on the main thread lets addDevice call notifyDataSetChanged safely. No
            // RSSI comes with the device, so 0 is stored.
            subscriptions.add(bluetoothHelper.observeDevices()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation())
                .subscribe(new Consumer<BluetoothDevice>() {
                    @Override
                    public void accept(BluetoothDevice device) {
                        deviceAdapter.addDevice(device, 0);
                    }
                }));
        }

        // The click listener reads the dialog field when it is clicked, so assigning it here,
        // after the listener was registered, is enough.
        dialog = builder.create();

        // Runs when the user cancels, for example with Back or a tap outside the dialog, and does
        // the same cleanup as a pick apart from dismissing.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                bluetoothHelper.cancelDiscovery();
                subscriptions.dispose();
            }
        });
    }

    /**
     * The constructor only builds the dialog; nothing appears until this is called.
     */
    public void show() {
        dialog.show();
    }
    
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(BluetoothDevice2 device);
    }
}

/*
 * Exercises the Settings screen inside MainActivity under Robolectric. restart() clears the static
 * preferences instance, rebuilds the activity and puts a SettingsFragment in the content area,
 * while stored preferences persist across restarts. Helpers click views, pick items in the latest
 * list dialog and type into dialog fields, and waitFor polls the main looper until a condition
 * holds. Saved values are read back through AppPreferencesHelper, and connection effects through
 * the static ObdConnector.service status against an Elm327Simulator. Every RxJava error that
 * reaches the global handler is collected, and stop() requires none.
 */
package com.auto.serviceman.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.auto.serviceman.R;
import com.auto.serviceman.connection.ConnectionTest;
import com.auto.serviceman.connection.ObdConnector;
import com.auto.serviceman.data.DataManager;
import com.auto.serviceman.data.local.preferences.AppPreferencesHelper;
import com.auto.serviceman.data.model.ConnectionType;
import com.auto.serviceman.data.model.Settings;
import com.auto.serviceman.data.model.UnitSystem;
import com.auto.serviceman.ui.main.MainActivity;
import com.auto.serviceman.ui.main.MainPresenter;
import com.connector.ecu.EcuDataItem;
import com.connector.ecu.prot.obd.ElmProt;

import elm327.Elm327Simulator;
import io.reactivex.Single;
import io.reactivex.plugins.RxJavaPlugins;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Each setting chosen on the Settings screen as a user does: shown, saved, read back after a
 * restart, and taking effect.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Accepts connections only after the Wi-Fi test calls listen(0); stop() closes it.
     */
    private final Elm327Simulator car = new Elm327Simulator();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /** Errors that no subscriber handled, which crash the app. */
    private final List<Throwable> unhandled = new CopyOnWriteArrayList<>();

    @Before
    public void start() {
        // Installed before the first restart, so errors raised while the screen first loads are
        // also collected.
        RxJavaPlugins.setErrorHandler(unhandled::add);
        restart();
    }

    @After
    public void stop() {
        controller.destroy();
        car.close();
        EcuDataItem.cnvSystem = 0;
        RxJavaPlugins.reset();
        // The assertion comes last so the Rx plugins are reset even when it fails; comparing
        // toString puts the collected errors in the failure message.
        assertEquals("[]", unhandled.toString());
    }

    /** A new process: the static preferences instance goes, the stored preferences stay. */
    private void restart() {
        if (controller != null) {
            controller.destroy();
            // The new activity starts only after the old one's connection has reported
            // DISCONNECTED.
            waitFor(() -> ObdConnector.service.getStatus() == ElmProt.STAT.DISCONNECTED);
        }
        // The next getInstance call builds a new instance that reads the stored preferences.
        ReflectionHelpers.setStaticField(AppPreferencesHelper.class, "instance", null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // commitNow commits synchronously, so the fragment's views exist right away.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content, new SettingsFragment()).commitNow();
        // The connection type label fills in only once the saved settings have loaded.
        waitFor(() -> text(R.id.btn_type_connection).length() > 0);
    }

    private void waitFor(BooleanSupplier condition) {
        // Up to 100 passes of idling plus 50 ms of real sleep, about 5 s; idle only runs due tasks
        // and does not advance the looper clock. The final assertion reports a timeout.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt is rethrown as an AssertionError, since the helper declares no
                // checked exceptions.
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Settings saved() {
        // Blocks until the preferences read completes, giving what is stored now.
        return AppPreferencesHelper.getInstance(activity).getSettings().blockingGet();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void choose(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // getView builds a new row, so the click works even before the dialog's list lays out its
        // children; the position also serves as the item id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText input(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Depth-first search; it returns the first EditText found, or null when the tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = input(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types text into the latest dialog's field and presses OK; returns what the field showed. */
    private String enter(int button, String text) {
        click(button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = input(dialog.getWindow().getDecorView());
        // Captured before replacing the text, so the return value is what the dialog pre-filled.
        String shown = field.getText().toString();
        field.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void wifiScreenAndUnitChoicesAreSavedReadBackAndTakeEffect() throws Exception {
        assertEquals("Bluetooth", text(R.id.btn_type_connection));
        click(R.id.btn_type_connection);
        // Dialog positions follow the enum codes, so the code selects Wi-Fi.
        choose(ConnectionType.WIFI.getCode());
        waitFor(() -> text(R.id.btn_type_connection).equals("Wi-Fi"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_wifi).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_selected_device).getVisibility());

        // The address dialog first shows its default value.
        assertEquals("192.168.0.10", enter(R.id.btn_ip_address, "127.0.0.1"));
        waitFor(() -> "127.0.0.1".equals(saved().getNetwork().getAddress()));
        // Reopened, the dialog now shows the saved address.
        assertEquals("127.0.0.1", enter(R.id.btn_ip_address, "127.0.0.1"));
        assertEquals("35000", enter(R.id.btn_ip_port, ""));
        // The second entry still shows 35000, so the empty text did not change the port;
        // 99999999999 lies beyond the int range.
        assertEquals("35000", enter(R.id.btn_ip_port, "99999999999"));
        int port = car.listen(0);
        enter(R.id.btn_ip_port, String.valueOf(port));
        waitFor(() -> saved().getNetwork().getPort() == port);
        // Once the real port is saved, the service connects to the simulator.
        waitFor(() -> ObdConnector.service.getStatus() == ElmProt.STAT.CONNECTED);

        click(R.id.switch_active_screen);
        waitFor(() -> saved().isEnabled());

        click(R.id.btn_units_of_measure);
        // The units dialog checks the position matching the saved unit's code.
        assertEquals(UnitSystem.METRIC.getCode(), ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());
        choose(UnitSystem.IMPERIAL.getCode());
        waitFor(() -> saved().getUnit() == UnitSystem.IMPERIAL);
        // Saving imperial sets the static conversion setting to 1.
        assertEquals(1, EcuDataItem.cnvSystem);

        // After the restart every value below comes from storage.
        restart();
        waitFor(() -> ObdConnector.service.getStatus() == ElmProt.STAT.CONNECTED);
        assertEquals("Wi-Fi", text(R.id.btn_type_connection));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_wifi).getVisibility());
        assertTrue(((android.widget.Checkable) activity.findViewById(R.id.switch_active_screen)).isChecked());
        click(R.id.btn_units_of_measure);
        assertEquals(UnitSystem.IMPERIAL.getCode(), ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition());

        // Two quick changes, then the screen goes while no connection is under way: neither save
        // calls into it.
        activity.findViewById(R.id.switch_active_screen).performClick();
        // The second click puts the switch back, so two saves are in flight when the restart
        // destroys the screen.
        activity.findViewById(R.id.switch_active_screen).performClick();
        restart();
        waitFor(() -> ObdConnector.service.getStatus() == ElmProt.STAT.CONNECTED);
        assertEquals("127.0.0.1", enter(R.id.btn_ip_address, "127.0.0.1"));
        // Both the address and the port still show their saved values.
        assertEquals(String.valueOf(port), enter(R.id.btn_ip_port, String.valueOf(port)));
    }

    @Test
    public void failedLoadsAndSavesAreHandled() {
        // Every load and save through this manager fails with an IOException.
        DataManager failing = new DataManager() {
            @Override
            public Single<Settings> getSettings() {
                return Single.error(new IOException("unreadable"));
            }

            @Override
            public Single<Boolean> saveSettings(Settings settings) {
                return Single.error(new IOException("unwritable"));
            }
        };
        new MainPresenter<>(failing);
        SettingsPresenter<SettingsView> presenter = new SettingsPresenter<>(failing);
        presenter.attachView((SettingsView) activity.getSupportFragmentManager().findFragmentById(R.id.content));
        presenter.loadSettings();
        // Set directly so setActiveScreen has an object to change without a successful load.
        presenter.settings = new Settings();
        presenter.setActiveScreen(true);
        // Passes only when exactly three IOException messages are logged under the serviceman tag,
        // and stop() also requires that none reached the global Rx handler.
        waitFor(() -> ShadowLog.getLogsForTag("serviceman").stream().filter(log -> log.msg.contains("IOException")).count() == 3);
    }

    @Test
    public void bluetoothSearchListsFoundDevicesOnceAndSavesTheChosenOne() {
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        adapter.setAddress("00:00:00:00:00:01");
        BluetoothDevice obd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(obd).setName("OBDII");
        // This device is given no name, so its row should show the unknown-device text.
        BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");

        click(R.id.btn_device);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.listview);
        // Discovery subscribes on another thread, so the devices are reported until it listens.
        waitFor(() -> {
            // The same named device is reported twice, so the count of 2 shows duplicates are
            // listed once.
            for (BluetoothDevice device : new BluetoothDevice[] {obd, obd, unnamed}) {
                activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            shadowOf(Looper.getMainLooper()).idle();
            return list.getAdapter().getCount() == 2;
        });
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("OBDII", ((TextView) first.findViewById(R.id.device_name)).getText().toString());
        assertEquals("00:11:22:33:44:55", ((TextView) first.findViewById(R.id.device_address)).getText().toString());
        assertEquals("Signal: excellent", ((TextView) first.findViewById(R.id.device_signal)).getText().toString());
        assertEquals(activity.getString(R.string.unknown_device),
                ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.device_name)).getText().toString());

        list.performItemClick(first, 0, 0);
        // Clicking the first row saves its address as the data source.
        waitFor(() -> saved().getDataSource() != null);
        assertEquals("00:11:22:33:44:55", saved().getDataSource().getAddress());
        waitFor(() -> text(R.id.selected_device).equals("Device: OBDII"));
        // Choosing a device closes the search dialog.
        assertTrue(!dialog.isShowing());

        adapter.setEnabled(false);
        click(R.id.btn_device);
        // With Bluetooth off, the device button asks to enable it instead of searching.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        click(R.id.btn_device);
        // Without Bluetooth support it only shows a toast.
        assertEquals(activity.getString(R.string.bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usbListRefreshesUntilCancelledAndSavesTheChosenPort() {
        click(R.id.btn_type_connection);
        choose(ConnectionType.USB.getCode());
        waitFor(() -> text(R.id.btn_type_connection).equals("USB"));
        // With USB chosen and no device saved yet, the selected-device label stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.selected_device).getVisibility());
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).addOrUpdateUsbDevice(ConnectionTest.serialAdapter("/dev/bus/usb/001/002"), true);

        click(R.id.btn_device);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView found = dialog.findViewById(R.id.num_found);
        // The open dialog counts the first adapter plugged in.
        waitFor(() -> found.getText().toString().equals("Devices found: 1"));
        shadowOf(usb).addOrUpdateUsbDevice(ConnectionTest.serialAdapter("/dev/bus/usb/001/003"), true);
        // An adapter plugged in while the dialog is open raises the count, so the list refreshes
        // while shown.
        waitFor(() -> found.getText().toString().equals("Devices found: 2"));
        ListView list = dialog.findViewById(R.id.deviceList);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("USB: 0x0403/0x6001", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        list.performItemClick(row, 0, 0);
        waitFor(() -> saved().getConnection() != null);
        int id = saved().getConnection().getConnection().getId();
        // The label shows the saved connection's id.
        waitFor(() -> text(R.id.selected_device).equals("Device: " + id));
        waitFor(() -> ObdConnector.service.getStatus() != ElmProt.STAT.DISCONNECTED);
        // After a choice closes the dialog, a third adapter must not change its count of 2.
        plugInAfterClose(usb, found, "/dev/bus/usb/001/004");

        click(R.id.btn_device);
        Dialog cancelled = ShadowDialog.getLatestDialog();
        TextView count = cancelled.findViewById(R.id.num_found);
        // Reopened, the dialog counts all three adapters plugged in so far.
        waitFor(() -> count.getText().toString().equals("Devices found: 3"));
        cancelled.cancel();
        // Cancelling must stop the refresh just as a choice does.
        plugInAfterClose(usb, count, "/dev/bus/usb/001/005");
    }

    /** Plugs in another adapter; the closed dialog's count must not follow. */
    private void plugInAfterClose(UsbManager usb, TextView count, String path) {
        String shown = count.getText().toString();
        shadowOf(usb).addOrUpdateUsbDevice(ConnectionTest.serialAdapter(path), true);
        long end = System.currentTimeMillis() + 2500;
        // A time-based condition polls the looper for 2.5 s of real time, inside waitFor's limit
        // of about 5 s, giving any refresh time to show.
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(shown, count.getText().toString());
    }
}

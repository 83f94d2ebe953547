/*
 * Lists USB serial ports in a dialog and reports the tapped one to the listener wrapped in an
 * ObdConnection. The constructor binds the views, builds an adapter over the shared usbDevices
 * list and calls createDialog. createDialog sizes the list, creates the dialog, sets the dismiss
 * cleanup and starts the timer. Each timer tick starts an AsyncTask. Its background step gathers
 * the ports of every entry returned by h.a().a(usbManager), and its main-thread step replaces
 * usbDevices and redraws the list.
 */
package com.auto.serviceman.ui.settings.dialogs.device.usb;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.auto.serviceman.R;
import com.auto.serviceman.data.model.ObdConnection;
import com.auto.serviceman.util.LogUtils;
import com.b.a.a.a.f;
import com.b.a.a.a.g;
import com.b.a.a.a.h;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog listing USB serial ports. The list is refreshed once a second from the moment the dialog
 * is constructed until it closes.
 */
public class ListUsbDeviceDialog {
    @BindView(R.id.num_found)
    TextView numFound;
    @BindView(R.id.deviceList)
    ListView deviceList;
    private Activity activity;
    private OnUsbDeviceSelectedListener listener;
    private View dialogView;
    private ArrayAdapter<g> adapter;
    private UsbManager usbManager;
    /**
     * The list the adapter wraps. It is replaced in place on the main thread by showDevices and is
     * read by getView and the click listener.
     */
    private List<g> usbDevices = new ArrayList<>();
    private AlertDialog dialog;

    /**
     * Runs its tasks on its own thread. After cancel() it cannot schedule again; schedule would
     * throw IllegalStateException, so startRefresh must not be called after dismissal.
     */
    Timer refreshTimer = new Timer();
    TimerTask refreshTimerTask;

    /**
     * Only the most recently launched task is kept, because each tick overwrites this field. That
     * is the one the dismiss listener cancels.
     */
    AsyncTask refreshTask;

    public ListUsbDeviceDialog(Activity activity, OnUsbDeviceSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
        dialogView = activity.getLayoutInflater().inflate(R.layout.list_usb, null);
        // Fills numFound and deviceList through ListUsbDeviceDialog_ViewBinding. This must happen
        // before deviceList is used below.
        ButterKnife.bind(this, dialogView);

        usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);

        adapter = new ArrayAdapter<g>(activity,
                android.R.layout.simple_expandable_list_item_2, usbDevices) {
            @Override
            @NonNull
            public View getView(int position, View view, @NonNull ViewGroup parent) {


                // A recycled row is reused as a TwoLineListItem; otherwise simple_list_item_2 is
                // inflated.
                TwoLineListItem row;
                if (view == null) {
                    final LayoutInflater inflater =
                            (LayoutInflater) activity.getSystemService(
                                    Context.LAYOUT_INFLATER_SERVICE);
                    row = (TwoLineListItem) inflater.inflate(
                            android.R.layout.simple_list_item_2, null);
                } else {
                    row = (TwoLineListItem) view;
                }

                g device = usbDevices.get(position);
                f deviceInfo = device.a();
                UsbDevice usbDevice = deviceInfo.a();

                // Vendor and product ids are shown as 4-digit hex. For example, 1027 and 24577
                // give "USB: 0x0403/0x6001".
                String text1 = String.format("USB: 0x%04x/0x%04x", usbDevice.getVendorId(),
                        usbDevice.getProductId());
                String text2 = deviceInfo.getClass().getSimpleName();

                row.getText1().setText(text1);
                row.getText2().setText(text2);
                return row;
            }
        };
        deviceList.setAdapter(adapter);
        deviceList.setOnItemClickListener((parent, view, position, id) -> {
            // Guards against the list shrinking between the time the row was drawn and the time it
            // was clicked.
            if (position < usbDevices.size()) {
                listener.onUsbDeviceSelected(new ObdConnection(usbDevices.get(position)));
                dialog.dismiss();
            }
        });
        createDialog();
    }

    private void createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        Display display = activity.getWindowManager().getDefaultDisplay();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                (int)(display.getHeight()/2.15));
        deviceList.setLayoutParams(params);

        builder.setMessage(R.string.select_device_usb);

        builder.setView(dialogView);

        dialog = builder.create();


        // Cancel the refresh task and timer once the dialog closes, by a pick or a cancel
        dialog.setOnDismissListener(dialogInterface -> {
            if (refreshTask != null) {
                // cancel(true) interrupts the background thread if the load is still running.
                // stopRefresh ends the periodic task, and refreshTimer.cancel ends the timer
                // thread.
                refreshTask.cancel(true);
            }
            stopRefresh();
            refreshTimer.cancel();
        });

        startRefresh();
    }

    private void refreshDeviceList() {
        // A new task is created on every tick from the timer thread, so one load can overlap with
        // another.
        refreshTask = new AsyncTask<Void, Void, List<g>>() {
            protected List<g> loadDevices(Void... params) {
                LogUtils.logError("Refreshing device list ...");
                List<f> devices = h.a().a(usbManager);
                List<g> permittedDevices = new ArrayList<>();

                for (f device : devices) {
                    List<g> ports = device.b();
                    LogUtils.logError(
                        String.format("+ %s: %s port%s", device, ports.size(),
                            ports.size() == 1 ? "" : "s"));
                    permittedDevices.addAll(ports);
                }
                return permittedDevices;
            }

            protected void showDevices(List<g> devices) {
                // Clearing and refilling the same list the adapter holds, followed by
                // notifyDataSetChanged, keeps the adapter's reference valid.
                usbDevices.clear();
                usbDevices.addAll(devices);
                numFound.setText(activity.getString(R.string.devices_found, devices.size()));
                adapter.notifyDataSetChanged();
                LogUtils.logError("Done refreshing, " + usbDevices.size() + " entries found.");
            }

            @Override
            protected List<g> doInBackground(Void... params) {
                return loadDevices(params);
            }

            @Override
            protected void onPostExecute(List<g> result) {
                showDevices(result);
            }
        }.execute((Void) null);
    }

    public void show() {
        dialog.show();
    }

    public interface OnUsbDeviceSelectedListener {
        void onUsbDeviceSelected(ObdConnection device);
    }

    public void startRefresh() {
        // Cancels any earlier task first, so repeated calls do not stack schedules. A delay of 0
        // runs the first refresh immediately, then every 1000 ms.
        stopRefresh();

        refreshTimerTask = new TimerTask() {
            @Override
            public void run() {
                refreshDeviceList();
            }
        };

        refreshTimer.schedule(refreshTimerTask, 0, 1000);
    }

    /**
     * Cancels only the periodic task; the Timer itself stays usable.
     */
    public void stopRefresh() {
        if (refreshTimerTask != null) {
            refreshTimerTask.cancel();
        }
    }
}

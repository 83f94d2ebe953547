/*
 * Keeps the Bluetooth devices found so far and turns each one into a list row. addDevice appends a
 * device only the first time it is seen, always records its latest signal strength, and then
 * refreshes the list. getView reuses recycled rows through a cached holder. It fills each row with
 * the device name (or a fallback string), its address, the stored dBm value and a quality label
 * picked from the dBm range.
 */
package com.auto.serviceman.ui.settings.dialogs.device.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.auto.serviceman.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BluetoothDeviceAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Holds the last RSSI given for each device. getView unboxes this value, so every device in
     * devices needs an entry, and addDevice always writes one.
     */
    private final HashMap<BluetoothDevice, Integer> signalStrengths = new HashMap<>();
    /**
     * Display order in which devices were first added, with no duplicates. Equality here is
     * BluetoothDevice.equals, as used by contains.
     */
    private final ArrayList<BluetoothDevice> devices = new ArrayList<>();

    public BluetoothDeviceAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    public BluetoothDevice getDevice(int position) {
        return devices.get(position);
    }

    /**
     * If the device is already listed it keeps its position and only its RSSI is overwritten.
     * notifyDataSetChanged then redraws the list, so callers should be on the main thread.
     */
    public void addDevice(BluetoothDevice device, int rssi) {
        if (!devices.contains(device)) {
            devices.add(device);
        }
        signalStrengths.put(device, rssi);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int i) {
        return devices.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id. Devices are only ever appended, so a device's position
        // does not change once it is added.
        return i;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // A null view means there is no recycled row, so one is inflated and its views are looked
        // up once and cached in the tag. A recycled row takes its holder back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_device, null);

            viewHolder = new ViewHolder();
            viewHolder.addressView = view.findViewById(R.id.device_address);
            viewHolder.nameView = view.findViewById(R.id.device_name);
            viewHolder.rssiView = view.findViewById(R.id.device_rssi);
            viewHolder.signalView = view.findViewById(R.id.device_signal);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        BluetoothDevice device = devices.get(position);
        final String deviceName = device.getName();
        // A device whose name is null or empty is shown with the unknown_device string.
        if (deviceName != null && deviceName.length() > 0) {
            viewHolder.nameView.setText(deviceName);
        } else {
            viewHolder.nameView.setText(R.string.unknown_device);
        }
        viewHolder.addressView.setText(device.getAddress());
        viewHolder.rssiView.setText(String.valueOf(signalStrengths.get(device)) + " dBm");

        // Signal quality label by RSSI range
        if (signalStrengths.get(device) >= -60 ){
            viewHolder.signalView.setText(
                    context.getResources().getString(R.string.signal_device) + " " +
                            context.getResources().getString(R.string.signal_device1));
        }
        // The four ranges do not overlap and together cover every int, so exactly one label is
        // set. For example, -75 fails the first two tests and passes this one's neighbour, giving
        // signal_device3. BluetoothSearchDialog always passes 0, which falls in the first range.
        if(signalStrengths.get(device) < -60 && signalStrengths.get(device) >= -70){
            viewHolder.signalView.setText(
                    context.getResources().getString(R.string.signal_device) + " " +
                            context.getResources().getString(R.string.signal_device2));
        }
        if(signalStrengths.get(device) < -70 && signalStrengths.get(device) >= -90){
            viewHolder.signalView.setText(
                    context.getResources().getString(R.string.signal_device) + " " +
                            context.getResources().getString(R.string.signal_device3));
        }
        if(signalStrengths.get(device) < -90){
            viewHolder.signalView.setText(
                    context.getResources().getString(R.string.signal_device) + " " +
                            context.getResources().getString(R.string.signal_device4));
        }
        return view;
    }

    /**
     * Caches the row's four TextViews so findViewById runs only when a row is first inflated.
     */
    private class ViewHolder {
        TextView nameView;
        TextView addressView;
        TextView rssiView;
        TextView signalView;
    }
}

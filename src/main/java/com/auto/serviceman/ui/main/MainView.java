/*
 * Operations the main presenter asks of the activity: open a Bluetooth, USB or Wi-Fi connection
 * from saved settings, and set or clear keep-screen-on.
 */
package com.auto.serviceman.ui.main;

import com.auto.serviceman.data.model.BluetoothDevice2;
import com.auto.serviceman.data.model.NetworkSettings;
import com.auto.serviceman.data.model.ObdConnection;
import com.auto.serviceman.ui.base.BaseView;

public interface MainView extends BaseView {
	void connectBluetooth(BluetoothDevice2 device);

	void connectUsb(ObdConnection obdConnection);

	void connectWifi(NetworkSettings settings);

	void keepScreenOn();


	void allowScreenOff();
}

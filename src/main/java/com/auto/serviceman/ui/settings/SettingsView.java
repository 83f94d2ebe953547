/*
 * Callbacks the settings presenter makes into its screen: updateSettings redraws the screen from
 * the saved Settings, and each show method opens one setting's editing dialog with its current
 * value.
 */
package com.auto.serviceman.ui.settings;

import com.auto.serviceman.data.model.NetworkSettings;
import com.auto.serviceman.data.model.Settings;
import com.auto.serviceman.data.model.UnitSystem;
import com.auto.serviceman.ui.base.BaseView;

public interface SettingsView extends BaseView {
    void showBluetoothDialog();

    void showWifiDialog(NetworkSettings network);

    void showUnitsDialog(UnitSystem unit);

    void updateSettings(Settings settings);

    void showUsbDialog();

    void showPortDialog(NetworkSettings network);
}

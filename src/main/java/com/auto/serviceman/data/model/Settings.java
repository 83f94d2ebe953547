/*
 * Mutable holder for user settings that the preferences helper stores and restores as one object.
 * The connection type, enabled flag and unit system start with defaults, while the data source,
 * network and connection start null until set.
 */
package com.auto.serviceman.data.model;

public class Settings {

    /**
     * Null on a fresh instance, so readers must check before use; the same holds for network and
     * connection.
     */
    private BluetoothDevice2 dataSource;
    private NetworkSettings network;
    /**
     * Same value that ConnectionType.getByCode returns for unknown codes.
     */
    private ConnectionType connectionType = ConnectionType.BLUETOOTH;
    private boolean enabled = false;
    private UnitSystem unit = UnitSystem.METRIC;

    /**
     * A plain instance field, so Gson includes it whenever the helper serializes its settings.
     */
    private ObdConnection connection;

    public ConnectionType getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public void setDataSource(BluetoothDevice2 dataSource) {
        this.dataSource=dataSource;
    }

    public void setConnection(ObdConnection connection) {
        this.connection=connection;
    }

    public void setNetwork(NetworkSettings network) {
        this.network=network;
    }

    public void setUnit(UnitSystem unit) {
        this.unit = unit;
    }

    public void setEnabled(boolean enabled) {
        this.enabled=enabled;
    }

    public BluetoothDevice2 getDataSource() {
        return dataSource;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public UnitSystem getUnit() {
        return unit;
    }

    public NetworkSettings getNetwork() {
        return network;
    }

    public ObdConnection getConnection() {
        return connection;
    }

}

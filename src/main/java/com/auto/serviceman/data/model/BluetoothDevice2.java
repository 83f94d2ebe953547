package com.auto.serviceman.data.model;

/**
 * The chosen Bluetooth device as Settings stores it: Gson writes both fields.
 */
public class BluetoothDevice2 {

    private String name;
    private String address;

    public BluetoothDevice2(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}

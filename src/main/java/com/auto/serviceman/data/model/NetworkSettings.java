/*
 * Mutable address and port pair that starts with preset defaults. The setters accept any value
 * unchecked.
 */
package com.auto.serviceman.data.model;

public class NetworkSettings {

    private String address = "192.168.0.10";
    private int port = 35000;

    public String getAddress() {
        return address;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

}

/*
 * Maps connection kinds to fixed integer codes and back for storage.
 */
package com.auto.serviceman.data.model;

public enum ConnectionType {

    BLUETOOTH(0),
    WIFI(1),
    USB(2);

    private final int code;

    ConnectionType(int code) {
        this.code = code;
    }

    /**
     * Scans linearly, so an unknown code such as 7 falls back to BLUETOOTH and never returns null.
     */
    public static ConnectionType getByCode(int code) {
        for (ConnectionType value : ConnectionType.values())
            if (value.code == code)
                return value;

        return BLUETOOTH;
    }

    public int getCode() {
        return code;
    }

    /**
     * Prints the numeric code, so WIFI gives "1" and not its name.
     */
    @Override
    public String toString() {
        return code+"";
    }

}

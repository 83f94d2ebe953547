// Stand-in for the USB serial driver library the app was built with: the driver of one attached
// USB device.
package com.b.a.a.a;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;
import java.util.List;

public class f {

    private final UsbDevice device;
    private final List<g> ports = new ArrayList<>();

    f(UsbDevice device) {
        this.device = device;
    }

    public UsbDevice a() {
        return device;
    }

    /**
     * The device's serial ports, one per interface with a bulk IN and a bulk OUT endpoint.
     */
    public List<g> b() {
        return ports;
    }
}

// Stand-in for the USB serial driver library the app was built with: the prober that finds
// serial devices among the attached USB devices.
package com.b.a.a.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class h {

    private static final h PROBER = new h();

    public static h a() {
        return PROBER;
    }

    /**
     * One driver per attached device that has at least one serial interface, ordered by device name.
     */
    public List<f> a(UsbManager manager) {
        List<f> drivers = new ArrayList<>();
        Map<String, UsbDevice> devices = new TreeMap<>(manager.getDeviceList());
        for (UsbDevice device : devices.values()) {
            f driver = new f(device);
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                if (bulkEndpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                        && bulkEndpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                    driver.b().add(new g(driver, i));
                }
            }
            if (!driver.b().isEmpty()) {
                drivers.add(driver);
            }
        }
        return drivers;
    }

    /**
     * The interface's first bulk endpoint in the given direction, or null.
     */
    static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, int direction) {
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                    && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }
}

// Stand-in for the USB serial driver library the app was built with: one serial port, that is
// one interface of a USB device with a bulk IN and a bulk OUT endpoint.
package com.b.a.a.a;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Gson stores a chosen port inside the settings, so only the plain fields identify it. A port read
 * back from JSON has no driver until open finds its device again by name.
 */
public class g {

    private static final int WRITE_TIMEOUT = 2000;

    private String deviceName;
    private int deviceId;
    private int interfaceIndex;

    private transient f driver;
    private transient UsbDeviceConnection connection;
    private transient UsbInterface usbInterface;
    private transient UsbEndpoint outEndpoint;
    private transient volatile UsbRequest request;
    private transient volatile boolean closed;

    g(f driver, int interfaceIndex) {
        this.driver = driver;
        this.interfaceIndex = interfaceIndex;
        deviceName = driver.a().getDeviceName();
        deviceId = driver.a().getDeviceId();
    }

    public f a() {
        return driver;
    }

    public int getId() {
        return deviceId;
    }

    public synchronized void open(UsbManager manager) throws IOException {
        UsbDevice device = manager.getDeviceList().get(deviceName);
        if (device == null) {
            throw new IOException("USB device " + deviceName + " is not attached");
        }
        if (driver == null) {
            driver = new f(device);
            driver.b().add(this);
        }
        if (interfaceIndex >= device.getInterfaceCount()) {
            throw new IOException("USB device " + deviceName + " has no interface " + interfaceIndex);
        }
        UsbInterface serial = device.getInterface(interfaceIndex);
        UsbEndpoint in = h.bulkEndpoint(serial, UsbConstants.USB_DIR_IN);
        UsbEndpoint out = h.bulkEndpoint(serial, UsbConstants.USB_DIR_OUT);
        if (in == null || out == null) {
            throw new IOException("USB interface " + interfaceIndex + " is not a serial port");
        }
        UsbDeviceConnection opened = manager.openDevice(device);
        if (opened == null) {
            throw new IOException("Could not open USB device " + deviceName);
        }
        if (!opened.claimInterface(serial, true)) {
            opened.close();
            throw new IOException("Could not claim USB interface " + interfaceIndex);
        }
        UsbRequest reading = new UsbRequest();
        if (!reading.initialize(opened, in)) {
            opened.releaseInterface(serial);
            opened.close();
            throw new IOException("Could not read from USB device " + deviceName);
        }
        connection = opened;
        usbInterface = serial;
        outEndpoint = out;
        request = reading;
        closed = false;
    }

    /**
     * Blocks until data arrives and returns the number of bytes put at the start of dest, or -1
     * once the port is closed.
     */
    public int read(byte[] dest) throws IOException {
        UsbRequest reading = request;
        UsbDeviceConnection reader = connection;
        if (reading == null || reader == null) {
            return -1;
        }
        // One byte per request, so a request never waits for more than the adapter has sent.
        ByteBuffer buffer = ByteBuffer.allocate(1);
        while (true) {
            buffer.clear();
            UsbRequest done = null;
            try {
                if (reading.queue(buffer)) {
                    done = reader.requestWait();
                }
            } catch (RuntimeException e) {
                // A request closed under a waiting read ends it.
                done = null;
            }
            if (done != reading) {
                if (closed) {
                    return -1;
                }
                throw new IOException("USB read failed on " + deviceName);
            }
            if (buffer.position() > 0) {
                dest[0] = buffer.get(0);
                return 1;
            }
        }
    }

    public void write(byte[] src, int offset, int length) throws IOException {
        UsbDeviceConnection writer = connection;
        UsbEndpoint out = outEndpoint;
        if (writer == null) {
            throw new IOException("USB port is closed");
        }
        while (length > 0) {
            int sent = writer.bulkTransfer(out, src, offset, length, WRITE_TIMEOUT);
            if (sent <= 0) {
                throw new IOException("USB write failed on " + deviceName);
            }
            offset += sent;
            length -= sent;
        }
    }

    /**
     * May be called from any thread; a read waiting in another thread then returns -1.
     */
    public void close() {
        UsbRequest reading;
        UsbDeviceConnection opened;
        UsbInterface serial;
        synchronized (this) {
            closed = true;
            reading = request;
            opened = connection;
            serial = usbInterface;
            request = null;
            connection = null;
            usbInterface = null;
            outEndpoint = null;
        }
        if (reading != null) {
            reading.close();
        }
        if (opened != null) {
            opened.releaseInterface(serial);
            opened.close();
        }
    }
}

/*
 * Runs ObdConnector's connection over a USB serial port. connect stores the port and starts the
 * connector thread. open, on that thread, opens the port with the system UsbManager and wraps it
 * in two stream adapters. close shuts whatever port is stored and may run from any thread. port is
 * volatile because connect writes it on the caller's thread while open and close read it on
 * others.
 */
package com.auto.serviceman.connection;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.b.a.a.a.g;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Talks to a USB serial adapter through its port.
 */
public class UsbConnector extends ObdConnector {

    private volatile g port;

    public UsbConnector(Context context, ConnectionListener listener) {
        super(context, listener);
    }

    /**
     * device is the serial port (g) chosen in the settings; secure is not used.
     */
    @Override
    public void connect(Object device, boolean secure) {
        port = (g) device;
        start();
    }

    @Override
    protected Streams open() throws IOException {
        // Missing prerequisites are thrown as IOException, so ObdConnector reports the message
        // through onError and goes OFFLINE.
        if (port == null) {
            throw new IOException("No USB device chosen");
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            throw new IOException("No USB host support");
        }
        port.open(manager);
        return new Streams(new PortInputStream(port), new PortOutputStream(port));
    }

    @Override
    protected void close() {
        // Copied to a local so the null check and the close act on the same port even if the field
        // changes in between.
        g open = port;
        if (open != null) {
            open.close();
        }
    }

    private static class PortInputStream extends InputStream {
        private final g port;
        private final byte[] single = new byte[1];

        PortInputStream(g port) {
            this.port = port;
        }

        @Override
        public int read() throws IOException {
            // Masked with 0xff so bytes above 127 come back as 128..255 and never collide with the
            // end-of-stream value -1.
            return port.read(single) < 0 ? -1 : single[0] & 0xff;
        }

        @Override
        public int read(byte[] dest, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            // Each call moves at most one byte, whatever length asks for; InputStream callers
            // handle the short read by calling again.
            if (port.read(single) < 0) {
                return -1;
            }
            dest[offset] = single[0];
            return 1;
        }
    }

    private static class PortOutputStream extends OutputStream {
        private final g port;

        PortOutputStream(g port) {
            this.port = port;
        }

        @Override
        public void write(int b) throws IOException {
            port.write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] src, int offset, int length) throws IOException {
            port.write(src, offset, length);
        }
    }
}

package com.auto.serviceman.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Talks to the adapter over an RFCOMM socket to its serial port service.
 */
public class BluetoothConnector extends ObdConnector {

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothDevice device;
    private boolean secure;
    private volatile BluetoothSocket socket;

    public BluetoothConnector(Context context, ConnectionListener listener) {
        super(context, listener);
    }

    /**
     * device is the BluetoothDevice to connect to. secure asks for an authenticated, encrypted link.
     */
    @Override
    public void connect(Object device, boolean secure) {
        this.device = (BluetoothDevice) device;
        this.secure = secure;
        start();
    }

    @Override
    protected Streams open() throws IOException {
        socket = secure
                ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        socket.connect();
        return new Streams(socket.getInputStream(), socket.getOutputStream());
    }

    @Override
    protected void close() {
        closeQuietly(socket);
    }
}

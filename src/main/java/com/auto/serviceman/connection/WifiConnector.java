/*
 * Runs ObdConnector's connection over TCP. connect stores the host and port and starts the thread.
 * open builds and connects a socket on that thread. close closes whichever socket was stored last
 * and may run from any thread.
 */
package com.auto.serviceman.connection;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Talks to a Wi-Fi adapter over TCP.
 */
public class WifiConnector extends ObdConnector {

    /**
     * Milliseconds the TCP connect may take; after that open throws, and the connection ends
     * OFFLINE with an error.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    private String address;
    private int port;
    private volatile Socket socket;

    public WifiConnector(Context context, ConnectionListener listener) {
        super(context, listener);
    }

    public void connect(String address, int port) {
        this.address = address;
        this.port = port;
        start();
    }

    /**
     * device is an InetSocketAddress; secure is not used.
     */
    @Override
    public void connect(Object device, boolean secure) {
        InetSocketAddress target = (InetSocketAddress) device;
        connect(target.getHostString(), target.getPort());
    }

    @Override
    protected Streams open() throws IOException {
        Socket opening = new Socket();
        // Stored before connecting, so a disconnect during the connect can close the socket and
        // end the wait early.
        socket = opening;
        opening.setTcpNoDelay(true);
        // The name is resolved here, off the caller's thread.
        opening.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT);
        return new Streams(opening.getInputStream(), opening.getOutputStream());
    }

    @Override
    protected void close() {
        closeQuietly(socket);
    }
}

package com.auto.serviceman.connection;

import android.content.Context;

import com.auto.serviceman.util.LogUtils;
import com.connector.ecu.prot.obd.ElmProt;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * Opens one transport on a thread of its own and runs the shared ELM327 protocol over its streams
 * until the stream ends or disconnect is called. A connector serves a single connection: callers
 * make a new one for each connect.
 */
public abstract class ObdConnector {

    public enum State {
        OFFLINE, CONNECTING, CONNECTED
    }

    public static ElmProt service = new ElmProt();

    /**
     * How long a new connection waits for the thread of the one it replaces to end.
     */
    private static final long HANDOVER_TIMEOUT = 5000;

    /**
     * The connector that connected last. A new connection stops it and waits for its thread, so
     * only one thread at a time reads through the shared service.
     */
    private static ObdConnector active;

    protected final Context context;
    protected final ConnectionListener listener;
    private Thread thread;
    private volatile boolean stopped;
    private volatile boolean running;

    /**
     * Protocol reports stop once disconnect was called: a stopped connector only tells OFFLINE.
     */
    private final ElmProt.Listener forwarder = new ElmProt.Listener() {
        @Override
        public void onStatus(ElmProt.STAT status) {
            if (!stopped) {
                listener.onObdStateUpdate(status);
            }
        }

        @Override
        public void onEcuIds(Set<Integer> ids) {
            if (!stopped) {
                listener.onEcuDetection(ids);
            }
        }

        @Override
        public void onError(String error) {
            if (!stopped) {
                listener.onError(error);
            }
        }
    };

    public ObdConnector(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public abstract void connect(Object device, boolean secure);

    /**
     * Opens the transport and returns its streams. Runs on the connector's thread.
     */
    protected abstract Streams open() throws IOException;

    /**
     * Closes the transport. May be called from any thread, more than once, and while open runs.
     */
    protected abstract void close();

    /**
     * Starts the connection that connect has set up.
     */
    protected void start() {
        ObdConnector previous;
        synchronized (ObdConnector.class) {
            previous = active;
            active = this;
        }
        Thread previousThread = null;
        if (previous != null) {
            previousThread = previous.thread;
            previous.disconnect();
        }
        listener.onStateChanged(State.CONNECTING);
        Thread handover = previousThread;
        thread = new Thread(() -> work(handover), getClass().getSimpleName());
        thread.start();
    }

    public void disconnect() {
        stopped = true;
        // Either this sees running or work sees stopped, so a started run is always stopped.
        if (running) {
            service.stop();
        }
        close();
    }

    private void work(Thread previous) {
        awaitEnd(previous);
        Streams streams = null;
        String error = null;
        if (!stopped) {
            try {
                streams = open();
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
        }
        if (streams != null && !stopped) {
            listener.onStateChanged(State.CONNECTED);
            running = true;
            try {
                if (!stopped) {
                    service.run(streams.in, streams.out, forwarder);
                }
            } catch (Exception e) {
                LogUtils.logError("OBD stream ended: " + e);
            } finally {
                running = false;
            }
        }
        close();

        // A replaced connector stays silent, so its end can't overwrite the new connection's state.
        boolean current;
        synchronized (ObdConnector.class) {
            current = active == this;
            if (current) {
                active = null;
            }
        }
        if (current) {
            listener.onStateChanged(State.OFFLINE);
            if (error != null && !stopped) {
                listener.onError(error);
            }
        }
    }

    protected static void closeQuietly(Closeable open) {
        if (open != null) {
            try {
                open.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void awaitEnd(Thread previous) {
        if (previous == null) {
            return;
        }
        try {
            previous.join(HANDOVER_TIMEOUT);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The two streams of an open transport.
     */
    protected static class Streams {
        final InputStream in;
        final OutputStream out;

        Streams(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }
    }
}

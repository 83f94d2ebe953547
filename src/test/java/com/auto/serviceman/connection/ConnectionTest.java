/*
 * Drives MainActivity end to end against an Elm327Simulator over Wi-Fi, Bluetooth and USB, with
 * the main looper paused so the test decides when posted work runs. Each test saves Settings and
 * builds the activity. It then wraps the navigation presenter's view in a proxy that records each
 * call before forwarding it, and triggers the test io scheduler so the settings load and the
 * connection starts. waitFor alternates idling the looper with short real sleeps, because the
 * connector and the simulator run on threads of their own. tearDown destroys the activity and
 * closes the simulator so the connection's stream ends.
 */
package com.auto.serviceman.connection;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.PAUSED;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.*;
import android.os.Looper;
import android.os.Parcelable;
import android.view.WindowManager;
import android.widget.ImageView;

import com.auto.serviceman.R;
import com.auto.serviceman.data.local.preferences.AppPreferencesHelper;
import com.auto.serviceman.data.model.BluetoothDevice2;
import com.auto.serviceman.data.model.ConnectionType;
import com.auto.serviceman.data.model.NetworkSettings;
import com.auto.serviceman.data.model.ObdConnection;
import com.auto.serviceman.data.model.Settings;
import com.auto.serviceman.ui.main.MainActivity;
import com.auto.serviceman.ui.navigation.NavigationMvpView;
import com.b.a.a.a.h;
import com.connector.ecu.prot.obd.ElmProt;

import elm327.Elm327Simulator;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Connects MainActivity to the ELM327 stand-in over each transport, as the app does from its
 * saved settings, and watches the toolbar indicator, toasts and screen flag.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(PAUSED)
@Config(shadows = {ConnectionTest.SharedRfcommDevice.class, ConnectionTest.PumpedUsbConnection.class})
public class ConnectionTest {
    // connected() looks for a GOOD call and offline() for BAD as the latest call; the first test
    // expects SHOWN to be the first call recorded.
    private static final String SHOWN = "showSignalLayout", GOOD = "showSignalGood", BAD = "showSignalBad";
    private static final String BT_ADDRESS = "00:1D:A5:68:98:8B";

    private final Elm327Simulator elm = new Elm327Simulator();
    // Installed as RxJava's io scheduler in setUp, so io work waits until triggerActions runs it.
    private final TestScheduler io = new TestScheduler();
    // The navigation presenter's indicator calls, in order.
    private final List<String> indicator = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Application app;
    private BluetoothAdapter bluetooth;
    private UsbManager usbManager;
    // Set only by the Bluetooth test; closing it in tearDown ends the simulator's reading.
    private PipedOutputStream rfcommFeeder;

    // Hands out the shared shadow socket for insecure connections too.
    @Implements(BluetoothDevice.class)
    public static class SharedRfcommDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            // Whether the app asks for a secure or an insecure link, it gets the socket that
            // feedRfcommSocket wired to the simulator.
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * Remembers the connection the app writes to, so the test can pump its bulk traffic. The
     * shadow's pipes wake a waiting reader only when flushed (else after a second).
     */
    @Implements(UsbDeviceConnection.class)
    public static class PumpedUsbConnection extends ShadowUsbDeviceConnection {
        static volatile PumpedUsbConnection last;
        @RealObject
        UsbDeviceConnection connection;

        @Implementation
        @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] data, int offset, int length, int timeout) {
            // last lets attachUsbAdapter find the connection the app opened once the app first
            // writes to it.
            int sent = super.bulkTransfer(endpoint, data, offset, length, timeout);
            flush(this, "outgoingDataPipedOutputStream");
            last = this;
            return sent;
        }

        void flushIncoming() {
            // The incoming pipe is held by the shadow of the object requestWait returns, so it is
            // reached through Shadow.extract.
            flush(Shadow.extract(connection.requestWait()), "incomingDataPipedOutputStream");
        }

        /**
         * The pipe is a private field of the shadow, reached by name through reflection.
         */
        private static void flush(Object shadow, String pipe) {
            try {
                ((PipedOutputStream) ReflectionHelpers.getField(shadow, pipe)).flush();
            } catch (IOException e) {
                // closed by the app
            }
        }
    }

    @Before
    public void setUp() {
        // Settings load when the test triggers io, once the indicator recorder is attached.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        // Drops the cached AppPreferencesHelper so getInstance builds a new one for this test.
        newProcess();
        // Cleared so attachUsbAdapter waits for this test's connection, not one left over from an
        // earlier test.
        PumpedUsbConnection.last = null;
        app = RuntimeEnvironment.getApplication();
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    }

    @After
    public void tearDown() throws IOException {
        // Skipped when no activity was built or a test has already destroyed it.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        elm.close();
        if (rfcommFeeder != null) {
            rfcommFeeder.close();
        }
        // Restores the default io scheduler for later tests.
        RxJavaPlugins.reset();
    }

    @Test
    public void wifiConnectsGoesOfflineWhenTheAdapterClosesAndReconnectsOnTap() throws Exception {
        // listen returns the port it is bound to, which the reconnect below reuses.
        int port = elm.listen(0);
        launch(wifi(port));
        String detect = activity.getString(R.string.ecu_detect), detected = activity.getString(R.string.ecu_detected);
        waitFor("ECU detected", () -> toasts().contains(detected));
        assertEquals("connecting is shown first", SHOWN, indicator.get(0));
        assertTrue(connected());
        assertEquals(R.drawable.ic_sensor, signalIcon());
        // The detecting toast must come before the detected toast.
        assertTrue(toasts().indexOf(detect) >= 0 && toasts().indexOf(detect) < toasts().indexOf(detected));

        // Closing the simulator ends the socket stream from the adapter's side.
        elm.close();
        waitFor("offline", this::offline);
        assertEquals(R.drawable.ic_sensor_not, signalIcon());

        Elm327Simulator again = new Elm327Simulator();
        again.listen(port);
        // Cleared so connected() counts only a GOOD that follows the tap.
        indicator.clear();
        activity.findViewById(R.id.signal).performClick();
        waitFor("connected again", this::connected);
        again.close();
    }

    @Test
    public void wifiToAClosedPortShowsTheErrorAndStaysOffline() throws Exception {
        int closedPort;
        // The socket is bound and then closed by the try block, leaving a loopback port with
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        launch(wifi(closedPort));
        String error = activity.getString(R.string.obd_error);
        // Matched by prefix, so any text after the obd_error string is accepted.
        waitFor("error toast", () -> toasts().stream().anyMatch(text -> text.startsWith(error)));
        assertTrue(offline());
        assertFalse(connected());
    }

    @Test
    public void bluetoothOffAsksToEnableItThenConnectsOverRfcomm() throws Exception {
        shadowOf(bluetooth).setEnabled(false);
        launch(bluetooth());
        ShadowActivity screen = shadowOf(activity);
        waitFor("enable request", () -> screen.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // While Bluetooth is off, the connecting indicator must not have been shown.
        assertFalse(indicator.contains(SHOWN));

        shadowOf(bluetooth).setEnabled(true);
        // Wired before the result is delivered, so the connection that follows it finds the
        // simulator answering.
        feedRfcommSocket();
        screen.receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor("connected", this::connected);
    }

    @Test
    public void usbRunsOverTheChosenPort() throws Exception {
        attachUsbAdapter();
        launch(usb());
        // Waits on the shared protocol status; connected() is then checked against the recorded
        // indicator calls.
        waitFor("ECU detected", () -> ObdConnector.service.getStatus() == ElmProt.STAT.CONNECTED);
        assertTrue(connected());
    }

    @Test
    public void usbPortChosenBeforeARestartStillConnects() throws Exception {
        attachUsbAdapter();
        save(usb());
        // A new process reads the port back from the saved JSON.
        newProcess();
        // start, not launch, so the settings saved before the reset are not written again.
        start();
        waitFor("ECU detected", () -> ObdConnector.service.getStatus() == ElmProt.STAT.CONNECTED);
    }

    @Test
    public void screenStaysOnWhileConnectedWithTheSettingOn() throws Exception {
        assertScreenFlagFollowsConnection(true);
    }

    @Test
    public void screenIsLeftAloneWithTheSettingOff() throws Exception {
        assertScreenFlagFollowsConnection(false);
    }

    @Test
    public void backTwiceDisconnects() throws Exception {
        launch(wifi(elm.listen(0)));
        waitFor("connected", this::connected);
        activity.onBackPressed();
        activity.onBackPressed();
        // After two back presses the activity must be finishing, and the connection must then end.
        assertTrue(activity.isFinishing());
        waitFor("offline", this::offline);
        // The shared ElmProt must also report DISCONNECTED, not just the indicator.
        assertEquals(ElmProt.STAT.DISCONNECTED, ObdConnector.service.getStatus());
    }

    @Test
    public void destroyDisconnects() throws Exception {
        launch(wifi(elm.listen(0)));
        waitFor("connected", () -> ObdConnector.service.getStatus() == ElmProt.STAT.CONNECTED);
        controller.pause().stop().destroy();
        waitFor("disconnected", () -> ObdConnector.service.getStatus() == ElmProt.STAT.DISCONNECTED);
    }

    private void assertScreenFlagFollowsConnection(boolean keepScreenOn) throws Exception {
        Settings settings = wifi(elm.listen(0));
        // The value passed to setEnabled is what the screen flag is expected to follow while the
        // app is connected.
        settings.setEnabled(keepScreenOn);
        launch(settings);
        waitFor("connected", this::connected);
        assertEquals(keepScreenOn, keepsScreenOn());
        elm.close();
        waitFor("offline", this::offline);
        // Whatever the setting, the flag must be cleared once the app is offline.
        assertFalse(keepsScreenOn());
    }

    private Settings wifi(int port) {
        NetworkSettings network = new NetworkSettings();
        network.setAddress("127.0.0.1");
        network.setPort(port);
        Settings settings = new Settings();
        settings.setConnectionType(ConnectionType.WIFI);
        settings.setNetwork(network);
        return settings;
    }

    private Settings bluetooth() {
        Settings settings = new Settings();
        settings.setConnectionType(ConnectionType.BLUETOOTH);
        settings.setDataSource(new BluetoothDevice2("OBDII", BT_ADDRESS));
        return settings;
    }

    private Settings usb() {
        Settings settings = new Settings();
        settings.setConnectionType(ConnectionType.USB);
        settings.setConnection(new ObdConnection(h.a().a(usbManager).get(0).b().get(0)));
        return settings;
    }

    private void newProcess() {
        ReflectionHelpers.setStaticField(AppPreferencesHelper.class, "instance", null);
    }

    private void save(Settings settings) {
        // blockingGet returns only once the save is done, so start reads the new settings.
        AppPreferencesHelper.getInstance(app).saveSettings(settings).blockingGet();
    }

    private void launch(Settings settings) {
        save(settings);
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Attached before io runs, so the indicator calls that follow loading the settings are
        // recorded. The proxy records the method name, then forwards the call to the activity.
        activity.getPresenter().attachView((NavigationMvpView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NavigationMvpView.class}, (proxy, method, args) -> {
                    indicator.add(method.getName());
                    return method.invoke(activity, args);
                }));
        // Runs the queued io work: the saved settings load and the connection starts.
        io.triggerActions();
    }

    // Runs the main looper until the condition holds, for at most about five seconds.
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Example: 500 rounds with about 10 ms of sleep each give roughly five seconds before the
        // assertion fails and reports the indicator calls recorded so far.
        for (int slept = 0; ; slept++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what + ", indicator " + indicator, slept < 500);
            Thread.sleep(10);
        }
    }

    private boolean connected() {
        return indicator.contains(GOOD);
    }

    private boolean offline() {
        // Offline means the latest call is BAD; an earlier BAD followed by GOOD does not count.
        return !indicator.isEmpty() && indicator.lastIndexOf(BAD) == indicator.size() - 1;
    }

    private int signalIcon() {
        ImageView signal = activity.findViewById(R.id.signal);
        // Returns the resource id the drawable was created from, so it can be compared with
        // R.drawable values.
        return shadowOf(signal.getDrawable()).getCreatedFromResId();
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private List<String> toasts() {
        return shadowOf(app).getShownToasts().stream()
                .map(toast -> ReflectionHelpers.<String>getField(shadowOf(toast), "text")).collect(Collectors.toList());
    }

    private void feedRfcommSocket() throws IOException {
        // Every device hands out the same shadow socket.
        BluetoothDevice device = bluetooth.getRemoteDevice(BT_ADDRESS);
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        rfcommFeeder = socket.getInputStreamFeeder();
        // The simulator reads the app's writes from the sink and answers through the feeder, which
        // becomes the socket's input stream.
        serveInBackground(() -> elm.serve(socket.getOutputStreamSink(), rfcommFeeder));
    }

    /** A USB serial adapter with one bulk IN and one bulk OUT endpoint. */
    public static UsbDevice serialAdapter(String name) {
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        return new UsbDevice.Builder(name, 0x0403, 0x6001, 0, 0, 0, "FTDI",
                "OBDLink", "1.0", new UsbConfiguration[] {configuration}, "A50285BI", false, false, false, false,
                false).build(new IUsbSerialReader.Default());
    }

    // Attaches a serial adapter; once the app writes to it, the simulator answers.
    private void attachUsbAdapter() {
        UsbDevice device = serialAdapter("/dev/bus/usb/001/002");
        // The true argument grants permission, so the app can open the device without a request.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        serveInBackground(() -> {
            // Polls up to 1000 times at 10 ms, about ten seconds, for the app's first bulk
            // transfer. If none comes, usb stays null, serve throws, and the thread ends quietly.
            for (int i = 0; PumpedUsbConnection.last == null && i < 1000; i++) {
                Thread.sleep(10);
            }
            PumpedUsbConnection usb = PumpedUsbConnection.last;
            // The simulator reads the app's bytes from the outgoing stream and answers one byte at
            // a time into the incoming data; its flush wakes the app's waiting read.
            elm.serve(usb.getOutgoingDataStream(), new OutputStream() {
                @Override
                public void write(int b) {
                    usb.writeIncomingData(new byte[] {(byte) b});
                }

                @Override
                public void flush() {
                    usb.flushIncoming();
                }
            });
        });
    }

    private interface Serving {
        void run() throws Exception;
    }

    private static void serveInBackground(Serving serving) {
        Thread thread = new Thread(() -> {
            try {
                serving.run();
            } catch (Exception e) {
                // the app closed its side
            }
        }, "elm327-stand-in");
        // Daemon, so a thread still blocked in serve does not keep the JVM running after the tests
        // end.
        thread.setDaemon(true);
        thread.start();
    }
}

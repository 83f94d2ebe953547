package com.auto.serviceman.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.LooperMode.Mode.PAUSED;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Connects MainActivity to the ELM327 stand-in over each transport, as the app does from its
 * saved settings, and watches the toolbar indicator, toasts and screen flag.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(PAUSED)
@Config(shadows = {ConnectionTest.SharedRfcommDevice.class, ConnectionTest.ClaimedUsbConnection.class})
public class ConnectionTest {
    private static final String SHOWN = "showSignalLayout", GOOD = "showSignalGood", BAD = "showSignalBad";
    private static final String BT_ADDRESS = "00:1D:A5:68:98:8B";

    private final Elm327Simulator elm = new Elm327Simulator();
    private final TestScheduler io = new TestScheduler();
    private final List<Closeable> closeAfter = new ArrayList<>();
    /**
     * The signal indicator calls of the navigation presenter, in order.
     */
    private final List<String> indicator = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Hands the app the shared shadow socket for insecure connections too.
     */
    @Implements(BluetoothDevice.class)
    public static class SharedRfcommDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return createRfcommSocketToServiceRecord(uuid);
        }
    }

    /**
     * Remembers the connection whose interface the app claimed, so its bulk traffic can be pumped.
     */
    @Implements(UsbDeviceConnection.class)
    public static class ClaimedUsbConnection extends ShadowUsbDeviceConnection {
        static volatile ShadowUsbDeviceConnection claimed;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            boolean done = super.claimInterface(usbInterface, force);
            claimed = this;
            return done;
        }
    }

    @Before
    public void setUp() {
        // Settings load when the test triggers io, after the indicator recorder is attached.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        newProcess();
        ClaimedUsbConnection.claimed = null;
    }

    @After
    public void tearDown() throws IOException {
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        elm.close();
        for (Closeable closeable : closeAfter) {
            closeable.close();
        }
        RxJavaPlugins.reset();
    }

    @Test
    public void wifiConnectsThenGoesOfflineWhenTheAdapterCloses() throws Exception {
        launch(wifi(elm.listen(0)));
        String detect = activity.getString(R.string.ecu_detect), detected = activity.getString(R.string.ecu_detected);
        waitFor("ECU detected", () -> toasts().contains(detected));

        assertEquals("connecting is shown first", SHOWN, indicator.get(0));
        assertTrue(indicator.contains(GOOD));
        assertEquals(R.drawable.ic_sensor, signalIcon());
        assertTrue(toasts().indexOf(detect) >= 0 && toasts().indexOf(detect) < toasts().indexOf(detected));

        elm.close();
        waitFor("offline", () -> BAD.equals(lastIndicator()));
        assertEquals(R.drawable.ic_sensor_not, signalIcon());
    }

    @Test
    public void wifiToAClosedPortShowsTheErrorAndStaysOffline() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        launch(wifi(closedPort));
        String error = activity.getString(R.string.obd_error);
        waitFor("error toast", () -> toasts().stream().anyMatch(text -> text.startsWith(error)));

        assertEquals(BAD, lastIndicator());
        assertFalse(indicator.contains(GOOD));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bluetoothRunsOverTheRfcommSocket() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        feedRfcommSocket();
        launch(bluetooth());
        waitFor("connected", () -> indicator.contains(GOOD));
        assertEquals(R.drawable.ic_sensor, signalIcon());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndRetriesWithTheResult() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        launch(bluetooth());
        ShadowActivity screen = shadowOf(activity);
        waitFor("enable request", () -> screen.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = screen.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertFalse(indicator.contains(SHOWN));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        feedRfcommSocket();
        screen.receiveResult(request.intent, Activity.RESULT_OK, null);
        waitFor("connected", () -> indicator.contains(GOOD));
    }

    @Test
    public void usbRunsOverTheChosenPort() throws Exception {
        attachUsbAdapter();
        pumpUsbToElm();
        launch(usb());
        waitFor("connected", () -> indicator.contains(GOOD));
        waitFor("ECU detected", () -> ObdConnector.service.getStatus() == ElmProt.STAT.CONNECTED);
    }

    @Test
    public void usbPortChosenBeforeARestartStillConnects() throws Exception {
        attachUsbAdapter();
        save(usb());
        // A new process reads the port back from the saved JSON.
        newProcess();
        pumpUsbToElm();
        start();
        waitFor("connected", () -> indicator.contains(GOOD));
    }

    @Test
    public void screenStaysOnWhileConnectedWithTheSettingOn() throws Exception {
        Settings settings = wifi(elm.listen(0));
        settings.setEnabled(true);
        launch(settings);
        waitFor("connected", () -> indicator.contains(GOOD));
        assertTrue(keepsScreenOn());

        elm.close();
        waitFor("offline", () -> BAD.equals(lastIndicator()));
        assertFalse(keepsScreenOn());
    }

    @Test
    public void screenIsLeftAloneWithTheSettingOff() throws Exception {
        launch(wifi(elm.listen(0)));
        waitFor("connected", () -> indicator.contains(GOOD));
        assertFalse(keepsScreenOn());

        elm.close();
        waitFor("offline", () -> BAD.equals(lastIndicator()));
        assertFalse(keepsScreenOn());
    }

    @Test
    public void backTwiceDisconnects() throws Exception {
        launch(wifi(elm.listen(0)));
        waitFor("connected", () -> indicator.contains(GOOD));
        activity.onBackPressed();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        waitFor("offline", () -> BAD.equals(lastIndicator()));
        assertEquals(ElmProt.STAT.DISCONNECTED, ObdConnector.service.getStatus());
    }

    @Test
    public void destroyDisconnects() throws Exception {
        launch(wifi(elm.listen(0)));
        waitFor("connected", () -> ObdConnector.service.getStatus() == ElmProt.STAT.CONNECTED);
        controller.pause().stop().destroy();
        waitFor("disconnected", () -> ObdConnector.service.getStatus() == ElmProt.STAT.DISCONNECTED);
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
        settings.setConnection(new ObdConnection(h.a().a(usbManager()).get(0).b().get(0)));
        return settings;
    }

    private void newProcess() {
        ReflectionHelpers.setStaticField(AppPreferencesHelper.class, "instance", null);
    }

    private void save(Settings settings) {
        AppPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).saveSettings(settings).blockingGet();
    }

    private void launch(Settings settings) {
        save(settings);
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.getPresenter().attachView((NavigationMvpView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NavigationMvpView.class}, (proxy, method, args) -> {
                    indicator.add(method.getName());
                    return method.invoke(activity, args);
                }));
        io.triggerActions();
    }

    /**
     * Runs the main looper until the condition holds, for at most about five seconds.
     */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int slept = 0; ; slept++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (slept == 499) { for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) { System.out.println("DBG " + e.getKey().getName()); for (StackTraceElement el : e.getValue()) System.out.println("DBG    " + el); } System.out.println("DBG status " + ObdConnector.service.getStatus()); }
            assertTrue("timed out waiting for " + what + ", indicator " + indicator, slept < 500);
            Thread.sleep(10);
        }
    }

    private String lastIndicator() {
        return indicator.isEmpty() ? null : indicator.get(indicator.size() - 1);
    }

    private int signalIcon() {
        ImageView signal = activity.findViewById(R.id.signal);
        return shadowOf(signal.getDrawable()).getCreatedFromResId();
    }

    private boolean keepsScreenOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private List<String> toasts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        return texts;
    }

    private void feedRfcommSocket() throws IOException {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(BT_ADDRESS);
        ShadowBluetoothSocket socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        closeAfter.add(socket.getInputStreamFeeder());
        serveInBackground(() -> elm.serve(socket.getOutputStreamSink(), socket.getInputStreamFeeder()));
    }

    private UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    private void attachUsbAdapter() {
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        serial.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[] {serial});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0403, 0x6001, 0, 0, 0, "FTDI",
                "OBDLink", "1.0", new UsbConfiguration[] {configuration}, "A50285BI", false, false, false, false,
                false).build(new IUsbSerialReader.Default());
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
    }

    /**
     * Once the app claims the interface, the simulator answers what it sends in bulk.
     */
    private void pumpUsbToElm() {
        serveInBackground(() -> {
            for (int i = 0; ClaimedUsbConnection.claimed == null && i < 1000; i++) {
                Thread.sleep(10);
            }
            ShadowUsbDeviceConnection usb = ClaimedUsbConnection.claimed;
            InputStream sent = usb.getOutgoingDataStream();
            elm.serve(sent, new OutputStream() {
                @Override
                public void write(int b) {
                    usb.writeIncomingData(new byte[] {(byte) b});
                }

                @Override
                public void write(byte[] b, int offset, int length) {
                    usb.writeIncomingData(Arrays.copyOfRange(b, offset, offset + length));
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
        thread.setDaemon(true);
        thread.start();
    }
}

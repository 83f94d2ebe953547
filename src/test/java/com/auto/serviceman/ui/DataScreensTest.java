/*
 * Drives MainActivity end to end under Robolectric against an Elm327Simulator listening on a local
 * port. connect() saves Wi-Fi settings that point at that port, starts the activity, and pumps the
 * main looper until the protocol reports CONNECTED and the list shows values. Each test then opens
 * data screens through the navigation menu and reads the visible list rows, bars, charts and
 * fault-code tabs. A ServiceLog is swapped into the static ObdConnector.service so tests can check
 * which services each screen selected. setUp and tearDown reset the static preferences instance,
 * the shared protocol lists, the service and the unit conversion, so every test starts like a new
 * process.
 */
package com.auto.serviceman.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static java.util.Arrays.asList;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.auto.serviceman.R;
import com.auto.serviceman.adapter.PidAdapter;
import com.auto.serviceman.connection.ObdConnector;
import com.auto.serviceman.data.local.preferences.AppPreferencesHelper;
import com.auto.serviceman.data.model.ConnectionType;
import com.auto.serviceman.data.model.NetworkSettings;
import com.auto.serviceman.data.model.Settings;
import com.auto.serviceman.ui.faultcodes.CurrentCodesFragment;
import com.auto.serviceman.ui.faultcodes.ReadCodesFragment;
import com.auto.serviceman.ui.faultcodes.SavedCodesFragment;
import com.auto.serviceman.ui.main.MainActivity;
import com.auto.serviceman.util.ColorPalette;
import com.connector.ecu.EcuDataItem;
import com.connector.ecu.prot.obd.ElmProt;
import com.connector.ecu.prot.obd.ObdProt;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import elm327.Elm327Simulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Opens the data screens as a user does, with the app connected over Wi-Fi to the ELM327 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DataScreensTest {
    /**
     * The codes expected on the read tab, in display order; the checks compare with equals, so
     * both order and count must match.
     */
    private static final List<String> STORED = asList("P0133", "P0420", "C0035", "U0123");

    /** The protocol the app drives, noting each service the app selects. */
    static class ServiceLog extends ElmProt {
        /**
         * A copy-on-write list lets the test thread read and take sublists while entries may be
         * added from whichever thread calls setService.
         */
        final List<Integer> asked = new CopyOnWriteArrayList<>();

        @Override
        public void setService(int s, boolean clear) {
            // The service is recorded before delegating and the clear flag is not kept, so
            // assertions see only the order of service numbers.
            asked.add(s);
            super.setService(s, clear);
        }
    }

    /**
     * A new simulator per test; it accepts connections only once connect() calls listen(0), and
     * tearDown closes it.
     */
    private final Elm327Simulator elm = new Elm327Simulator();
    private final ServiceLog log = new ServiceLog();
    /**
     * Kept so tearDown can put the static service back for whatever runs after this class.
     */
    private ElmProt originalService;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // A new process: no settings instance yet and empty protocol lists.
        ReflectionHelpers.setStaticField(AppPreferencesHelper.class, "instance", null);
        // These static lists are shared across tests; leftover items would fill the screens before
        // any connection.
        ObdProt.PidPvs.clear();
        ObdProt.tCodes.clear();
        originalService = ObdConnector.service;
        // Swapped before any activity starts, so the first connection attempt already goes through
        // the log.
        ObdConnector.service = log;
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // controller stays null when a test fails before start(); otherwise the activity is
            // taken down in lifecycle order before the simulator is closed.
            controller.pause().stop().destroy();
        }
        elm.close();
        ObdConnector.service = originalService;
        // The imperial-units test changes this static conversion setting, so it goes back to 0 and
        // later tests in the same JVM do not inherit it.
        EcuDataItem.cnvSystem = 0;
    }

    private void start() {
        // setup() runs the activity through create, start, resume and visible, so its views and
        // first fragment exist when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void connect() throws Exception {
        NetworkSettings network = new NetworkSettings();
        network.setAddress("127.0.0.1");
        // listen(0) lets the system pick a free port and returns it, which becomes the saved port.
        network.setPort(elm.listen(0));
        Settings settings = new Settings();
        settings.setConnectionType(ConnectionType.WIFI);
        settings.setNetwork(network);
        // blockingGet waits for the save to finish, so the activity reads the Wi-Fi settings when
        // it starts.
        AppPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).saveSettings(settings).blockingGet();
        start();
        // Both conditions are needed: the status can reach CONNECTED before the first value
        // reaches a row.
        waitFor("connected with rows", () -> log.getStatus() == ElmProt.STAT.CONNECTED && filledRows(list()) > 0);
    }

    /** Runs the main looper a frame at a time until the condition holds, for at most about 5 s. */
    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The assertion fails once i reaches 250 with the condition still false, so at most 250
        // frames run: about 1 s of real sleep and 4 s of main-looper time.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out waiting for " + what, i < 250);
            frame();
        }
    }

    private static void frame() throws InterruptedException {
        // The real sleep gives other threads time to run; idleFor then advances the paused main
        // looper 16 ms, about one display frame, and runs whatever falls due.
        Thread.sleep(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    private static void idle() {
        // Runs only tasks already due, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open(int menuItem) {
        NavigationView nav = activity.findViewById(R.id.nav);
        // Goes through the same selection handler a tap would; idle() lets the resulting fragment
        // change commit.
        nav.getMenu().performIdentifierAction(menuItem, 0);
        idle();
    }

    private Fragment screen() {
        // The fragment in the content container, which changes after each open().
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private ListView list() {
        // Assumes the current screen has created its view.
        return screen().getView().findViewById(R.id.list_view);
    }

    private long filledRows(ListView list) {
        // Counts only rows currently laid out as child views, not the adapter's item count; a row
        // whose value text is empty is not yet filled.
        return column(list, R.id.value).stream().filter(value -> !value.isEmpty()).count();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private List<String> column(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        // getChildAt indexes visible rows, so child 0 is the item at getFirstVisiblePosition.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        return texts;
    }

    private ListView tab(Class<? extends Fragment> type) {
        for (Fragment f : screen().getChildFragmentManager().getFragments()) {
            // Only child fragments with a view are used; when none matches, the AssertionError
            // propagates out of any waitFor condition and fails the test at once instead of
            // retrying.
            if (type.isInstance(f) && f.getView() != null) {
                return f.getView().findViewById(R.id.list_view);
            }
        }
        throw new AssertionError(type.getSimpleName());
    }

    private List<String> codes(Class<? extends Fragment> type) {
        return column(tab(type), R.id.name);
    }

    /**
     * Clicks the tab header at position; the fault-code tests use 0 for the read tab, 1 for
     * current codes and 2 for saved codes.
     */
    private void selectTab(int position) {
        ((SmartTabLayout) activity.findViewById(R.id.viewpagertab)).getTabAt(position).performClick();
        idle();
    }

    /** The condition holds all through about half a second. */
    private void stays(BooleanSupplier condition) throws InterruptedException {
        // Each pass asserts first, then sleeps 16 ms plus a 4 ms frame, so 25 passes span about
        // 0.5 s real time and 400 ms of looper time.
        for (int i = 0; i < 25; i++) {
            assertTrue(condition.getAsBoolean());
            Thread.sleep(16);
            frame();
        }
    }

    private List<Integer> askedSince(int from) {
        // Entries from index from onward, so a test records asked.size() before an action and sees
        // only what that action selected.
        return log.asked.subList(from, log.asked.size());
    }

    @Test
    public void parametersRowsShowNameValueUnitsAndABarBetweenMinAndMax() throws Exception {
        connect();
        ListView list = list();
        // Waits until at least three rows show a value, so the loop below checks filled rows.
        waitFor("three rows", () -> filledRows(list) >= 3);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Maps the visible child back to its adapter item through the first visible position.
            EcuDataItem item = (EcuDataItem) list.getItemAtPosition(list.getFirstVisiblePosition() + i);
            assertEquals(item.getName(), text(row, R.id.name));
            assertEquals(item.getUnits(), text(row, R.id.units));
            String value = text(row, R.id.value);
            // Values must be an integer or have exactly one decimal place.
            assertTrue(value, value.matches("-?\\d+(\\.\\d)?"));
            ProgressBar bar = row.findViewById(R.id.bar);
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.chart).getVisibility());
            // The expected bar fraction is the value's position between the item's min and max;
            // for example, 50 on a 0 to 200 item gives 0.25, and progress over max must be within
            // 0.01 of it.
            float expected = (Float.parseFloat(value) - item.getMin()) / (item.getMax() - item.getMin());
            assertEquals(item.getName(), expected, bar.getProgress() / (float) bar.getMax(), 0.01f);
        }
    }

    @Test
    public void statusesRowsFollowTheCarsChangingValues() throws Exception {
        connect();
        open(R.id.menu_statuses);
        ListView list = list();
        waitFor("three rows", () -> filledRows(list) >= 3);
        View row = list.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.bar).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.chart).getVisibility());

        // Snapshot of the visible values; the wait passes once any one of them differs, so it
        // depends on the car's values changing over time.
        List<String> before = column(list, R.id.value);
        waitFor("values to change", () -> !column(list, R.id.value).equals(before));
    }

    @Test
    public void chartsRowsDrawTheirHistoryInPaletteColours() throws Exception {
        connect();
        open(R.id.menu_charts);
        ListView list = list();
        // Only the first item's history is checked for at least three points before the rows are
        // drawn.
        waitFor("a few values per chart", () -> filledRows(list) >= 3
                && ((EcuDataItem) list.getItemAtPosition(0)).getHistory().length >= 3);
        // One more redraw, 200 ms apart, draws that history.
        Thread.sleep(250);
        frame();
        for (int i = 0; i < list.getChildCount(); i++) {
            View chart = list.getChildAt(i).findViewById(R.id.chart);
            assertEquals(View.VISIBLE, chart.getVisibility());
            // The chart is drawn into an offscreen bitmap of its own size so its pixels can be
            // counted.
            Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
            chart.draw(new Canvas(bitmap));
            int position = list.getFirstVisiblePosition() + i;
            // Each chart must use its own position's palette colour and none of the next row's
            // colour, showing colours follow the row position.
            assertTrue("row " + position, count(bitmap, ColorPalette.getColor(position)) > 0);
            assertEquals(0, count(bitmap, ColorPalette.getColor(position + 1)));
        }
    }

    private static int count(Bitmap bitmap, int color) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Counts exact ARGB matches only, so blended edge pixels do not count towards either
        // colour.
        return (int) Arrays.stream(pixels).filter(p -> p == color).count();
    }

    @Test
    public void beforeConnectionEachScreenShowsTheEmptyNotConnectedList() throws Exception {
        // No settings are saved, so the activity starts without a connection.
        start();
        for (int item : new int[] {R.id.menu_statuses, R.id.menu_charts, R.id.menu_parameters}) {
            open(item);
            waitFor("the list's adapter", () -> list().getAdapter() != null);
            // The adapter holds a list object other than the shared static one, and it stays
            // empty.
            assertNotSame(ObdProt.PidPvs, ((PidAdapter) list().getAdapter()).list);
            assertEquals(0, list().getCount());
        }
        open(R.id.menu_fault_codes);
        waitFor("the read tab's adapter", () -> tab(ReadCodesFragment.class).getAdapter() != null);
        assertNotSame(ObdProt.tCodes, ((PidAdapter) tab(ReadCodesFragment.class).getAdapter()).list);
        assertEquals(0, tab(ReadCodesFragment.class).getCount());
        // Without saved Wi-Fi settings the service is still disconnected after visiting every
        // screen.
        assertEquals(ElmProt.STAT.DISCONNECTED, ObdConnector.service.getStatus());
    }

    @Test
    public void imperialUnitsChosenInSettingsShowMphAndFahrenheit() throws Exception {
        connect();
        open(R.id.menu_statuses);
        // The metric units show first, so the later change is seen as a switch from metric.
        waitFor("metric rows", () -> column(list(), R.id.units).containsAll(asList("km/h", "\u00B0C")));

        open(R.id.menu_settings);
        TextView connectionType = activity.findViewById(R.id.btn_type_connection);
        // The connection type label reads Wi-Fi only after the settings screen has loaded the
        // saved settings.
        waitFor("settings loaded", () -> "Wi-Fi".equals(connectionType.getText().toString()));
        activity.findViewById(R.id.btn_units_of_measure).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        waitFor("unit choices", () -> choices.getChildCount() == 2);
        // Picks the second of the two unit choices, which closes the dialog.
        choices.performItemClick(choices.getChildAt(1), 1, choices.getItemIdAtPosition(1));
        idle();
        assertFalse(dialog.isShowing());

        open(R.id.menu_statuses);
        waitFor("imperial rows", () -> column(list(), R.id.units).containsAll(asList("mph", "\u00B0F")));
        // No visible row keeps a metric unit after the switch.
        assertFalse(column(list(), R.id.units).stream().anyMatch(u -> u.equals("km/h") || u.equals("\u00B0C")));
    }

    @Test
    public void eachFaultCodeTabShowsItsCodesAndOnlyTheOpenTabAsks() throws Exception {
        connect();
        // Taken after connecting, so services selected by the startup screen are left out.
        int from = log.asked.size();
        open(R.id.menu_fault_codes);
        waitFor("stored codes", () -> codes(ReadCodesFragment.class).equals(STORED));
        View row = tab(ReadCodesFragment.class).getChildAt(0);
        assertEquals("", text(row, R.id.value));
        assertEquals(View.GONE, row.findViewById(R.id.bar).getVisibility());
        // Opening the fault-code screen sends one selection, for the read tab only.
        assertEquals(asList(3), askedSince(from));

        selectTab(1);
        waitFor("pending codes", () -> codes(CurrentCodesFragment.class).equals(asList("P0300")));
        // Each tab adds exactly one selection when opened; the tabs opened before do not ask
        // again.
        assertEquals(asList(3, 7), askedSince(from));

        selectTab(2);
        waitFor("permanent codes", () -> codes(SavedCodesFragment.class).equals(asList("P0420")));
        assertEquals(asList(3, 7, 10), askedSince(from));
    }

    @Test
    public void clearAsksFirstThenClearsTheStoredCodes() throws Exception {
        connect();
        open(R.id.menu_fault_codes);
        waitFor("stored codes", () -> codes(ReadCodesFragment.class).equals(STORED));
        // Taken after the first read, so only what the clear sends is compared.
        int from = log.asked.size();

        activity.findViewById(R.id.btn_fault_codes_clear).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ask.isShowing());
        stays(() -> codes(ReadCodesFragment.class).equals(STORED));
        // Declining sends nothing and the codes stay for the whole half second.
        assertTrue(askedSince(from).isEmpty());

        activity.findViewById(R.id.btn_fault_codes_clear).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming sends two selections in this order: first 4, then 3 for the re-read.
        assertEquals(asList(4, 3), askedSince(from));
        waitFor("no stored codes", () -> tab(ReadCodesFragment.class).getCount() == 0);

        // The permanent code survives the clear; back on the read tab a fresh read finds none.
        selectTab(2);
        waitFor("permanent codes", () -> codes(SavedCodesFragment.class).equals(asList("P0420")));
        // Marks the point before returning to the read tab, so the next wait sees only the new
        // read.
        int saved = log.asked.size();
        selectTab(0);
        waitFor("a fresh read", () -> askedSince(saved).contains(3));
        // The re-read keeps finding no stored codes for the whole half second.
        stays(() -> tab(ReadCodesFragment.class).getCount() == 0);
    }
}

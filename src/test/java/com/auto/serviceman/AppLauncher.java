/*
 * Runs MainActivity inside a Robolectric test so the app can be started and watched from the
 * command line. With a port given, it first saves Wi-Fi settings for the loopback host at that
 * port, so the activity connects there when it starts; blockingGet returns only once the save is
 * done. With seconds given, each round sleeps one real second while the connector thread works. It
 * then advances the main looper and prints the protocol status and the visible list rows.
 */
package com.auto.serviceman;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.auto.serviceman.data.local.preferences.AppPreferencesHelper;
import com.auto.serviceman.data.model.ConnectionType;
import com.auto.serviceman.data.model.NetworkSettings;
import com.auto.serviceman.data.model.Settings;
import com.auto.serviceman.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app: MainActivity under Robolectric, its host here. -Delm327.port=N first points the
 * Wi-Fi setting at an ELM327 on 127.0.0.1:N; -Dseconds=N keeps it running and reports each second.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        String port = System.getProperty("elm327.port");
        if (port != null) {
            NetworkSettings network = new NetworkSettings();
            network.setAddress("127.0.0.1");
            network.setPort(Integer.parseInt(port));
            Settings settings = new Settings();
            settings.setConnectionType(ConnectionType.WIFI);
            settings.setNetwork(network);
            AppPreferencesHelper.getInstance(RuntimeEnvironment.getApplication()).saveSettings(settings).blockingGet();
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work the activity posted during setup, so the title and fragment printed below
        // reflect it.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MainActivity is up: title '" + ((TextView) activity.findViewById(R.id.title)).getText()
                + "', screen " + activity.getSupportFragmentManager().findFragmentById(R.id.content).getClass().getSimpleName());
        for (int i = 0; i < Integer.getInteger("seconds", 0); i++) {
            Thread.sleep(1000);
            // idleFor also moves the looper's clock, so posts delayed by up to a second run as
            // well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            ListView list = activity.findViewById(R.id.list_view);
            StringBuilder rows = new StringBuilder();
            // The list view may be absent on the current screen; then only the status is printed.
            for (int row = 0; list != null && row < list.getChildCount(); row++) {
                for (int id : new int[] {R.id.name, R.id.value, R.id.units}) {
                    rows.append(id == R.id.name ? " | " : " ").append(((TextView) list.getChildAt(row).findViewById(id)).getText());
                }
            }
            System.out.println(i + 1 + "s: status " + com.auto.serviceman.connection.ObdConnector.service.getStatus() + rows);
        }
    }
}

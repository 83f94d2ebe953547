/*
 * Checks MainActivity's shell under Robolectric: the toolbar title and signal view, the first
 * content screen, the toolbar home button that toggles the drawer, the navigation menu's mapping
 * to content fragments, and the order of back presses. The activity is built and set up in a field
 * initialiser, so each test gets a new instance, which tearDown destroys. idle() advances the main
 * looper in steps and calls the drawer's computeScroll after each one, so its slide completes
 * between assertions.
 */
package com.auto.serviceman.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.auto.serviceman.R;
import com.auto.serviceman.ui.chart.ChartFragment;
import com.auto.serviceman.ui.faultcodes.FaultCodesFragment;
import com.auto.serviceman.ui.linear.LinearFragment;
import com.auto.serviceman.ui.livedata.LiveDataFragment;
import com.auto.serviceman.ui.settings.SettingsFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /**
     * JUnit creates a new test instance per test method, so this runs once for each test.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Lets a second pass with a draw pass each frame, as the screen would, so the drawer's slide
     * animation runs.
     */
    private void idle() {
        // 50 steps of 20 ms add up to the one second of looper time.
        for (int frame = 0; frame < 50; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.drawer.computeScroll();
        }
    }

    private int[] pixels(Drawable drawable) {
        // A fixed 96 by 96 ARGB bitmap lets two renderings of the same drawable be compared pixel
        // for pixel.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 96, 96);
        drawable.draw(new Canvas(bitmap));
        int[] pixels = new int[96 * 96];
        bitmap.getPixels(pixels, 0, 96, 0, 0, 96, 96);
        return pixels;
    }

    @Test
    public void startsWithToolbarAndParametersAndTheDrawerOpensEachScreen() {
        idle();
        // The toolbar's title view shows the app name.
        assertEquals("Serviceman", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signal).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof LinearFragment);

        Drawable arrow = ((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon();
        // The icon is captured before opening, so the comparison below proves its drawing follows
        // the drawer's state.
        int[] closed = pixels(arrow);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        assertTrue(activity.drawer.d());
        // A delta of 0 makes this an exact check that the overlay's alpha is no longer 0.
        assertNotEquals(0f, activity.findViewById(R.id.overlay).getAlpha(), 0f);
        assertFalse(java.util.Arrays.equals(closed, pixels(arrow)));

        NavigationView nav = activity.findViewById(R.id.nav);
        // Parallel arrays: each menu item at index i must put the fragment class at the same index
        // into the content container.
        int[] items = {R.id.menu_fault_codes, R.id.menu_statuses, R.id.menu_charts, R.id.menu_settings, R.id.menu_parameters};
        Class<?>[] screens = {FaultCodesFragment.class, LiveDataFragment.class, ChartFragment.class, SettingsFragment.class, LinearFragment.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            idle();
            assertEquals(screens[i], activity.getSupportFragmentManager().findFragmentById(R.id.content).getClass());
            assertFalse(activity.drawer.d());
            // The drawer is opened again each round, so every menu selection starts from the same
            // state as the first.
            activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            idle();
        }
    }

    @Test
    public void backClosesTheDrawerThenAsksOnceMoreBeforeLeaving() {
        activity.drawer.b();
        idle();
        // The first back press must not finish the activity.
        activity.onBackPressed();
        idle();
        assertFalse(activity.drawer.d());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The second press shows the on_back_press toast and still keeps the activity running.
        assertEquals(activity.getString(R.string.on_back_press), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // The third press finishes the activity.
        assertTrue(activity.isFinishing());
    }
}

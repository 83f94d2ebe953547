/*
 * Side menu shown in the drawer. It inflates fragment_menu and listens to its NavigationView. On
 * each selection it swaps a new screen fragment into R.id.content, then calls drawer.b() on the
 * host. The host must be a NavigationDrawerActivity, or the cast after each selection throws.
 */
package com.auto.serviceman.ui.navigation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.auto.serviceman.R;
import com.auto.serviceman.ui.base.BaseFragment;
import com.auto.serviceman.ui.chart.ChartFragment;
import com.auto.serviceman.ui.faultcodes.FaultCodesFragment;
import com.auto.serviceman.ui.linear.LinearFragment;
import com.auto.serviceman.ui.livedata.LiveDataFragment;
import com.auto.serviceman.ui.settings.SettingsFragment;

public class NavigationMenuFragment extends BaseFragment implements NavigationView.OnNavigationItemSelectedListener {

    public static NavigationMenuFragment newInstance() {
        return new NavigationMenuFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_menu, container, false);

        NavigationView navigationView = v.findViewById(R.id.nav);
        // A null tint list leaves the menu icons in their own colours instead of the
        // NavigationView tint.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);

        return v;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // This is the manager the fragment belongs to, that is, the host activity's, so
        // R.id.content is looked up in the activity layout.
        FragmentManager fragmentManager = getFragmentManager();

        // Every selection builds a fresh fragment and replaces the current one. These transactions
        // add nothing to the back stack. An unmatched id skips the transaction but still reaches
        // the drawer call.
        switch (menuItem.getItemId()) {
            case R.id.menu_fault_codes:
                fragmentManager.beginTransaction().replace(R.id.content, new FaultCodesFragment()).commit();
                break;
            case R.id.menu_statuses:
                fragmentManager.beginTransaction().replace(R.id.content, new LiveDataFragment()).commit();
                break;
            case R.id.menu_charts:
                fragmentManager.beginTransaction().replace(R.id.content, new ChartFragment()).commit();
                break;
            case R.id.menu_parameters:
                fragmentManager.beginTransaction().replace(R.id.content, new LinearFragment()).commit();
                break;
            case R.id.menu_settings:
                fragmentManager.beginTransaction().replace(R.id.content, new SettingsFragment()).commit();
                break;
        }
        ((NavigationDrawerActivity) getActivity()).drawer.b();
        // Returning false tells NavigationView not to mark the item as selected.
        return false;
    }

}

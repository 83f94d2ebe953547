/*
 * Binds SettingsFragment's annotated fields and click handlers to views in the inflated layout,
 * and undoes that in unbind. The constructor finds each required view by id and casts it to the
 * field's type. For each button it installs a click listener that forwards to the matching
 * fragment method. The clicked views are kept in this object so unbind can remove their listeners.
 * The fragment gets this object from ButterKnife.bind and keeps it through setUnbinder.
 */
package com.auto.serviceman.ui.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.auto.serviceman.R;

public class SettingsFragment_ViewBinding implements Unbinder {
    /**
     * Becomes null after unbind, which marks the bindings as cleared.
     */
    private SettingsFragment target;

    /**
     * The views that have listeners are kept only so unbind can detach those listeners. The
     * address and port buttons have no field on the fragment.
     */
    private View typeConnectionView;
    private View deviceView;
    private View unitsView;
    private View ipAddressView;
    private View ipPortView;

    @UiThread
    public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
        this.target = target;

        View view;
        // The description names the field and method in the error raised if the layout lacks this
        // id.
        view = Utils.findRequiredView(source, R.id.btn_type_connection, "field 'btnTypeConnection' and method 'onTypeConnectionClicked'");
        target.btnTypeConnection = Utils.castView(view, R.id.btn_type_connection, "field 'btnTypeConnection'", AppCompatButton.class);
        typeConnectionView = view;
        // The debouncing listener ignores a repeated click until the previous one has been
        // handled, so a quick double tap on a button runs its handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onTypeConnectionClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_device, "field 'btnDevice' and method 'onDeviceClicked'");
        target.btnDevice = Utils.castView(view, R.id.btn_device, "field 'btnDevice'", AppCompatButton.class);
        deviceView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onDeviceClicked();
            }
        });
        target.selectedDevice = Utils.findRequiredViewAsType(source, R.id.selected_device, "field 'selectedDevice'", TextView.class);
        target.switchActiveScreen = Utils.findRequiredViewAsType(source, R.id.switch_active_screen, "field 'switchActiveScreen'", SwitchCompat.class);
        view = Utils.findRequiredView(source, R.id.btn_units_of_measure, "field 'btnUnitsOfMeasure' and method 'onMeasuringSystemClicked'");
        target.btnUnitsOfMeasure = Utils.castView(view, R.id.btn_units_of_measure, "field 'btnUnitsOfMeasure'", AppCompatButton.class);
        unitsView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onMeasuringSystemClicked();
            }
        });
        target.llSelectedDevice = Utils.findRequiredViewAsType(source, R.id.ll_selected_device, "field 'llSelectedDevice'", LinearLayout.class);
        target.llWifi = Utils.findRequiredViewAsType(source, R.id.ll_wifi, "field 'llWifi'", LinearLayout.class);
        // This button only triggers a method and has no fragment field, so the view is looked up
        // without a cast.
        ipAddressView = Utils.findRequiredView(source, R.id.btn_ip_address, "method 'onBtnIpAddressClicked'");
        ipAddressView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onBtnIpAddressClicked();
            }
        });
        ipPortView = Utils.findRequiredView(source, R.id.btn_ip_port, "method 'onBtnIpPortClicked'");
        ipPortView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                target.onBtnIpPortClicked();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        SettingsFragment target = this.target;
        // A second unbind throws instead of silently doing nothing.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnTypeConnection = null;
        target.btnDevice = null;
        target.selectedDevice = null;
        target.switchActiveScreen = null;
        target.btnUnitsOfMeasure = null;
        target.llSelectedDevice = null;
        target.llWifi = null;

        // Removing the listeners drops their references to the fragment, so the released views no
        // longer hold it.
        typeConnectionView.setOnClickListener(null);
        typeConnectionView = null;
        deviceView.setOnClickListener(null);
        deviceView = null;
        unitsView.setOnClickListener(null);
        unitsView = null;
        ipAddressView.setOnClickListener(null);
        ipAddressView = null;
        ipPortView.setOnClickListener(null);
        ipPortView = null;
    }
}

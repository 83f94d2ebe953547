/*
 * Binds the dialog's num_found TextView and deviceList ListView from the inflated view into the
 * target's fields. A view that is missing or of the wrong type makes the lookup throw. unbind
 * nulls those fields, and it can run only once.
 */
package com.auto.serviceman.ui.settings.dialogs.device.usb;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.auto.serviceman.R;

public class ListUsbDeviceDialog_ViewBinding implements Unbinder {
  private ListUsbDeviceDialog target;

  @UiThread
  public ListUsbDeviceDialog_ViewBinding(ListUsbDeviceDialog target, View source) {
    this.target = target;

    target.numFound = Utils.findRequiredViewAsType(source, R.id.num_found, "field 'numFound'", TextView.class);
    target.deviceList = Utils.findRequiredViewAsType(source, R.id.deviceList, "field 'deviceList'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ListUsbDeviceDialog target = this.target;
    // A second unbind finds target already null and throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.numFound = null;
    target.deviceList = null;
  }
}

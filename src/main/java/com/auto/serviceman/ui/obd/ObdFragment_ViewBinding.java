/*
 * Fills and clears ObdFragment's single bound ListView in the ButterKnife binding form. The lookup
 * throws if list_view is absent or not a ListView, and a second unbind throws.
 */
package com.auto.serviceman.ui.obd;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.auto.serviceman.R;

public class ObdFragment_ViewBinding implements Unbinder {
  private ObdFragment target;

  @UiThread
  public ObdFragment_ViewBinding(ObdFragment target, View source) {
    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'listView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ObdFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;
  }
}

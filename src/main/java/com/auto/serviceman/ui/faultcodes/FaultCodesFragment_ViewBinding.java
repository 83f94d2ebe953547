/*
 * Binds the fault codes fragment's tab strip, its container and the pager by id. Clicks on the
 * clear button go to onFaultCodesClearClicked through a debouncing listener.
 * ButterKnife.bind(this, view) in the fragment builds this binding, and the fragment keeps it as
 * its unbinder. unbind clears the fields and the listener and may run only once.
 */
package com.auto.serviceman.ui.faultcodes;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.auto.serviceman.R;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

public class FaultCodesFragment_ViewBinding implements Unbinder {
  private FaultCodesFragment target;

  /**
   * Kept so unbind can detach the click listener.
   */
  private View clearButton;

  @UiThread
  public FaultCodesFragment_ViewBinding(final FaultCodesFragment target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has another type.
    target.viewpagertab = Utils.findRequiredViewAsType(source, R.id.viewpagertab, "field 'viewpagertab'", SmartTabLayout.class);
    target.llViewpagertab = Utils.findRequiredViewAsType(source, R.id.ll_viewpagertab, "field 'llViewpagertab'", LinearLayout.class);
    target.viewpager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewpager'", ViewPager.class);
    view = Utils.findRequiredView(source, R.id.btn_fault_codes_clear, "method 'onFaultCodesClearClicked'");
    clearButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFaultCodesClearClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FaultCodesFragment target = this.target;
    // Clearing target the first time makes a second unbind fail here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewpagertab = null;
    target.llViewpagertab = null;
    target.viewpager = null;

    clearButton.setOnClickListener(null);
    clearButton = null;
  }
}

/*
 * Binds the main screen's title, signal icon, time text and signal layout by id on top of the
 * drawer bindings, and clears them on unbind. Each required lookup throws if the view is missing
 * or has another type.
 */
package com.auto.serviceman.ui.main;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.auto.serviceman.R;
import com.auto.serviceman.ui.navigation.NavigationDrawerActivity_ViewBinding;

public class MainActivity_ViewBinding extends NavigationDrawerActivity_ViewBinding {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    // The parent makes the drawer bindings first.
    super(target, source);
    this.target = target;

    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.signal = Utils.findRequiredViewAsType(source, R.id.signal, "field 'signal'", ImageView.class);
    target.tvTime = Utils.findRequiredViewAsType(source, R.id.time, "field 'tvTime'", TextView.class);
    target.signalLayout = Utils.findRequiredViewAsType(source, R.id.signal_layout, "field 'signalLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind fails here because target was cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.title = null;
    target.signal = null;
    target.tvTime = null;
    target.signalLayout = null;

    // This class's own fields are cleared before the parent releases its bindings.
    super.unbind();
  }
}

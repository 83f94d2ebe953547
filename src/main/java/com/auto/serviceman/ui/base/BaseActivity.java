/*
 * Activity base that colors the status bar, builds a loading dialog when created, and releases
 * view bindings when destroyed. Subclasses pass their binding handle in through setUnbinder after
 * binding views, and onDestroy unbinds it before the framework teardown runs.
 */
package com.auto.serviceman.ui.base;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;

import butterknife.Unbinder;

import com.auto.serviceman.R;
import com.auto.serviceman.ui.base.dialog.LoadingDialog;

public abstract class BaseActivity extends AppCompatActivity
        implements BaseView {

    private Unbinder unbinder;
    private LoadingDialog loadingDialog;

    /**
     * From API 21, system bar backgrounds must be enabled and translucency cleared, or
     * setStatusBarColor shows no effect; older versions keep the default bar.
     */
    protected void applyStatusBarStyle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    public void setUnbinder(Unbinder unbinder) {
        this.unbinder = unbinder;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyStatusBarStyle();
        // Built after super.onCreate so the activity context is ready; it is only created here,
        // never shown.
        loadingDialog = new LoadingDialog(this, R.string.please_wait);
    }

    @Override
    public void onDestroy() {
        // Null when a subclass never called setUnbinder.
        if (unbinder != null)
            unbinder.unbind();

        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}

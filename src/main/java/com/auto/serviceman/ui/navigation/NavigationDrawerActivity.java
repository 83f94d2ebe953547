/*
 * Abstract base screen that wraps a subclass layout with a FlowingDrawer side menu, a toolbar
 * whose home icon is a DrawerArrowDrawable, and a signal indicator. A subclass passes its layout
 * id to onCreateWithLayout, which calls the superclass onCreate, sets the layout and runs
 * initViews. The NavigationPresenter created there drives the signal views through the
 * NavigationMvpView methods. The drawer state decides what back presses and the home item do.
 */
package com.auto.serviceman.ui.navigation;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.auto.serviceman.R;
import com.auto.serviceman.data.SettingsRepository;
import com.auto.serviceman.data.local.preferences.AppPreferencesHelper;
import com.auto.serviceman.ui.base.BaseActivity;
import com.auto.serviceman.views.DrawerArrowDrawable;
import com.mxn.soul.flowingdrawer_core.FlowingDrawer;

public abstract class NavigationDrawerActivity extends BaseActivity implements NavigationMvpView {

    /**
     * Created in initViews and detached in onDestroy, so it is null until onCreateWithLayout has
     * run.
     */
    protected NavigationPresenter<NavigationMvpView> presenter;

    @BindView(R.id.title)
    TextView title;

    @BindView(R.id.signal)
    ImageView signal;

    @BindView(R.id.time)
    TextView tvTime;

    @BindView(R.id.signal_layout)
    LinearLayout signalLayout;

    public FlowingDrawer drawer;
    private DrawerArrowDrawable drawerArrow;

    /**
     * Time in milliseconds of the last back press that showed the exit message. It is 0 until
     * then, so the first press always shows the message.
     */
    private long lastBackPressTime;

    /**
     * The subclass layout must hold a toolbar under R.id.toolbar. After setSupportActionBar, the
     * home-as-up indicator is replaced by drawerArrow, so the arrow on screen is the one the
     * drawer listener animates.
     */
    private void setupToolbar() {
        drawerArrow = new DrawerArrowDrawable(getResources());
        drawerArrow.setColor(Color.WHITE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_alert);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(drawerArrow);
    }

    public void onCreateWithLayout(Bundle savedInstanceState, int layout) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        initViews();
    }

    /**
     * The presenter is created and the views bound before attachView, so callbacks find both
     * ready. The unbinder is handed to the base class to release.
     */
    public void initViews(){
        presenter = new NavigationPresenter<>(new SettingsRepository(AppPreferencesHelper.getInstance(this)));
        setUnbinder(ButterKnife.bind(this));
        presenter.attachView(this);

        drawer = findViewById(R.id.drawerlayout);
        drawer.setTouchMode(1);
        RelativeLayout overlay = findViewById(R.id.overlay);
        drawer.setOnDrawerStateChangeListener(new com.mxn.soul.flowingdrawer_core.b_2.a_2() {
            @Override
            public void a(int oldState, int newState) {

            }

            // At offsetX 0.5 the overlay alpha is 0.25 and the arrow progress is 0.5. The flip
            // flag changes only near the ends: it is set at 0.995 or above and cleared at 0.005 or
            // below, and values in between keep the last state.
            @Override
            public void a(float offsetX, int offsetPixels) {
                if (offsetX >= 0.995) {
                    drawerArrow.setFlipped(true);
                } else if (offsetX <= 0.005) {
                    drawerArrow.setFlipped(false);
                }
                overlay.setAlpha(offsetX/2);
                drawerArrow.setProgress(offsetX);
            }
        });
        setupMenuFragment();
        setupToolbar();
    }

    /**
     * Looks the fragment up first, so a recreated activity whose fragment manager restores the old
     * menu fragment does not add a second copy.
     */
    public void setupMenuFragment() {
        FragmentManager fm = getSupportFragmentManager();
        NavigationMenuFragment mContent = (NavigationMenuFragment) fm.findFragmentById(R.id.id_container_menu);
        if (mContent == null) {
            mContent = NavigationMenuFragment.newInstance();
            fm.beginTransaction().add(R.id.id_container_menu, mContent).commit();
        }
    }

    @Override
    public void showSignalLayout() {
        signalLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void startSignalAnimation() {
        final Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.tween);
        signal.startAnimation(myFadeInAnimation);
    }

    @Override
    public void showSignalGood() {
        signal.setImageResource(R.drawable.ic_sensor);
    }

    @Override
    public void showSignalBad() {
        signal.setImageResource(R.drawable.ic_sensor_not);
    }

    @Override
    public void clearSignalAnimation() {
        signal.clearAnimation();
    }

    public NavigationPresenter<NavigationMvpView> getPresenter() {
        return presenter;
    }

    /**
     * If drawer.d() is true, only drawer.c() runs. Otherwise a press stores the time and shows the
     * on_back_press string, and a second press less than 1000 ms later exits. For example, presses
     * at 5000 and 5800 ms exit, while presses at 5000 and 6200 ms show the message again.
     */
    @Override
    public void onBackPressed() {
        if (drawer.d()){
            drawer.c();
        } else {
            if (System.currentTimeMillis() - lastBackPressTime < 1000) {
                super.onBackPressed();
            } else {
                lastBackPressTime = System.currentTimeMillis();
                a.a.a.b_2.a(this, getResources().getString(R.string.on_back_press)).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                drawer.b();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}

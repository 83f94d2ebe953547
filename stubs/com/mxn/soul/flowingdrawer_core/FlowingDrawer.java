package com.mxn.soul.flowingdrawer_core;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the flowing drawer library: hands on to the support DrawerLayout, with its menu at
 * the start edge. b() toggles the menu, c() closes it, d() says whether it is open.
 */
public class FlowingDrawer extends DrawerLayout {

    public FlowingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Touch mode 0 turns off opening by swipe; the other modes allow it.
     */
    public void setTouchMode(int mode) {
        setDrawerLockMode(mode == 0 ? LOCK_MODE_LOCKED_CLOSED : LOCK_MODE_UNLOCKED);
    }

    public void setOnDrawerStateChangeListener(b_2.a_2 listener) {
        addDrawerListener(new SimpleDrawerListener() {
            private int state = STATE_IDLE;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                listener.a(slideOffset, (int) (slideOffset * drawerView.getWidth()));
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                listener.a(state, newState);
                state = newState;
            }
        });
    }

    public void b() {
        if (d()) {
            c();
        } else {
            openDrawer(GravityCompat.START);
        }
    }

    public void c() {
        closeDrawer(GravityCompat.START);
    }

    public boolean d() {
        return isDrawerOpen(GravityCompat.START);
    }
}

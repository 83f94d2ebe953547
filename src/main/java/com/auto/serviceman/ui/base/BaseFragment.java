/*
 * Fragment base that keeps a reference to its host while attached, if the host is a BaseActivity.
 * It also releases view bindings when its view is destroyed.
 */
package com.auto.serviceman.ui.base;

import android.content.Context;
import android.support.v4.app.Fragment;

import butterknife.Unbinder;

public abstract class BaseFragment extends Fragment
        implements BaseView {

    private Unbinder unbinder;
    private BaseActivity activity;

    public void setUnbinder(Unbinder unbinder) {
        this.unbinder = unbinder;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of any other type leaves activity null.
        if (context instanceof BaseActivity) {
            activity = (BaseActivity) context;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when the subclass never passed a binding handle.
        if (unbinder != null)
            unbinder.unbind();
    }

    @Override
    public void onDetach() {
        // Cleared so that a detached fragment no longer holds its former host.
        activity = null;
        super.onDetach();
    }

}

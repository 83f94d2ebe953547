/*
 * Tab for OBD service 7 codes in the fault codes pager, backed by the shared trouble code adapter.
 * Visibility hints from the pager decide when to load. A tab shown while resumed requests at once.
 * A tab shown earlier sets loadPending for onCreateView to act on, and a tab hidden after a hint
 * clears both flags.
 */
package com.auto.serviceman.ui.faultcodes;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.auto.serviceman.ui.obd.ObdFragment;

public class CurrentCodesFragment extends ObdFragment {
    private boolean loaded = false;
    private boolean loadPending = false;
    private boolean hintSet = false;

    public CurrentCodesFragment(){
    }

    /**
     * Sets the service before loadAdapter() so the list is loaded for service 7.
     */
    private void requestCodes(){
        // setObdService(7) also makes troubleCodeAdapter MainActivity's current adapter, so later
        // list events refresh this list.
        getMainActivity().setObdService(7);
        getPresenter().loadAdapter();
    }

    @Override
    public ArrayAdapter getAdapter() {
        return getMainActivity().getTroubleCodeAdapter();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Runs the request deferred by a visibility hint that arrived before the fragment was
        // resumed.
        if(!loaded && loadPending) {
            requestCodes();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Example: swiping here while resumed sets loaded and requests now; hiding the tab later
        // resets loaded, so the next show requests again.
        if(isVisibleToUser && isResumed()){
            loaded = true;
            loadPending = false;
            hintSet = true;
            requestCodes();
        } else if(isVisibleToUser){
            loaded = false;
            loadPending = true;
            hintSet = true;
        } else if(!isVisibleToUser && hintSet){
            loadPending = false;
            loaded = false;
            return;
        }
    }
}

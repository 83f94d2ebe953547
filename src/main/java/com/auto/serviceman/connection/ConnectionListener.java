package com.auto.serviceman.connection;

import com.connector.ecu.prot.obd.ElmProt;

import java.util.Set;

/**
 * Reports of an ObdConnector. Apart from CONNECTING, which arrives on the thread that called
 * connect, they arrive on the connector's own thread.
 */
public interface ConnectionListener {

    void onStateChanged(ObdConnector.State state);

    void onObdStateUpdate(ElmProt.STAT state);

    void onEcuDetection(Set<Integer> ecuIds);

    void onError(String error);

    void onProgress(int current);
}

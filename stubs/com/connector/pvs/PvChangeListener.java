// Stand-in for the OBD protocol library's process-variable listener (com.connector.pvs).
package com.connector.pvs;

public interface PvChangeListener {
    void pvChanged(PvChangeEvent evt);
}

// Stand-in for the OBD protocol library's OBD-II service layer (com.connector.ecu.prot.obd): the
// shared PID, vehicle-info and trouble-code lists and the service the protocol loop works on.
package com.connector.ecu.prot.obd;

import com.connector.pvs.PvList;

public class ObdProt {
    public static final PvList PidPvs = new PvList(), VidPvs = new PvList(), tCodes = new PvList();

    /** Changed under this object's lock, which ElmProt waits on for changes. */
    protected volatile int service;
    protected volatile boolean clearPending, codesPending;

    public void setService(int s) {
        setService(s, false);
    }

    public void setService(int s, boolean clear) {
        if (s == 4) {
            synchronized (this) {
                clearPending = true;
                notifyAll();
            }
            return;
        }
        boolean codes = s == 3 || s == 7 || s == 10;
        if (clear && s == 1) {
            PidPvs.clear();
        } else if (clear && codes) {
            tCodes.clear();
        }
        synchronized (this) {
            service = s;
            codesPending = codes;
            notifyAll();
        }
    }
}

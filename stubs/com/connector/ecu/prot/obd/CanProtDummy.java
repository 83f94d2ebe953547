// Stand-in for the OBD protocol library's CAN placeholder (com.connector.ecu.prot.obd): the empty
// lists the app shows while no ECU is connected.
package com.connector.ecu.prot.obd;

import com.connector.pvs.PvList;

public class CanProtDummy {
    public PvList CanPvs = new PvList(), tCodes = new PvList();
}

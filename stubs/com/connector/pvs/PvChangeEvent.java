// Stand-in for the OBD protocol library's process-variable change event (com.connector.pvs).
package com.connector.pvs;

import java.util.EventObject;

public class PvChangeEvent extends EventObject {
    public static final int PV_ADDED = 1, PV_MODIFIED = 2, PV_CLEARED = 32;

    private final int type;
    private final boolean child;
    private final transient Object key, value;

    PvChangeEvent(Object source, int type, boolean child, Object key, Object value) {
        super(source);
        this.type = type;
        this.child = child;
        this.key = key;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public boolean isChildEvent() {
        return child;
    }

    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}

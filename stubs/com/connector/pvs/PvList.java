// Stand-in for the OBD protocol library's process-variable list (com.connector.pvs): a thread-safe
// insertion-ordered map that tells its listeners about additions, changes and clearing.
package com.connector.pvs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PvList {
    private final Map<Object, Object> entries = new LinkedHashMap<>();
    private final Map<PvChangeListener, Integer> listeners = new LinkedHashMap<>();

    public synchronized void addPvChangeListener(PvChangeListener l, int mask) {
        listeners.put(l, mask);
    }

    public synchronized void removePvChangeListener(PvChangeListener l) {
        listeners.remove(l);
    }

    public void put(Object key, Object value) {
        boolean existed;
        synchronized (this) {
            existed = entries.containsKey(key);
            entries.put(key, value);
        }
        fire(new PvChangeEvent(this, existed ? PvChangeEvent.PV_MODIFIED : PvChangeEvent.PV_ADDED, existed, key, value));
    }

    public void clear() {
        synchronized (this) {
            entries.clear();
        }
        fire(new PvChangeEvent(this, PvChangeEvent.PV_CLEARED, false, null, null));
    }

    public synchronized List<Object> values() {
        return new ArrayList<>(entries.values());
    }

    public synchronized int size() {
        return entries.size();
    }

    private void fire(PvChangeEvent evt) {
        Map<PvChangeListener, Integer> targets;
        synchronized (this) {
            targets = new LinkedHashMap<>(listeners);
        }
        for (Map.Entry<PvChangeListener, Integer> t : targets.entrySet()) {
            if ((evt.getType() & t.getValue()) != 0) {
                t.getKey().pvChanged(evt);
            }
        }
    }
}

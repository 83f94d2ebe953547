// Stand-in for the OBD protocol library's ECU data item (com.connector.ecu): the definition of one
// mode-01 PID, the decoding of its data bytes and the metric/imperial conversion of its values.
package com.connector.ecu;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public class EcuDataItem {
    public static int cnvSystem = 0;

    private static final String KMH = "km/h", DEG_C = "\u00B0C";
    private static final int HISTORY = 60;
    private static final Map<Integer, EcuDataItem> DEFS = new HashMap<>();

    static {
        define(0x04, "Calculated engine load", "%", 0, 100);
        define(0x05, "Engine coolant temperature", DEG_C, -40, 215);
        define(0x0B, "Intake manifold pressure", "kPa", 0, 255);
        define(0x0C, "Engine RPM", "rpm", 0, 8000);
        define(0x0D, "Vehicle speed", KMH, 0, 255);
        define(0x0F, "Intake air temperature", DEG_C, -40, 215);
        define(0x10, "Mass air flow rate", "g/s", 0, 655.35f);
        define(0x11, "Throttle position", "%", 0, 100);
        define(0x2F, "Fuel tank level", "%", 0, 100);
    }

    private final int pid;
    private final String name, units;
    private final float min, max;
    private final ArrayDeque<Float> history = new ArrayDeque<>();
    private float value;
    private int cnv;

    private EcuDataItem(int pid, String name, String units, float min, float max) {
        this.pid = pid;
        this.name = name;
        this.units = units;
        this.min = min;
        this.max = max;
    }

    private static void define(int pid, String name, String units, float min, float max) {
        DEFS.put(pid, new EcuDataItem(pid, name, units, min, max));
    }

    /** A new item for the PID, or null when the PID can't be decoded. */
    public static EcuDataItem forPid(int pid) {
        EcuDataItem d = DEFS.get(pid);
        return d == null ? null : new EcuDataItem(pid, d.name, d.units, d.min, d.max);
    }

    /** Decodes the data bytes that follow "41 PID" in the answer. */
    public synchronized void decode(int[] data) {
        int a = data.length > 0 ? data[0] : 0, b = data.length > 1 ? data[1] : 0;
        switch (pid) {
            case 0x04: case 0x11: case 0x2F: value = a * 100f / 255; break;
            case 0x05: case 0x0F: value = a - 40; break;
            case 0x0C: value = (a * 256 + b) / 4f; break;
            case 0x10: value = (a * 256 + b) / 100f; break;
            default: value = a;
        }
        cnv = cnvSystem;
        history.addLast(value);
        if (history.size() > HISTORY) {
            history.removeFirst();
        }
    }

    public String getName() {
        return name;
    }

    public synchronized String getUnits() {
        if (cnv != 1) {
            return units;
        }
        return KMH.equals(units) ? "mph" : DEG_C.equals(units) ? "\u00B0F" : units;
    }

    public synchronized float getMin() {
        return convert(min);
    }

    public synchronized float getMax() {
        return convert(max);
    }

    public synchronized float getValue() {
        return convert(value);
    }

    public synchronized float[] getHistory() {
        float[] h = new float[history.size()];
        int i = 0;
        for (float v : history) {
            h[i++] = convert(v);
        }
        return h;
    }

    private float convert(float metric) {
        if (cnv != 1) {
            return metric;
        }
        return KMH.equals(units) ? metric * 0.621371f : DEG_C.equals(units) ? metric * 9 / 5 + 32 : metric;
    }
}

/*
 * Maps measurement systems to integer codes and back, in the same way as ConnectionType.
 */
package com.auto.serviceman.data.model;

public enum UnitSystem {

    METRIC(0),
    IMPERIAL(1);

    private final int code;

    UnitSystem(int code) {
        this.code = code;
    }

    /**
     * Unknown codes fall back to METRIC, which also matches the default in Settings.
     */
    public static UnitSystem getByCode(int code) {
        for (UnitSystem value : UnitSystem.values())
            if (value.code == code)
                return value;

        return METRIC;
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns the code as text, so IMPERIAL gives "1".
     */
    @Override
    public String toString() {
        return code+"";
    }

}

/*
 * Supplies a fixed cycle of eighteen colors chosen by index, plus a darkened variant of any color.
 * Callers can index it with a running counter and it will repeat, and darken gives a matching
 * deeper shade.
 */
package com.auto.serviceman.util;

import android.graphics.Color;

public class ColorPalette {

    /**
     * Parsed once, when the class loads.
     */
    public static final int[] PALETTE = { Color.parseColor("#455a64"),
            Color.parseColor("#8d6e63"), Color.parseColor("#ff8a65"),
            Color.parseColor("#ffb74d"), Color.parseColor("#ffe082"),
            Color.parseColor("#aed581"), Color.parseColor("#a5d6a7"),
            Color.parseColor("#80cbc4"), Color.parseColor("#80deea"),
            Color.parseColor("#00b8d4"), Color.parseColor("#4fc3f7"),
            Color.parseColor("#01579b"), Color.parseColor("#64b5f6"),
            Color.parseColor("#5c6bc0"), Color.parseColor("#9575cd"),
            Color.parseColor("#ce93d8"), Color.parseColor("#b71c1c"),
            Color.parseColor("#e57373") };

    public ColorPalette() {
    }

    public static int getColor(int i) {
        // Wraps by modulo, so index 18 gives the first color and 19 the second. A negative index
        // yields a negative remainder and throws ArrayIndexOutOfBoundsException.
        return PALETTE[i % PALETTE.length];
    }

    /**
     * returns a darkened variant of the given color
     */
    public static int darken(int color) {
        int a = Color.alpha(color);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Each color channel is scaled to 70% and truncated while alpha is kept, so 200 becomes
        // 140 and 255 becomes 178 (from 178.5).
        float factor = 0.7f;
        return Color.argb(a, Math.max((int) (r * factor), 0),
                Math.max((int) (g * factor), 0),
                Math.max((int) (b * factor), 0));
    }
}

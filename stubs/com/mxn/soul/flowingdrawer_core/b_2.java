package com.mxn.soul.flowingdrawer_core;

/**
 * Stand-in for the flowing drawer library's drawer base type; only its state listener is used.
 */
public interface b_2 {

    interface a_2 {
        void a(int oldState, int newState);

        void a(float openRatio, int offsetPixels);
    }
}

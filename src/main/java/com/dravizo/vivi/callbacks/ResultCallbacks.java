/*
 * Declares a one-method callback interface that hands an integer result code back to whoever
 * registered it.
 */
package com.dravizo.vivi.callbacks;

/**
 * Holds the callback through which a screen tells another one that an operation ended.
 */
public class ResultCallbacks {

    public interface ResultCallback {
        void onResult(int code);
    }
}

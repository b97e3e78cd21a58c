package com.ralderel.sdk.core.ui;

import android.view.View;

import com.ralderel.sdk.core.internal.utils.Logger;

/**
 * Util class to provide to client call a set of utility methods to
 * work when requesting the RalderelNav interface of a view
 */
public class RalderelNavUtil {
    /**
     * Returns the view as {@link RalderelNav}, or null if it does not implement it.
     */
    public static RalderelNav getRalderelNav(View view) {
        // A null view casts without error and returns null. A failed cast is logged as a warning
        // and also yields null.
        try {
            return (RalderelNav) view;
        } catch (ClassCastException ex) {
            Logger.w("RalderelNav", ex.getMessage());
            return null;
        }
    }

}

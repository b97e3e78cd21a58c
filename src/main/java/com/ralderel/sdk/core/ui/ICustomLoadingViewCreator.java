package com.ralderel.sdk.core.ui;

import android.content.Context;
import android.view.View;

/**
 * Interface to create a custom view used when loading data for a screen.
 */
public interface ICustomLoadingViewCreator {

    /**
     * This method is called in order to create a custom view that will be shown as an overlay when the screen is loading data
     *
     * @param context the android context
     * @return an inflated view that will be shown as overlay
     */
    View createLoadingView(Context context);
}

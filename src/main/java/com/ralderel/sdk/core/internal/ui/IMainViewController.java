package com.ralderel.sdk.core.internal.ui;

import android.view.View;

import com.ralderel.sdk.core.callback.SuccessVoidCallback;

/**
 * Switches the main view between its loading UI and the Ralderel UI.
 */
public interface IMainViewController {

    void init();

    void showLoadingUi();

    void switchFromLoadingToNormalUi();

    void fadeOutView(View view, SuccessVoidCallback callback);

    void fadeInView(View view);

    void destroy();
}

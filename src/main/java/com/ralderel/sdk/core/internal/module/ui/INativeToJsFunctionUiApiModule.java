/*
 * Declares the UI calls: an asynchronous check of whether the call UI is open, and forwarding of a
 * hide-UI request.
 */
package com.ralderel.sdk.core.internal.module.ui;

import com.ralderel.sdk.core.callback.SuccessCallback;
import com.ralderel.sdk.core.ui.RalderelUiHideRequestReason;

interface INativeToJsFunctionUiApiModule {

    void isCallUiOpen(SuccessCallback<Boolean> success);

    void onRequestHideUi(RalderelUiHideRequestReason requestReason, String requestText);
}

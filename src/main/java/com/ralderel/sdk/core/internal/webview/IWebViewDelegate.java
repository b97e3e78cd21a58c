/*
 * Declares what an implementation supplies to the web view code: an SPA entry path, a back-press
 * decision for a URL, and a UI-shown flag that can be set and reset.
 */
package com.ralderel.sdk.core.internal.webview;

import android.net.Uri;

import androidx.core.util.Pair;

public interface IWebViewDelegate {
    String getSpaEntryPath();

    Pair<EBackButtonAction, Uri> onBackButtonPressed(Uri url);

    void resetUiWasShown();

    void setUiWasShown();

    boolean wasUiNeverShown();
}

/*
 * Implements IWebViewDelegate for the visitor web view: it returns the fixed entry path
 * "visitor-mobile", hands back-press decisions to VisitorBackButtonHelper, and keeps a flag that
 * records whether the UI has been shown. The flag starts false, setUiWasShown raises it, and
 * resetUiWasShown clears it again.
 */
package com.ralderel.sdk.core.internal.visitor.webview;

import android.net.Uri;

import androidx.core.util.Pair;

import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.webview.EBackButtonAction;
import com.ralderel.sdk.core.internal.webview.IWebViewDelegate;

public class WebViewVisitorDelegate implements IWebViewDelegate {
    private static final String SPA_ENTRY_PATH = "visitor-mobile";

    /**
     * Not synchronized or volatile, so every caller is expected to use it from the same thread.
     */
    private boolean uiWasShown;

    public WebViewVisitorDelegate() {
        uiWasShown = false;
    }

    @Override
    public Pair<EBackButtonAction, Uri> onBackButtonPressed(Uri url) {
        Logger.d("WebViewVisitorDelegate", "onBackButtonPressed triggered.", " Url: " + url);
        return VisitorBackButtonHelper.getBackAction(url);
    }

    @Override
    public String getSpaEntryPath() {
        return SPA_ENTRY_PATH;
    }

    @Override
    public void resetUiWasShown() {
        uiWasShown = false;
    }

    @Override
    public void setUiWasShown() {
        uiWasShown = true;
    }

    @Override
    public boolean wasUiNeverShown() {
        return !uiWasShown;
    }
}

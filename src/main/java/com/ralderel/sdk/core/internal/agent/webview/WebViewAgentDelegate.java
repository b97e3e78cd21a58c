/*
 * Agent web view settings: the single-page app entry path, back navigation handed to
 * AgentBackButtonHelper, and a flag that records whether the UI has been shown.
 */
package com.ralderel.sdk.core.internal.agent.webview;

import android.net.Uri;

import androidx.core.util.Pair;

import com.ralderel.sdk.core.internal.webview.EBackButtonAction;
import com.ralderel.sdk.core.internal.webview.IWebViewDelegate;

public class WebViewAgentDelegate implements IWebViewDelegate {

  private static final String SPA_ENTRY_PATH = "agent-mobile";
  /**
   * Starts false, so wasUiNeverShown is true until setUiWasShown runs; resetUiWasShown restores
   * that.
   */
  private boolean uiWasShown = false;

  @Override
  public String getSpaEntryPath() {
    return SPA_ENTRY_PATH;
  }

  @Override
  public Pair<EBackButtonAction, Uri> onBackButtonPressed(Uri originUri) {
    return AgentBackButtonHelper.getBackAction(originUri);
  }

  @Override
  public void resetUiWasShown() {
    this.uiWasShown = false;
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

package com.ralderel.sdk.core.internal.webview;

/**
 * What a back press does in the web view: go back, go to a given page, or nothing (stack empty).
 */
public enum EBackButtonAction {
    NAVIGATE_BACK,
    NAVIGATE_TO,
    NAVIGATE_STACK_EMPTY
}

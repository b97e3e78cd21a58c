/*
 * Declares the single visibility event sent from native toward JavaScript.
 */
package com.ralderel.sdk.core.internal.module.ui;

interface INativeToJsEventUiApiModule {
    void emitVisibilityChanged(boolean isVisible);
}

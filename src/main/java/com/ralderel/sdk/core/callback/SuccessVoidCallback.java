package com.ralderel.sdk.core.callback;

/**
 * A callback for actions that succeed without a result; it is called with null.
 */
public interface SuccessVoidCallback extends SuccessCallback<Void> {
}

package com.ralderel.sdk.module.call;

import com.ralderel.sdk.core.callback.NotInitializedExceptionCallback;
import com.ralderel.sdk.core.callback.SuccessCallback;
import com.ralderel.sdk.core.internal.call.RalderelCallModule;

import io.reactivex.rxjava3.core.Observable;

/**
 * The Observable form of isCallActive is raw, so subscribers must cast what it emits. The callback
 * form delivers a typed Boolean.
 */
public interface CallModule extends RalderelCallModule {

    /**
     * Adds an observable to determine if a call session has been initiated.
     */
    Observable isCallActive();

    /**
     * Calls the success callback with a boolean to determine if a call session has been initiated.
     */
    void isCallActive(SuccessCallback<Boolean> successCallback,
            NotInitializedExceptionCallback errorCallback);

}

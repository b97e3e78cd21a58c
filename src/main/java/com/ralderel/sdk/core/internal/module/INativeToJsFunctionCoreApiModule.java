/*
 * Native-to-JS function of the core module that sets a named area and reports success or a typed
 * client error through callbacks.
 */
package com.ralderel.sdk.core.internal.module;

import com.ralderel.sdk.core.callback.SuccessVoidCallback;
import com.ralderel.sdk.core.errortype.RalderelClientErrorType;
import com.ralderel.sdk.core.internal.IRalderelApiErrorCallback;

interface INativeToJsFunctionCoreApiModule {

    void setNamedArea(String namedArea, SuccessVoidCallback callback, IRalderelApiErrorCallback<RalderelClientErrorType> errorCallback);

}

/*
 * Native-to-JS calls of the core module: declining a call by the caller's person id, registering a
 * push notification token, and pushing orientation and application state changes.
 */
package com.ralderel.sdk.core.internal.module;

import com.ralderel.sdk.core.internal.model.EDeviceApplicationState;
import com.ralderel.sdk.core.internal.model.EDeviceOrientation;

interface INativeToJsEventCoreApiModule {

    void declineCall(String callerPersonId);

    void registerPushNotificationToken(String pushNotificationToken);

    void emitOrientationChanged(EDeviceOrientation newDeviceOrientation);

    void emitApplicationStateChanged(EDeviceApplicationState applicationState);

}

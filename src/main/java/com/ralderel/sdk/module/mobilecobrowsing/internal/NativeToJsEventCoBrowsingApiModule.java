/*
 * Declares a single operation that takes a DeviceTouchEventStub; the annotation only silences
 * unused-code warnings.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal;

import com.ralderel.sdk.core.internal.model.DeviceTouchEventStub;

@SuppressWarnings("unused")
interface NativeToJsEventCoBrowsingApiModule {

  void emitTouchEvent(DeviceTouchEventStub touchEvent);

}

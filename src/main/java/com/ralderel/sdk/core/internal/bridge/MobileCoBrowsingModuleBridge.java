/*
 * Exposes whether mobile co-browsing is active, as a current value and a stream.
 */
package com.ralderel.sdk.core.internal.bridge;

import io.reactivex.rxjava3.core.Observable;

public interface MobileCoBrowsingModuleBridge {

    boolean isMobileCoBrowsingActiveValue();

    Observable<Boolean> isMobileCoBrowsingActive();
}

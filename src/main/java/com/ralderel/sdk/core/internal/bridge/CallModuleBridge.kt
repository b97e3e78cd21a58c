/*
 * Declares call-state queries, each as a current value and as an Observable stream.
 */
package com.ralderel.sdk.core.internal.bridge

import io.reactivex.rxjava3.core.Observable

interface CallModuleBridge {

    fun isCallActiveValue(): Boolean

    fun isCallActive(): Observable<Boolean>

    fun isCallUiOpenValue(): Boolean

    fun isCallUiOpen(): Observable<Boolean>
}

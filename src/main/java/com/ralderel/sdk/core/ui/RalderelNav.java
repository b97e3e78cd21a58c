package com.ralderel.sdk.core.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Interface to navigate within the Ralderel views.
 */
public interface RalderelNav {
    /**
     * Function1 lets Kotlin lambdas be passed directly. A Java caller's lambda must return
     * Unit.INSTANCE.
     */
    void goBack(Function1<? super Boolean, Unit> onConsumed);
}

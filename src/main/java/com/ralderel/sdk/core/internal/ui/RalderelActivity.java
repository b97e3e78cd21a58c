package com.ralderel.sdk.core.internal.ui;

import com.ralderel.sdk.core.internal.ICoreProvider;

/**
 * An activity of the SDK that needs the running core; the core hands itself to each such activity
 * when it becomes active.
 */
public interface RalderelActivity {

    void provideRalderelInstance(ICoreProvider ralderelCore);
}

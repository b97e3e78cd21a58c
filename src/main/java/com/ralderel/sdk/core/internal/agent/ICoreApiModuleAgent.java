package com.ralderel.sdk.core.internal.agent;

import com.ralderel.sdk.core.internal.module.ICoreApiModule;

/**
 * Agent-side core module API; the agent needs nothing beyond the shared core module.
 */
public interface ICoreApiModuleAgent extends ICoreApiModule {
}

package com.ralderel.sdk.core.agent;

import com.ralderel.sdk.core.RalderelClient;

/**
 * Entry point to a client session for an agent.
 */
public interface RalderelAgentClient extends RalderelClient {
}

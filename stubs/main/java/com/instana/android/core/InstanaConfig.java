package com.instana.android.core;

/**
 * Stand-in for the Instana Android agent's configuration (the agent is not served by any registry here):
 * it keeps the key and the reporting URL that the monitoring plugin hands in.
 */
public class InstanaConfig {

    private final String key;
    private final String reportingURL;

    public InstanaConfig(String key, String reportingURL) {
        this.key = key;
        this.reportingURL = reportingURL;
    }

    public String getKey() {
        return key;
    }

    public String getReportingURL() {
        return reportingURL;
    }
}

package com.instana.android;

import android.app.Application;

import com.instana.android.core.InstanaConfig;

/**
 * Stand-in for the Instana Android agent (not served by any registry here): setup checks and keeps the
 * configuration and the application; it sends no monitoring data anywhere.
 */
public final class Instana {

    private static InstanaConfig config;
    private static Application app;

    private Instana() {
    }

    public static void setup(Application application, InstanaConfig configuration) {
        String key = configuration.getKey();
        String url = configuration.getReportingURL();
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("Instana key is missing");
        }
        if (url == null || !url.matches("(?i)https?://[^/\\s]+.*")) {
            throw new IllegalArgumentException("Instana reporting URL is not an http(s) URL: " + url);
        }
        app = application;
        config = configuration;
    }
}

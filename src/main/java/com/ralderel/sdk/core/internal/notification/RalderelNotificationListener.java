package com.ralderel.sdk.core.internal.notification;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.ralderel.sdk.core.internal.notification.call.activity.RalderelIncomingCallActivity;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.IActiveActivityListener;

/**
 * Handles currently active activities to check if there are any pending Ralderel notifications clicked
 */
public class RalderelNotificationListener implements IActiveActivityListener {
    private final String TAG = RalderelNotificationListener.class.getSimpleName();

    /**
     * The listener registers itself on construction. destroy() must be called to unregister it,
     * otherwise the provider keeps calling it.
     */
    public RalderelNotificationListener() {
        ApplicationProviderUtil.getApplicationStateProvider().registerActivityListener(this);
    }

    @Override
    public void onActiveActivityChanged(@Nullable final Activity activity) {
        // The incoming-call activity is skipped, so its own launch extras are never handled as a
        // notification click.
        if (activity != null && activity.getIntent() != null && activity.getIntent().getExtras() != null && !(activity instanceof RalderelIncomingCallActivity)) {
            final Bundle bundle = activity.getIntent().getExtras();
            if (bundle != null) {
                // Extras from every activity that becomes active are handed over here, not only
                // those carrying Ralderel data.
                NotificationClickedHandler.handleRalderelNotificationClicked(bundle);
            }
        }
    }

    public void destroy() {
        ApplicationProviderUtil.getApplicationStateProvider().unregisterActivityListener(this);
    }
}

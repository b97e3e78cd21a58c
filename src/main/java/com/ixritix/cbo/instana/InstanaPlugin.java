/*
 * Lets JavaScript start Instana monitoring through one Capacitor method, passing the caller's key
 * and reporting URL to the SDK and resolving or rejecting the call.
 */
package com.ixritix.cbo.instana;

import android.app.Application;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.instana.android.Instana;
import com.instana.android.core.InstanaConfig;

@CapacitorPlugin(name = "Instana")
public class InstanaPlugin extends Plugin {

    @PluginMethod
    public void initialize(PluginCall call) {
        String reportingUrl = call.getString("reportingUrl");
        String key = call.getString("key");

        try {
            // Any exception thrown here, including a failed cast of the application context, ends
            // in the rejection below.
            Instana.setup((Application) getActivity().getApplicationContext(), new InstanaConfig(key, reportingUrl));
            call.resolve();
        } catch (Exception e) {
            call.reject("Error: Instana can't initialize");
        }
    }
}

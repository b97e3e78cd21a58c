package com.ixritix.cbo.ad;

import android.os.Bundle;

import ad.ixritix.capacitor.ralderel.CapacitorRalderelPlugin;
import com.getcapacitor.BridgeActivity;
import com.ixritix.cbo.instana.InstanaPlugin;

/**
 * The app's start: Capacitor's bridge activity with the app's plugins.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // before super.onCreate: the bridge is built there
        registerPlugin(InstanaPlugin.class);
        registerPlugin(CapacitorRalderelPlugin.class);
        super.onCreate(savedInstanceState);
    }
}

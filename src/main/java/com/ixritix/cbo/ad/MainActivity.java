package com.ixritix.cbo.ad;

import android.os.Bundle;

import ad.ixritix.capacitor.ralderel.CapacitorRalderelPlugin;
import com.getcapacitor.BridgeActivity;
import com.ixritix.cbo.instana.InstanaPlugin;
import com.ixritix.cbo.softtoken.EntrustPlugin;
import com.ixritix.cbo.softtoken.services.IdentityService;

/**
 * The app's start: Capacitor's bridge activity with the app's plugins.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // before super.onCreate: the bridge is built there
        registerPlugin(InstanaPlugin.class);
        registerPlugin(CapacitorRalderelPlugin.class);
        registerPlugin(EntrustPlugin.class);
        // a tap on a transaction's push notification starts the app with its extras
        EntrustPlugin.appOpenedFromNotification = getIntent().hasExtra(IdentityService.EXTRA_TXN_ID)
                && IdentityService.identityExists(this, getIntent().getStringExtra(IdentityService.EXTRA_INSTANCE_ID));
        super.onCreate(savedInstanceState);
    }
}

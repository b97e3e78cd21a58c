/*
 * Checks EntrustPlugin.providerUrl against package names: the plain app package maps to the
 * production host, a development package to the dev host, and an integration package to the int
 * host.
 */
package com.ixritix.cbo.softtoken;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EntrustPluginProviderUrlTest {

    @Test
    public void theProviderUrlFollowsThePackageNameAndIntegrationWins() {
        assertEquals("https://softtoken.example/api/mobile", EntrustPlugin.providerUrl("com.ixritix.cbo.ad"));
        assertEquals("https://dev.softtoken.example/api/mobile", EntrustPlugin.providerUrl("com.ixritix.cbo.development"));
        assertEquals("https://int.softtoken.example/api/mobile", EntrustPlugin.providerUrl("com.ixritix.cbo.integration"));
        // When a name carries both suffixes, integration is chosen.
        assertEquals("https://int.softtoken.example/api/mobile", EntrustPlugin.providerUrl("com.ixritix.cbo.development.integration"));
    }
}

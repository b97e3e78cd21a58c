package com.ixritix.cbo.softtoken.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityServiceTest {

    @Test
    public void identitiesAndContractNumbersAreLookedUpInCapacitorStorage() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(IdentityService.identityExists(context, "id-1"));

        context.getSharedPreferences("CapacitorStorage", 0).edit()
                .putString("identities", "[{\"id\":\"id-1\",\"contractNumber\":\"C-1\"},{\"id\":\"id-2\"}]").commit();
        assertTrue(IdentityService.identityExists(context, "id-2"));
        assertFalse(IdentityService.identityExists(context, "id-3"));
        assertEquals("C-1", IdentityService.getContractNumberFromIdentityId(context, "id-1"));
        assertEquals("", IdentityService.getContractNumberFromIdentityId(context, "id-2"));
        assertEquals("", IdentityService.getContractNumberFromIdentityId(context, "id-3"));
    }
}

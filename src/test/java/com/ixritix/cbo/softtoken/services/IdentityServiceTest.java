/*
 * Exercises two storage paths of the soft-token code under Robolectric. The first covers identity
 * lookups that read a JSON array kept under the "identities" key of the CapacitorStorage
 * preferences. The second covers FileUtils encrypted files, which must leave no descriptor open
 * after a read and must be gone after deletion.
 */
package com.ixritix.cbo.softtoken.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixritix.cbo.ad.FakeAndroidKeyStore;
import com.solrator.identityGuard.mobile.crypto.android.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityServiceTest {

    @Test
    public void identitiesAndContractNumbersAreLookedUpInCapacitorStorage() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing has been written yet, so the lookup must report false rather than fail on a
        // missing key.
        assertFalse(IdentityService.identityExists(context, "id-1"));

        // commit() writes synchronously, so the lookups below see the array at once; id-2
        // deliberately has no contractNumber field.
        context.getSharedPreferences("CapacitorStorage", 0).edit()
                .putString("identities", "[{\"id\":\"id-1\",\"contractNumber\":\"C-1\"},{\"id\":\"id-2\"}]").commit();
        assertTrue(IdentityService.identityExists(context, "id-2"));
        assertFalse(IdentityService.identityExists(context, "id-3"));
        assertEquals("C-1", IdentityService.getContractNumberFromIdentityId(context, "id-1"));
        // An identity without contractNumber and an unknown identity both yield the empty string,
        // not null.
        assertEquals("", IdentityService.getContractNumberFromIdentityId(context, "id-2"));
        assertEquals("", IdentityService.getContractNumberFromIdentityId(context, "id-3"));
    }

    @Test
    public void anEncryptedFileIsClosedAfterReadingAndStaysGoneOnceDeleted() throws Exception {
        // Robolectric has no Android key store, so the fake must be installed before the first
        // encrypt call.
        FakeAndroidKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        FileUtils.encrypt(context, "first", "secret");
        // A second encrypt to the same file name replaces the content, which is why decrypt
        // returns "second".
        FileUtils.encrypt(context, "second", "secret");
        assertEquals("second", FileUtils.decrypt(context, "secret", null));
        String path = new File(context.getFilesDir(), "secret").getCanonicalPath();
        // /proc/self/fd lists the process's open descriptors as links, so a match would mean
        // decrypt left the file open; the check relies on a Linux procfs.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(path, fd.getCanonicalPath());
        }

        assertTrue(FileUtils.deleteFile(context, "secret"));
        // After deletion, the two-argument decrypt overload must raise FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> FileUtils.decrypt(context, "secret"));
    }
}

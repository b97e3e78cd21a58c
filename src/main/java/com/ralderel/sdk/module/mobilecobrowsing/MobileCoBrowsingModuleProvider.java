package com.ralderel.sdk.module.mobilecobrowsing;

import com.ralderel.sdk.module.mobilecobrowsing.internal.InternalMobileCoBrowsingModule;

/**
 * Provides instances of {@link MobileCoBrowsingModule}.
 */
public class MobileCoBrowsingModuleProvider {

    @SuppressWarnings("unused")
    private static final String TAG = "MobileCoBrowsingModuleProvider";

    /**
     * The private constructor means this class is used only through its static factory.
     */
    private MobileCoBrowsingModuleProvider() {
    }

    /**
     * Initialise the {@link MobileCoBrowsingModule}.
     *
     * @return the {@link MobileCoBrowsingModule} object to be used for any of the mobile co-browsing
     *         operations the SDK offers
     */
    public static MobileCoBrowsingModule create() {
        // Returns a new module on every call. Nothing is cached here, so a caller that needs one
        // shared module must keep its own reference.
        return new InternalMobileCoBrowsingModule();
    }
}

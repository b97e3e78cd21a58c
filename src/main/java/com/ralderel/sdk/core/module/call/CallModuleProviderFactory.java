package com.ralderel.sdk.core.module.call;

import com.ralderel.sdk.core.RalderelProvider;
import com.ralderel.sdk.core.internal.call.CallProvider;
import com.ralderel.sdk.core.internal.call.InternalCallModule;
import com.ralderel.sdk.core.internal.call.RalderelCallModuleRegister;
import com.ralderel.sdk.module.call.CallModule;

import java.util.List;

/**
 * This class provides functions to create a {@link CallModule}.
 */
public interface CallModuleProviderFactory {
    /**
     * Use dynamic {@link CallModule} creation depending on the provided client types.
     */
    static CallModule createDynamic(RalderelProvider... providers) {
        // The register is built from every given provider. Calling with no arguments passes an
        // empty array, not null.
        final List<CallProvider> register = RalderelCallModuleRegister.Companion.create(providers);
        return new InternalCallModule(register);
    }
}

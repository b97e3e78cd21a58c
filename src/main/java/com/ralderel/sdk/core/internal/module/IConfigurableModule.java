package com.ralderel.sdk.core.internal.module;

import com.ralderel.sdk.core.internal.model.DeviceConfigurationStub;

import org.json.JSONObject;

/**
 * Listener pattern for configuration updates.
 * <p>
 * Modules should implement this interface if they need to be updated whenever a new device configuration is created.
 */
public interface IConfigurableModule {
    /**
     * Module-specific part of the device configuration can be added via this builder.
     *
     * @param builder device configuration builder
     * @return device configuration builder with customizations
     */
    DeviceConfigurationStub.Builder buildConfiguration(DeviceConfigurationStub.Builder builder);

    /**
     * This is the text-property counterpart of onConfigurationChange. It receives raw JSON rather
     * than a parsed stub.
     */
    void onTextPropertyChange(JSONObject textProperties);

    /**
     * The device configuration {@link DeviceConfigurationStub} is updated upon each change of the underlying data.
     *
     * @param configuration the latest configuration
     */
    void onConfigurationChange(DeviceConfigurationStub configuration);
}

/*
 * Immutable description of the device, the host application and the SDK, serialized to a flat JSON
 * object. Instances are built only through the nested Builder, whose setters each store one field
 * and return the builder for chaining. `build` copies the current builder values into a new stub.
 * `toJson` writes every field under a fixed camel-case key, with the device category written as
 * its enum constant name.
 */
package com.ralderel.sdk.core.internal.model;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInformationStub {
    private static final String JSON_NAME = "name";
    private static final String JSON_MODEL = "model";
    private static final String JSON_SYSTEM_NAME = "systemName";
    private static final String JSON_SYSTEM_VERSION = "systemVersion";
    private static final String JSON_DEVICE_UUID = "deviceUuid";
    private static final String JSON_DEVICE_CATEGORY = "deviceCategory";
    private static final String JSON_APPLICATION_NAME = "applicationName";
    private static final String JSON_APPLICATION_DISPLAY_NAME = "applicationDisplayName";
    private static final String JSON_APPLICATION_VERSION = "applicationVersion";
    private static final String JSON_APPLICATION_VERSION_CODE = "applicationVersionCode";
    /**
     * These constants are the JSON keys; changing one changes the wire format that `toJson`
     * produces.
     */
    private static final String JSON_SDK_VERSION = "sdkVersion";

    public final String name;

    public final String model;

    public final String systemName;

    public final String systemVersion;

    public final String deviceUuid;

    /**
     * Must be non-null before `toJson` is called, because it is dereferenced there; `build` does
     * not check it.
     */
    public final EDeviceCategory deviceCategory;

    public final String applicationName;

    public final String applicationDisplayName;

    public final String applicationVersion;

    public final String applicationVersionCode;

    public final String sdkVersion;

    /**
     * Private so the Builder is the only way to create an instance.
     */
    private DeviceInformationStub(
        String name,
        String model,
        String systemName,
        String systemVersion,
        String deviceUuid,
        EDeviceCategory deviceCategory,
        String applicationName,
        String applicationDisplayName,
        String applicationVersion,
        String applicationVersionCode,
        String sdkVersion) {
        this.name = name;
        this.model = model;
        this.systemName = systemName;
        this.systemVersion = systemVersion;
        this.deviceUuid = deviceUuid;
        this.deviceCategory = deviceCategory;
        this.applicationName = applicationName;
        this.applicationDisplayName = applicationDisplayName;
        this.applicationVersion = applicationVersion;
        this.applicationVersionCode = applicationVersionCode;
        this.sdkVersion = sdkVersion;
    }

    @NonNull
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // With Android's org.json, putting a null value removes the key, so any field the
            // builder left unset is absent from the output rather than written as null.
            json.put(JSON_NAME, this.name);
            json.put(JSON_MODEL, this.model);
            json.put(JSON_SYSTEM_NAME, this.systemName);
            json.put(JSON_SYSTEM_VERSION, this.systemVersion);
            json.put(JSON_DEVICE_UUID, this.deviceUuid);
            // Written as the enum constant's name, so renaming a constant changes the JSON value.
            json.put(JSON_DEVICE_CATEGORY, this.deviceCategory.name());
            json.put(JSON_APPLICATION_NAME, this.applicationName);
            json.put(JSON_APPLICATION_DISPLAY_NAME, this.applicationDisplayName);
            json.put(JSON_APPLICATION_VERSION, this.applicationVersion);
            json.put(JSON_APPLICATION_VERSION_CODE, this.applicationVersionCode);
            json.put(JSON_SDK_VERSION, this.sdkVersion);
            return json;
        } catch (JSONException e) {
            // A JSON failure is rethrown unchecked, so callers do not have to handle a checked
            // exception.
            throw new IllegalArgumentException("Invalid device information!?!", e);
        }
    }

    /**
     * Every field starts as null, and nothing is required before `build`. The builder can be
     * reused: each `build` call makes a new stub from the current values, and later setter calls
     * do not affect stubs already built.
     */
    public static class Builder {
        private String name;
        private String model;
        private String systemName;
        private String systemVersion;
        private String deviceUuid;
        private EDeviceCategory deviceCategory;
        private String applicationName;
        private String applicationDisplayName;
        private String applicationVersion;
        private String applicationVersionCode;
        private String sdkVersion;

        public Builder() {
        }

        public DeviceInformationStub build(){
            return new DeviceInformationStub(
                name,
                model,
                systemName,
                systemVersion,
                deviceUuid,
                deviceCategory,
                applicationName,
                applicationDisplayName,
                applicationVersion,
                applicationVersionCode,
                sdkVersion
            );
        }

        public Builder setApplicationDisplayName(String applicationDisplayName) {
            this.applicationDisplayName = applicationDisplayName;
            return this;
        }

        public Builder setApplicationName(String applicationName) {
            this.applicationName = applicationName;
            return this;
        }

        public Builder setApplicationVersion(String applicationVersion) {
            this.applicationVersion = applicationVersion;
            return this;
        }

        public Builder setApplicationVersionCode(String applicationVersionCode) {
            this.applicationVersionCode = applicationVersionCode;
            return this;
        }

        public Builder setDeviceCategory(EDeviceCategory deviceCategory) {
            this.deviceCategory = deviceCategory;
            return this;
        }

        public Builder setDeviceUuid(String deviceUuid) {
            this.deviceUuid = deviceUuid;
            return this;
        }

        public Builder setModel(String model) {
            this.model = model;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setSdkVersion(String sdkVersion) {
            this.sdkVersion = sdkVersion;
            return this;
        }

        public Builder setSystemName(String systemName) {
            this.systemName = systemName;
            return this;
        }

        public Builder setSystemVersion(String systemVersion) {
            this.systemVersion = systemVersion;
            return this;
        }
    }
}

package com.solrator.identityGuard.mobile.sdk;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * What the SDK takes from the app and the device: the app's id, version and URL scheme, the context for network
 * requests, the random source and the root check.
 */
public class PlatformDelegate {

    private static final RandomSource randomSource = new SecureRandomSource();
    private static String applicationId;
    private static String applicationVersion;
    private static String applicationScheme;
    private static Context context;

    public static void setApplicationId(String applicationId) {
        PlatformDelegate.applicationId = applicationId;
    }

    public static void setApplicationVersion(String applicationVersion) {
        PlatformDelegate.applicationVersion = applicationVersion;
    }

    public static void setApplicationScheme(String applicationScheme) {
        PlatformDelegate.applicationScheme = applicationScheme;
    }

    public static String getApplicationScheme() {
        return applicationScheme;
    }

    /**
     * Called after the application id, version and scheme are set.
     */
    public static void initialize(Context context) {
        PlatformDelegate.context = context;
    }

    public static CommCallback getCommCallback() {
        return DefaultCommCallback.getInstance(context);
    }

    static RandomSource getRandomSource() {
        return randomSource;
    }

    /**
     * True on a build signed with test keys or with an su binary in a usual place.
     */
    public static boolean isDeviceRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String dir : new String[] {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Turns a file path into a content URI whose authority is the app's package name plus a fixed
 * suffix, and grants read and write access on such a URI to each package that has an activity able
 * to handle a given intent. The URI from the first step is what the second step expects.
 */
package com.ralderel.sdk.core.internal.utils;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class RalderelFileProvider extends androidx.core.content.FileProvider {

    public static Uri getURIfromFilePath(Application application, String filePath) {
        File file = new File(filePath);
        // FileProvider.getUriForFile throws IllegalArgumentException when the file is not under
        // one of the paths configured for the provider with this authority.
        return FileProvider.getUriForFile(application, application.getPackageName() + ".ralderel.fileprovider", file);
    }

    public static void grantUriPermissions(Application application, Intent intent, Uri uri) {
        // MATCH_ALL also returns activities not marked as default, so every possible handler gets
        // both flags; an empty list grants nothing.
        List<ResolveInfo> resInfoList = application.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_ALL);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            application.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}

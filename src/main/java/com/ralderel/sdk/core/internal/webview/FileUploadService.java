/*
 * An Android service that can only be started, not bound, and that collects the data URI of each
 * start intent into an in-memory list for the lifetime of the service instance.
 */
package com.ralderel.sdk.core.internal.webview;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.ralderel.sdk.core.internal.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FileUploadService extends Service {
    private static final String TAG = FileUploadService.class.getSimpleName();
    /**
     * Created in onCreate and set to null in onDestroy; onStartCommand runs between the two, so
     * add never sees null.
     */
    private List<Uri> fileUris;

    public FileUploadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses every bind request, so the service works only through start
        // requests.
        return null;
    }

    @Override
    public void onCreate() {
        fileUris = new ArrayList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service that the system recreates is started again with a null intent.
        if (intent == null) {
            return START_STICKY;
        }
        Logger.d(TAG, "adding uri.", " Uri: ", intent.getData());
        // A null getData() is added as it is; a recreated service begins with an empty list,
        // because START_STICKY does not redeliver earlier intents.
        fileUris.add(intent.getData());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        fileUris = null;
    }
}

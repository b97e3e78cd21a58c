/*
 * Logs the progress of DownloadManager downloads whose ids were handed to addDownloadId by
 * listening for the download-complete broadcast on whichever activity is currently active. start
 * registers as an active-activity listener and attaches the receiver to the current activity; each
 * activity change moves the receiver from the previous activity to the new one; stop detaches it
 * and forgets all ids. For a broadcast about a watched id, onReceive queries DownloadManager for
 * that download, logs its title and status, and drops the id once the download succeeded or
 * failed. The id set and the last activity are guarded by the object's own monitor.
 */
package com.ralderel.sdk.core.internal.webview;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.IActiveActivityListener;
import com.ralderel.sdk.core.internal.utils.Logger;

import java.util.HashSet;
import java.util.Set;

public class DownloadWatcher extends BroadcastReceiver implements IActiveActivityListener {
    private static final String TAG = DownloadWatcher.class.getSimpleName();
    /**
     * Ids still being watched; an id leaves the set when its status is SUCCESSFUL or FAILED, or
     * when stop clears everything.
     */
    private final Set<Long> downloadIds = new HashSet<>();
    /**
     * The activity the receiver is registered on, or null; kept so the next change can unregister
     * from it.
     */
    private Activity lastActiveActivity;

    public synchronized void start() {
        ApplicationProviderUtil.getApplicationStateProvider().registerActivityListener(this);
        // Call onActiveActivityChanged with active activity to simulate initial call.
        onActiveActivityChanged(ApplicationProviderUtil.getApplicationStateProvider().getActiveActivityValue());
    }

    public synchronized void stop() {
        ApplicationProviderUtil.getApplicationStateProvider().unregisterActivityListener(this);
        // Call onActiveActivityChanged with null to simulate deletion of activity.
        onActiveActivityChanged(null);
        // Cleared after detaching, so a later start begins empty and downloads still running at
        // stop are no longer logged.
        downloadIds.clear();
    }

    public synchronized void addDownloadId(long downloadId) {
        downloadIds.add(downloadId);
        Logger.d(TAG, "Starting to watch download.", " Id: ", downloadId);
    }

    @Override
    public synchronized void onActiveActivityChanged(Activity activity) {
        // Unregistering first keeps the receiver on at most one activity; passing the same
        // activity again simply unregisters and re-registers it.
        if (lastActiveActivity != null) {
            lastActiveActivity.unregisterReceiver(this);
        }
        if (activity != null) {
            // The filter admits only ACTION_DOWNLOAD_COMPLETE, so onReceive runs for that action
            // alone and the status query below tells success from failure.
            activity.registerReceiver(
                    this,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_NOT_EXPORTED
            );
        }
        // Stored even when null, so after stop no later change tries to unregister from the old
        // activity again.
        lastActiveActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean hasDownloadFinished = false;
        // An intent without the extra yields -1, which is ignored unless -1 was itself added as an
        // id.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Only the membership check holds the lock; the DownloadManager query runs outside it and
        // does not block start, stop or addDownloadId.
        synchronized (this) {
            if (!downloadIds.contains(downloadId)) {
                return;
            }
        }
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // setFilterById narrows the cursor to this single download id.
        Cursor cursor = manager.query(query.setFilterById(downloadId));

        // With no row the id is only logged and stays in the watched set.
        if (cursor.moveToFirst()) {
            String title = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_TITLE));
            int statusCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            int reasonCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
            String status;

            // Status and reason codes are turned into names only for the log line; only SUCCESSFUL
            // and FAILED set hasDownloadFinished.
            switch (statusCode) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    status = "SUCCESSFUL";
                    hasDownloadFinished = true;
                    break;
                case DownloadManager.STATUS_PAUSED:
                    String reason;
                    switch (reasonCode) {
                        case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                            reason = "PAUSED_QUEUED_FOR_WIFI";
                            break;
                        case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
                            reason = "PAUSED_WAITING_FOR_NETWORK";
                            break;
                        case DownloadManager.PAUSED_WAITING_TO_RETRY:
                            reason = "PAUSED_WAITING_TO_RETRY";
                            break;
                        case DownloadManager.PAUSED_UNKNOWN:
                        default:
                            reason = "PAUSED_UNKNOWN";
                    }
                    status = "PAUSED; Reason: " + reason;
                    break;
                case DownloadManager.STATUS_PENDING:
                    status = "PENDING";
                    break;
                case DownloadManager.STATUS_RUNNING:
                    status = "RUNNING";
                    break;
                case DownloadManager.STATUS_FAILED:
                    // reason is declared in the PAUSED case, but all cases share one switch block,
                    // so it is in scope here and is assigned before use.
                    hasDownloadFinished = true;
                    switch (reasonCode) {
                        case DownloadManager.ERROR_CANNOT_RESUME:
                            reason = "ERROR_CANNOT_RESUME";
                            break;
                        case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                            reason = "ERROR_DEVICE_NOT_FOUND";
                            break;
                        case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                            reason = "ERROR_FILE_ALREADY_EXISTS";
                            break;
                        case DownloadManager.ERROR_FILE_ERROR:
                            reason = "ERROR_FILE_ERROR";
                            break;
                        case DownloadManager.ERROR_HTTP_DATA_ERROR:
                            reason = "ERROR_HTTP_DATA_ERROR";
                            break;
                        case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                            reason = "ERROR_INSUFFICIENT_SPACE";
                            break;
                        case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                            reason = "ERROR_TOO_MANY_REDIRECTS";
                            break;
                        case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                            reason = "ERROR_UNHANDLED_HTTP_CODE";
                            break;
                        case DownloadManager.ERROR_UNKNOWN:
                        default:
                            reason = "ERROR_UNKNOWN";
                    }
                    status = "FAILED; Reason: " + reason;
                    break;
                default:
                    // Example: statusCode 42 logs "UNKNOWN; StatusCode: 42" and the id stays
                    // watched.
                    status = "UNKNOWN; StatusCode: " + statusCode;
            }

            // Once removed, a repeated broadcast for the same id stops at the membership check and
            // is ignored.
            if (hasDownloadFinished) {
                synchronized (this) {
                    downloadIds.remove(downloadId);
                }
            }
            Logger.d(TAG, "Download status changed.", " Title: ", title, "; Id: ", downloadId, "; Status: ", status);
        } else {
            Logger.d(TAG, "Could not query for download.", " Id: ", downloadId);
        }
        cursor.close();
    }
}

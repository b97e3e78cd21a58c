package com.ralderel.sdk.core.configuration;

import android.app.Application;

import com.ralderel.sdk.core.internal.utils.ExternalStorageDownloadHandler;
import com.ralderel.sdk.core.internal.utils.IApplicationStateProvider;

/**
 * Called when the user starts a file download from the web view.
 */
public interface RalderelDownloadHandler {
    /**
     * Builds the ExternalStorageDownloadHandler for the given application.
     */
    static RalderelDownloadHandler createExternalStorageDownloadHandler(Application app) {
        return new ExternalStorageDownloadHandler(app);
    }

    /**
     * Implement this method to handle webview download requests.
     *
     * @param iApplicationStateProvider {@link IApplicationStateProvider}
     * @param url The full URL to the content that should be downloaded
     * @param userAgent the user agent to be used for the download.
     * @param contentDisposition Content-disposition http header, if present.
     * @param mimeType The mimetype of the content reported by the server
     * @param contentLength The file size reported by the server
     * @param filename Filename which was provided by server
     */
    void onDownloadStart(IApplicationStateProvider iApplicationStateProvider, String url, String userAgent, String contentDisposition, String mimeType, long contentLength, String filename);

    /**
     * Delegates to {@link RalderelDownloadHandler#onDownloadStart(IApplicationStateProvider, String, String, String, String, long, String)}
     * and ignores the suggested file name.
     */
    default void onDownloadStart(
            IApplicationStateProvider iApplicationStateProvider,
            String url,
            String userAgent,
            String contentDisposition,
            String mimeType,
            long contentLength,
            String filename,
            String suggestedFileName
    ) {
        // Drops suggestedFileName and forwards the rest. Implementations that need the suggested
        // name must override this eight-argument overload.
        onDownloadStart(
                iApplicationStateProvider,
                url,
                userAgent,
                contentDisposition,
                mimeType,
                contentLength,
                filename
        );
    }

    /**
     * Used to perform actions that should be done when the Webview is finished initializing.
     */
    default void onWebViewInitialize() {
    }

    /**
     * Used to perform cleanup.
     */
    default void onWebViewDestroy() {
    }
}

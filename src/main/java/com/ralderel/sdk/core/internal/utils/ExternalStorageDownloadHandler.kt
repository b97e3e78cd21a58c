/*
 * Downloads files requested by a web view into the device's public Downloads folder through the
 * system DownloadManager. For each download, a request is built on an IO thread, with a HEAD
 * request first when no content disposition was given. Then, on the main thread, the write-storage
 * permission is checked (only on SDK 29 and lower) before the request is enqueued and its id is
 * handed to the DownloadWatcher. onWebViewInitialize must run before onWebViewDestroy and before
 * any granted download, since both use the watcher with !!; onWebViewDestroy disposes pending
 * download work.
 */
package com.ralderel.sdk.core.internal.utils

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.URLUtil
import com.ralderel.sdk.core.configuration.RalderelDownloadHandler
import com.ralderel.sdk.core.internal.ui.utils.PermissionRequestUtil
import com.ralderel.sdk.core.internal.webview.DownloadWatcher
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

const val AUTH_HEADER = "Authorization"

/**
 * Handler for downloads that utilizes the external device storage.
 */
internal class ExternalStorageDownloadHandler(private val application: Application) :
    RalderelDownloadHandler {
    /**
     * Holds the subscriptions of pending downloads so that onWebViewDestroy can dispose them
     * together.
     */
    private val compositeDisposable = CompositeDisposable()
    private var downloadWatcher: DownloadWatcher? = null

    override fun onWebViewInitialize() {
        downloadWatcher = DownloadWatcher()
        downloadWatcher!!.start()
    }

    override fun onWebViewDestroy() {
        downloadWatcher!!.stop()
        compositeDisposable.clear()
    }

    override fun onDownloadStart(
        applicationStateProvider: IApplicationStateProvider,
        requestedUrl: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long,
        cookies: String,
        oAuthToken: String?,
    ) {
        // Building the request can block on network I/O, so it runs on the IO scheduler, while the
        // permission prompt and the enqueue run on the main thread. Any error from createRequest
        // reaches the error handler and is only logged.
        compositeDisposable.add(

        Observable.fromCallable{
            createRequest(requestedUrl, contentDisposition, mimeType, cookies, oAuthToken)
        }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { request ->
                    val applicationStateProvider = ApplicationProviderUtil.getApplicationStateProvider()
                    // The activity for the permission prompt comes from the provider that
                    // ApplicationProviderUtil returns at this moment.
                    requestPermissionsIfNeeded(applicationStateProvider) { permissionGranted ->
                        when {
                            permissionGranted -> {
                                Logger.d(TAG, "Starting download.", " Url: ", requestedUrl, "; Cookies: ", cookies)
                                val downloadId = (application.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
                                // The id returned by enqueue is passed to the watcher; this throws
                                // if onWebViewInitialize has not created it.
                                downloadWatcher!!.addDownloadId(downloadId)
                            }
                            !permissionGranted -> {
                                Logger.d(TAG, "Could not start download because the permission was denied.", "URL: ", requestedUrl)
                            }
                        }
                    }
                },
                { throwable -> Logger.e(TAG, throwable.message.toString()) }
            )
        )
    }

    override fun onDownloadStart(
        applicationStateProvider: IApplicationStateProvider,
        requestedUrl: String,
        userAgent: String,
        contentDisposition: String,
        mimeType: String,
        contentLength: Long,
        cookies: String,
    ) {
        // Delegate to the overload with oAuthToken set to null
        onDownloadStart(applicationStateProvider, requestedUrl, userAgent, contentDisposition, mimeType, contentLength, cookies, null)
    }

    /**
     * Request [Manifest.permission.WRITE_EXTERNAL_STORAGE] permission if the SDK Level is below 30.
     *
     * @param applicationStateProvider : provides the current activity to request the permission on (if needed).
     * @param grantResult: holds the callback with the permission request result value.
     */
    private fun requestPermissionsIfNeeded(
        applicationStateProvider: IApplicationStateProvider,
        grantResult: (Boolean) -> Unit,
    ){
        // Above SDK level 29 the permission is not requested.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            grantResult(true)
        } else {
            // The result counts as granted only if the first returned permission is
            // WRITE_EXTERNAL_STORAGE and its result is PERMISSION_GRANTED; an empty result counts
            // as denied.
            PermissionRequestUtil.getInstance().requestPermissions(
                applicationStateProvider.activeActivityValue,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                EXTERNAL_STORAGE_PERMISSION
            ) { _, permissions, grantResults ->
                val permissionGranted =  (
                    permissions.isNotEmpty()
                        && permissions[0] == Manifest.permission.WRITE_EXTERNAL_STORAGE
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    )
                grantResult(permissionGranted)
            }
        }
    }

    private fun createRequest(
        requestedUrl: String,
        contentDisposition: String?,
        mimeType: String,
        cookies: String,
        oAuthToken: String?,
    ): DownloadManager.Request {
        // requestType feeds only the file name guess; setMimeType below still uses the caller's
        // mimeType.
        var requestType = mimeType
        val contentDisposition =
            if (contentDisposition == null || contentDisposition.isEmpty()) {
                // If the HEAD request fails, both the disposition and the type stay empty, so the
                // file name is guessed from the URL alone.
                var requestDisposition: String? = ""
                requestType = ""

                // This is a system property, so disabling keep-alive applies process-wide, not
                // just to this connection.
                System.setProperty("http.keepAlive", "false")
                var downloadConnection: HttpURLConnection? = null
                try {
                    downloadConnection =
                        URL(requestedUrl).openConnection() as HttpURLConnection

                    with(downloadConnection) {
                        // HEAD asks only for headers, so the file body is not transferred twice.
                        // The same cookies and token as the real download are sent so that the
                        // server answers as it would for the download.
                        requestMethod = "HEAD"
                        useCaches = true
                        setRequestProperty("Cookie", cookies)

                        if (oAuthToken != null) {
                            // Authenticate with the OAuth token if available.
                            setRequestProperty("Authorization", "Bearer $oAuthToken")
                        }

                        // HEAD request. Close response stream to free resources.
                        inputStream.close()
                        // Either header may be absent: the disposition is then null, the type empty.
                        requestDisposition = getHeaderField("Content-Disposition")
                        requestType = getHeaderField("Content-Type") ?: ""
                    }
                } catch (e: IOException) {
                    Logger.w(
                        TAG,
                        "Failed to request HEAD of file download! Trying to download file without content disposition and content type.",
                        " Url: ",
                        requestedUrl
                    )
                } finally {
                    // The connection is released on success and on failure alike.
                    downloadConnection?.disconnect()
                }

                requestDisposition
            } else {
                contentDisposition
            }

        val request = DownloadManager.Request(Uri.parse(requestedUrl))
        request.apply {
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

            // Example: with no usable disposition or type, a URL ending in "/files/report.pdf"
            // gives the file name "report.pdf".
            val downloadFileName = contentDisposition.let { contentDisposition ->
                URLUtil.guessFileName(requestedUrl, contentDisposition, requestType)
            }

            // The file goes to the public Downloads directory under the guessed name, which is
            // also the notification title.
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, downloadFileName)
            setTitle(downloadFileName)
            setMimeType(mimeType)
            addRequestHeader("Cookie", cookies)
            if (oAuthToken != null) {
                // Authenticate with the OAuth token if available.
                addRequestHeader("Authorization", "Bearer $oAuthToken")
            }

            // Returning from inside apply returns the configured request from createRequest
            // itself.
            return this
        }
    }

    companion object {
        /**
         * Request code passed with the storage permission request.
         */
        private const val EXTERNAL_STORAGE_PERMISSION = 1044
        internal const val TAG = "ExternalStorageDownloadHandler"
    }
}

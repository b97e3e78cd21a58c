/*
 * Drives the co-browsing SDK's page through file uploads under Robolectric. Setup initializes the
 * SDK through the bridge and picks out the SDK's WebView, and each upload test calls that
 * WebView's chrome client onShowFileChooser with delivered::add as the callback. The chooser
 * dialog, the launcher activity and the camera activity are then built by hand in the order
 * Android starts, pauses and resumes them, and the main looper is idled between steps so posted
 * work runs. Other tests cover the permission prompt, routing of activity results by request code,
 * the upload service's restart and a download without headers.
 */
package com.ixritix.cbo.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.FakeCamera;
import com.ralderel.sdk.core.R;
import com.ralderel.sdk.core.configuration.RalderelDownloadHandler;
import com.ralderel.sdk.core.internal.camera.CameraActivity;
import com.ralderel.sdk.core.internal.camera.FileUploadIntentChooserWidget;
import com.ralderel.sdk.core.internal.ui.utils.ActivityResultLauncherActivity;
import com.ralderel.sdk.core.internal.ui.utils.ActivityResultUtil;
import com.ralderel.sdk.core.internal.ui.utils.PermissionRequestActivity;
import com.ralderel.sdk.core.internal.ui.utils.PermissionRequestUtil;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.webview.FileUploadService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** J5: a file input in the SDK's page, the upload chooser, the camera screen and its preview, back to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileChooserParams.class)
public class FileUploadTest {

    private WebLayer web;
    /**
     * The SDK's WebView, found among the activity's views after initRalderel; its chrome client is
     * what the tests call.
     */
    private WebView sdkWebView;
    /** Each value the page's file callback receives. */
    private final List<Uri[]> delivered = new ArrayList<>();

    @Before
    public void openSdkPage() throws Exception {
        web = new WebLayer();
        JSONObject options = new JSONObject().put("ralderelBaseUrl", "https://cobrowse.example.com").put("apiKey", "key-1");
        // The plugin call is given as the whole bridge message: plugin id, method name and
        // options.
        web.call(new JSONObject().put("pluginId", "CapacitorRalderel").put("methodName", "initRalderel").put("options", options), 500);
        // Runs what the init posted to the main looper before the view tree is searched.
        idle();
        sdkWebView = WebLayer.findOtherWebView(web.activity.getWindow().getDecorView(), web.bridge.getWebView());
    }

    @Test
    public void aFileInputOpensTheChooserWithItsFourOptions() {
        grantCamera();
        // A resolver for the sound-recording action is registered so the audio option has an app
        // to open.
        ResolveInfo recorder = new ResolveInfo();
        recorder.activityInfo = new ActivityInfo();
        recorder.activityInfo.packageName = "com.example.recorder";
        recorder.activityInfo.name = "com.example.recorder.Record";
        shadowOf(web.activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), recorder);

        FileUploadIntentChooserWidget chooser = showFileChooser();
        assertTrue(chooser.isShowing());
        // With camera permission and a recorder present, all four options are visible.
        for (int option : new int[]{R.id.camera_option, R.id.video_option, R.id.doc_option, R.id.audio_option}) {
            assertEquals(View.VISIBLE, chooser.findViewById(option).getVisibility());
        }
    }

    @Test
    public void aPictureTakenPreviewedAndSentReachesThePageAsAFileUri() throws Exception {
        grantCamera();
        Camera camera = openCamera(showFileChooser());
        // An opaque ARGB color; the retry test uses another color so the two pictures' bytes
        // differ.
        byte[] jpeg = jpeg(0xff3366cc);
        // The 40 by 30 size matches the bitmap the JPEG was made from.
        FakeCamera.takePicture(camera.view(), jpeg, 40, 30);
        ImageView preview = camera.activity.findViewById(R.id.image);
        // The picture is decoded off the main thread, so this waits until the preview image is
        // set.
        await(() -> preview.getDrawable() != null);
        assertEquals(View.VISIBLE, camera.activity.findViewById(R.id.ralderel_content_frame).getVisibility());

        camera.activity.findViewById(R.id.send_background).performClick();
        // Saving happens off the main thread too, so this waits for the activity to finish after
        // Send.
        await(camera.activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(camera.activity).getResultCode());
        // The page's callback receives a value only after the result has gone back through the
        // launcher.
        camera.returnResult();

        assertEquals(1, delivered.size());
        Uri uri = delivered.get(0)[0];
        assertEquals("file", uri.getScheme());
        // The file holds exactly the captured JPEG bytes.
        assertArrayEquals(jpeg, Files.readAllBytes(new File(uri.getPath()).toPath()));
        // An upload service is started with the same URI as its data.
        Intent upload = shadowOf(web.activity.getApplication()).getNextStartedService();
        assertEquals(FileUploadService.class.getName(), upload.getComponent().getClassName());
        assertEquals(uri, upload.getData());
    }

    @Test
    public void retryGoesBackToTheCameraAndOnlyTheRetakeIsSent() throws Exception {
        grantCamera();
        Camera camera = openCamera(showFileChooser());
        FakeCamera.takePicture(camera.view(), jpeg(0xff3366cc), 40, 30);
        idle();
        View preview = camera.activity.findViewById(R.id.ralderel_content_frame);
        assertEquals(View.VISIBLE, preview.getVisibility());

        // Retry hides the preview and shows the live camera again.
        camera.activity.findViewById(R.id.retry_background).performClick();
        assertEquals(View.GONE, preview.getVisibility());
        Configuration landscape = new Configuration(camera.activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // A rotation must not bring back the discarded picture.
        camera.controller.configurationChange(landscape);
        assertEquals("a rotation keeps the live camera", View.GONE, preview.getVisibility());
        assertTrue(delivered.isEmpty());

        byte[] retake = jpeg(0xffcc6633);
        FakeCamera.takePicture(camera.view(), retake, 40, 30);
        idle();
        camera.activity.findViewById(R.id.send_background).performClick();
        await(camera.activity::isFinishing);
        camera.returnResult();
        assertEquals(1, delivered.size());
        // The single delivery holds the retake's bytes, not the first picture's.
        assertArrayEquals(retake, Files.readAllBytes(new File(delivered.get(0)[0].getPath()).toPath()));
    }

    @Test
    public void leavingTheCameraGivesThePageNull() {
        grantCamera();
        Camera camera = openCamera(showFileChooser());
        // Back leaves the camera without a picture.
        camera.activity.onBackPressed();
        assertTrue(camera.activity.isFinishing());
        camera.returnResult();

        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
        // There is nothing to upload, so no service is started.
        assertNull(shadowOf(web.activity.getApplication()).getNextStartedService());
    }

    @Test
    public void aChooserReplacedWhileTheCameraIsOpenGetsOnlyItsNull() {
        grantCamera();
        Camera camera = openCamera(showFileChooser());
        List<Uri[]> next = new ArrayList<>();
        // A second chooser opens while the camera is still up.
        shadowOf(sdkWebView).getWebChromeClient().onShowFileChooser(sdkWebView, next::add, null);   // the first gets null
        idle();
        camera.activity.onBackPressed();
        camera.returnResult();

        // Cancelling the camera afterwards adds nothing more to the first callback, so it holds
        // exactly one null.
        assertEquals(1, delivered.size());
        assertNull(delivered.get(0));
    }

    @Test
    public void theUploadServiceRecreatedByTheSystemTakesItsNullIntent() {
        FileUploadService service = Robolectric.buildService(FileUploadService.class).create().get();
        // The system restarts a sticky service with a null intent and START_FLAG_RETRY; the call
        // must return START_STICKY and not fail.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, Service.START_FLAG_RETRY, 1));
    }

    @Test
    public void aDeniedCameraPermissionLeavesTheChooserWithoutCameraAndVideo() {
        // Camera permission is not granted here, so no dialog shows until the prompt is answered.
        assertNull("the chooser waits for the answer", showFileChooser());
        Intent ask = shadowOf(web.activity).getNextStartedActivity();
        // The page pauses before the prompt starts, as when Android opens an activity over it.
        web.controller.pause();
        ActivityController<PermissionRequestActivity> prompt = Robolectric.buildActivity(PermissionRequestActivity.class, ask).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(prompt.get()).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // One denial for each requested permission, so both arrays have the same length.
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        prompt.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        // The prompt pauses, the page resumes, then the prompt stops and is destroyed, the order
        // Android uses when the prompt closes.
        prompt.pause();
        web.controller.resume();
        prompt.stop().destroy();
        idle();

        // The dialog shown after the answer is the chooser, now without the camera-dependent
        // options.
        FileUploadIntentChooserWidget chooser = (FileUploadIntentChooserWidget) ShadowDialog.getLatestDialog();
        assertTrue(chooser.isShowing());
        assertEquals(View.GONE, chooser.findViewById(R.id.camera_option).getVisibility());
        assertEquals(View.GONE, chooser.findViewById(R.id.video_option).getVisibility());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.doc_option).getVisibility());
    }

    @Test
    public void aPermissionPromptStoppedBeforeTheAnswerLeavesItsListenerWaitingForIt() {
        List<int[]> answers = new ArrayList<>();
        // Request code 0; the listener records each array of grant results it is given.
        PermissionRequestUtil.getInstance().requestPermissions(web.activity, new String[]{Manifest.permission.CAMERA}, 0,
            (requestCode, permissions, grantResults) -> answers.add(grantResults));
        Intent ask = shadowOf(web.activity).getNextStartedActivity();
        web.controller.pause();
        ActivityController<PermissionRequestActivity> prompt = Robolectric.buildActivity(PermissionRequestActivity.class, ask).setup();
        prompt.pause().stop();   // the user leaves the app during the prompt
        // Stopping the prompt before an answer must not call the listener.
        assertTrue(answers.isEmpty());

        prompt.restart().resume();
        prompt.get().onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        prompt.pause().stop();
        // The later answer reaches the listener exactly once.
        assertEquals(1, answers.size());
        assertArrayEquals(new int[]{PackageManager.PERMISSION_GRANTED}, answers.get(0));
    }

    @Test
    public void aResultReachesOnlyTheLaunchOfItsOwnRequestCode() {
        List<String> results = new ArrayList<>();
        ActivityResultUtil launches = ActivityResultUtil.getInstance();
        // Two launches, with request codes 1 and 2; only the first launch's activity is built, so
        // only its result comes back.
        launches.launchAndGetActivityResult(ApplicationProviderUtil.getApplicationStateProvider(), new Intent("first"), 1,
            (activity, requestCode, resultCode, data) -> results.add("first " + requestCode));
        Intent first = shadowOf(web.activity).getNextStartedActivity();
        launches.launchAndGetActivityResult(ApplicationProviderUtil.getApplicationStateProvider(), new Intent("second"), 2,
            (activity, requestCode, resultCode, data) -> results.add("second " + requestCode));
        web.controller.pause();
        ActivityController<ActivityResultLauncherActivity> launcher = Robolectric.buildActivity(ActivityResultLauncherActivity.class, first).setup();
        ShadowActivity.IntentForResult forResult = shadowOf(launcher.get()).getNextStartedActivityForResult();
        shadowOf(launcher.get()).receiveResult(forResult.intent, Activity.RESULT_OK, null);
        // The second listener is not called with the first launch's result.
        assertEquals(List.of("first 1"), results);
    }

    @Test
    public void aDownloadWithoutDispositionFromAServerThatSendsNoTypeIsEnqueued() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/report", exchange -> {
            // Length -1 sends no body, and no Content-Type header is set.
            exchange.sendResponseHeaders(200, -1);   // no Content-Type
            exchange.close();
        });
        server.start();
        try {
            RalderelDownloadHandler downloads = RalderelDownloadHandler.createExternalStorageDownloadHandler(web.activity.getApplication());
            downloads.onWebViewInitialize();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/report";
            // An empty content disposition and a content length of 0, with application/pdf as the
            // given type.
            downloads.onDownloadStart(ApplicationProviderUtil.getApplicationStateProvider(), url, "agent", "", "application/pdf", 0, "", null);
            DownloadManager manager = (DownloadManager) web.activity.getSystemService(Context.DOWNLOAD_SERVICE);
            // The request may be queued off the main thread; await gives up after about five
            // seconds without failing, so the next line asserts the count.
            await(() -> shadowOf(manager).getRequestCount() == 1);
            assertEquals(1, shadowOf(manager).getRequestCount());
        } finally {
            server.stop(0);
        }
    }

    private FileUploadIntentChooserWidget showFileChooser() {
        // The parameters are null; the callback collects every value the page would receive.
        shadowOf(sdkWebView).getWebChromeClient().onShowFileChooser(sdkWebView, delivered::add, null);
        idle();
        // The latest dialog, or null if none has been shown yet.
        return (FileUploadIntentChooserWidget) ShadowDialog.getLatestDialog();
    }

    /** Camera option, then the screens in the order Android shows them: the launcher over the page, the camera over both. */
    private Camera openCamera(FileUploadIntentChooserWidget chooser) {
        chooser.findViewById(R.id.camera_option).performClick();
        idle();
        // The launcher intent the chooser started from the page.
        Intent launch = shadowOf(web.activity).getNextStartedActivity();
        // The page pauses before the launcher is created, and the launcher pauses before the
        // camera, the order Android follows.
        web.controller.pause();
        ActivityController<ActivityResultLauncherActivity> launcher = Robolectric.buildActivity(ActivityResultLauncherActivity.class, launch).setup();
        // The launcher started the camera for a result; this intent starts the camera and later
        // identifies that result.
        ShadowActivity.IntentForResult forResult = shadowOf(launcher.get()).getNextStartedActivityForResult();
        launcher.pause();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, forResult.intent).setup();
        idle();
        return new Camera(launcher, forResult.intent, camera);
    }

    /**
     * Keeps the controllers and the request intent that a test needs later to hand the camera's
     * result back.
     */
    private class Camera {
        final ActivityController<ActivityResultLauncherActivity> launcher;
        /**
         * The intent the launcher used for its request, matched by receiveResult.
         */
        final Intent request;
        final ActivityController<CameraActivity> controller;
        final CameraActivity activity;

        Camera(ActivityController<ActivityResultLauncherActivity> launcher, Intent request, ActivityController<CameraActivity> controller) {
            this.launcher = launcher;
            this.request = request;
            this.controller = controller;
            this.activity = controller.get();
        }

        CameraView view() {
            return activity.findViewById(R.id.camera);
        }

        /** The finished camera's result goes back to the launcher, which finishes too; the page shows again. */
        void returnResult() {
            ShadowActivity shadow = shadowOf(activity);
            // The camera pauses before its result reaches the launcher.
            controller.pause();
            shadowOf(launcher.get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            // The launcher resumes briefly to take the result, then pauses as the page comes back.
            launcher.resume().pause();
            web.controller.resume();
            controller.stop().destroy();
            launcher.stop().destroy();
            // Runs the posted callbacks, so delivered holds its value when this returns.
            idle();
        }
    }

    private void grantCamera() {
        // Granted on the application, so every later permission check sees camera and media read
        // access.
        shadowOf(web.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    }

    private static byte[] jpeg(int color) {
        // 40 by 30, filled with one color and compressed at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** cameraview decodes and saves on its own threads and answers on the main one. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; each round idles the main looper so
        // results posted there run. It returns either way, and the caller's assertion decides.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    private static void idle() {
        // Runs every task queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

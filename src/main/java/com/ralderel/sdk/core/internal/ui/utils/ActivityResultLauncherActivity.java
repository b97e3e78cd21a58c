/*
 * Launches the Intent carried in its extras for a result, hands that result and the request code
 * from its extras to the ActivityResultUtil singleton, then finishes. onCreate sets the layout,
 * locks the screen to its current orientation, checks the extras, and registers and launches the
 * result contract in one chain. If the extras are missing, or the carried value is not an Intent,
 * the activity finishes with RESULT_CANCELED and nothing is forwarded, so the listener registered
 * for that request code gets no call. After a result is forwarded, this activity reports RESULT_OK
 * whatever result code the launched activity returned.
 */
package com.ralderel.sdk.core.internal.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Surface;
import android.view.WindowManager;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.ralderel.sdk.core.R;
import com.ralderel.sdk.core.internal.utils.Logger;

public class ActivityResultLauncherActivity extends AppCompatActivity {

  private static final String TAG = ActivityResultLauncherActivity.class.getSimpleName();

  /**
   * Extra keys are prefixed with the class name so they cannot collide with extras under the same
   * short name; ActivityResultUtil writes both keys.
   */
  public static final String EXTRA_INTENT_TO_LAUNCH_WITH_RESULT = ActivityResultLauncherActivity.class.getName() + "#EXTRA_INTENT_TO_LAUNCH_WITH_RESULT";
  public static final String EXTRA_REQUEST_CODE_TO_LAUNCH_WITH_RESULT = ActivityResultLauncherActivity.class.getName() + "#EXTRA_REQUEST_CODE_TO_LAUNCH_WITH_RESULT";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_launch_external_activity_for_result);
    setFinishOnTouchOutside(false);
    lockScreenOrientation(this);
    // Bailing out here skips ActivityResultUtil entirely, so a caller waiting on its request code
    // is never answered.
    if (getIntent() == null || getIntent().getExtras() == null) {
      Logger.w(TAG, String.format("Called %s with no extras?! Finishing it", ActivityResultLauncherActivity.class.getSimpleName()));
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    Parcelable intentToLaunch = getIntent().getParcelableExtra(EXTRA_INTENT_TO_LAUNCH_WITH_RESULT);
    // The instanceof test also rejects a missing extra, because getParcelableExtra then yields
    // null.
    if (!(intentToLaunch instanceof Intent)) {
      Logger.w(TAG, String.format("Called %s with no intent to launch?! Finishing it", ActivityResultLauncherActivity.class.getSimpleName()));
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    // With no code in the extras this is 0, so listeners waiting on code 0 would match.
    int requestCode = getIntent().getIntExtra(EXTRA_REQUEST_CODE_TO_LAUNCH_WITH_RESULT, 0);
    // The AndroidX result API requires registration before the activity reaches STARTED, which is
    // why it is done here in onCreate and launched right away.
    registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (activityResult) -> {
      ActivityResultUtil.getInstance().onActivityResult(
          ActivityResultLauncherActivity.this,
          requestCode,
          activityResult.getResultCode(),
          activityResult.getData()
      );
      // The launched activity's real result code reaches listeners only through the call above;
      // the result of this activity itself is always RESULT_OK.
      setResult(RESULT_OK);
      finish();
    }).launch((Intent) intentToLaunch);
  }

  /**
   * Locks the activity to the screen orientation it is currently displayed in.
   */
  private static void lockScreenOrientation(Activity activity) {
    // getRotation reports how far the display is turned from the device's natural orientation,
    // while config.orientation reports the current shape, and the two together give the natural
    // orientation.
    WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
    Configuration config = activity.getResources().getConfiguration();
    int rotation = windowManager.getDefaultDisplay().getRotation();

    // True when the natural orientation is landscape, for example rotation 0 while the
    // configuration says landscape, or rotation 90 while it says portrait.
    if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE)
        || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
      // Natural landscape: rotation 0 locks to LANDSCAPE, 90 to REVERSE_PORTRAIT, 180 to
      // REVERSE_LANDSCAPE, 270 to PORTRAIT.
      switch (rotation) {
        case Surface.ROTATION_0:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          break;
        case Surface.ROTATION_90:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          break;
        case Surface.ROTATION_180:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          break;
        case Surface.ROTATION_270:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          break;
      }
    } else {
      // Natural portrait: rotation 0 locks to PORTRAIT, 90 to LANDSCAPE, 180 to REVERSE_PORTRAIT,
      // 270 to REVERSE_LANDSCAPE.
      switch (rotation) {
        case Surface.ROTATION_0:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
          break;
        case Surface.ROTATION_90:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
          break;
        case Surface.ROTATION_180:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
          break;
        case Surface.ROTATION_270:
          activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
          break;
      }
    }
  }
}

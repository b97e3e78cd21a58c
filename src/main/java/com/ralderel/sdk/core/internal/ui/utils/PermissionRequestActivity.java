/*
 * Requests the permissions listed in its extras under the given request code, keeps the result in
 * fields and finishes, then passes it to the PermissionRequestUtil singleton from onStop. Missing
 * extras or an empty permission list make it finish with RESULT_CANCELED without calling the
 * singleton, so a listener waiting on that code is not answered.
 */
package com.ralderel.sdk.core.internal.ui.utils;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.ralderel.sdk.core.R;
import com.ralderel.sdk.core.internal.utils.Logger;

public class PermissionRequestActivity extends AppCompatActivity {

  private static final String TAG = PermissionRequestActivity.class.getSimpleName();

  public static final String EXTRA_PERMISSIONS_TO_REQUEST = PermissionRequestActivity.class.getName() + "#EXTRA_PERMISSIONS_TO_REQUEST";
  public static final String EXTRA_PERMISSIONS_REQUEST_CODE = PermissionRequestActivity.class.getName() + "#EXTRA_PERMISSIONS_REQUEST_CODE";

  /**
   * permissions stays null until the system returns a result, and onStop uses it as the marker
   * that one has arrived.
   */
  private String[] permissions;
  private int[] grantResults;
  private int requestCode;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_launch_external_activity_for_result);
    setFinishOnTouchOutside(false);
    if (getIntent() == null || getIntent().getExtras() == null) {
      Logger.w(TAG, String.format("Called %s with no extras?! Finishing it", PermissionRequestActivity.class.getSimpleName()));
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    // This local hides the field of the same name, so the field stays null until
    // onRequestPermissionsResult fills it.
    String[] permissions = getIntent().getStringArrayExtra(EXTRA_PERMISSIONS_TO_REQUEST);
    if (permissions == null || permissions.length == 0) {
      Logger.w(TAG, String.format("Called %s with no permessions to request to launch?! Finishing it", PermissionRequestActivity.class.getSimpleName()));
      setResult(RESULT_CANCELED);
      finish();
      return;
    }
    // Defaults to 0 when the extra is missing.
    int requestCode = getIntent().getIntExtra(EXTRA_PERMISSIONS_REQUEST_CODE, 0);
    ActivityCompat.requestPermissions(this, permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Only stored here; finish leads to onStop, which does the forwarding.
    this.requestCode = requestCode;
    this.permissions = permissions;
    this.grantResults = grantResults;

    finish();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Runs on every stop, but forwards only once a permission result has arrived; a stop before
    // it (leaving the app, a rotation) leaves the listeners waiting for the real result.
    if (this.permissions != null) {
      PermissionRequestUtil.getInstance().onRequestPermissionResult(this.requestCode, this.permissions, this.grantResults);
    }
  }
}

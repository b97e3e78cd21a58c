/*
 * Requests runtime permissions through one shared instance holding a set of listeners.
 * requestPermissions registers a wrapper that passes on only the result with its own request code
 * and removes itself, then starts PermissionRequestActivity with the permissions and code. That
 * activity calls onRequestPermissionResult once the result is in, and it goes to every registered
 * listener. With no active activity, the caller's listener is answered at once with every
 * permission denied.
 */
package com.ralderel.sdk.core.internal.ui.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ralderel.sdk.core.internal.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PermissionRequestUtil {

  private static PermissionRequestUtil instance;

  /**
   * Lazy creation under the class lock means every caller shares one listener set.
   */
  public synchronized static PermissionRequestUtil getInstance() {
    if (instance == null) {
      instance = new PermissionRequestUtil();
    }
    return instance;
  }

  private Set<IPermissionResultListener> permissionResultListeners = new HashSet<>();

  private PermissionRequestUtil() {}

  public void requestPermissions(
      Activity activeActivity,
      String[] permissionsToRequest,
      int requestCode,
      IPermissionResultListener permissionResultListener
  ) {
    // Answers synchronously and registers nothing; for two requested permissions the listener gets
    // [DENIED, DENIED]. permissionsToRequest must not be null, since its length is read.
    if (activeActivity == null) {
      Logger.w(getClass().getSimpleName(), "requestPermissions called without any active activity! Permission will not be requested and listeners will be called as if the request was denied.");
      int[] grantResults = new int[permissionsToRequest.length];
      Arrays.fill(grantResults, PackageManager.PERMISSION_DENIED);
      permissionResultListener.onRequestPermissionResult(requestCode, permissionsToRequest, grantResults);
      return;
    }

    // One-shot: removed on the first result with a matching code; results with other codes leave
    // it registered.
    registerPermissionRequestResultListener(new IPermissionResultListener() {
      @Override
      public void onRequestPermissionResult(int requestCodeFromResult, String[] permissions, int[] grantResults) {
        if (requestCodeFromResult != requestCode) return;
        unregisterPermissionRequestResultListener(this);
        permissionResultListener.onRequestPermissionResult(requestCodeFromResult, permissions, grantResults);
      }
    });

    Intent startActivityIntent = new Intent(activeActivity, PermissionRequestActivity.class);
    startActivityIntent.putExtra(PermissionRequestActivity.EXTRA_PERMISSIONS_TO_REQUEST, permissionsToRequest);
    startActivityIntent.putExtra(PermissionRequestActivity.EXTRA_PERMISSIONS_REQUEST_CODE, requestCode);
    activeActivity.startActivity(startActivityIntent);
  }

  private synchronized void registerPermissionRequestResultListener(IPermissionResultListener permissionResultListener) {
    permissionResultListeners.add(permissionResultListener);
  }

  private synchronized void unregisterPermissionRequestResultListener(IPermissionResultListener permissionResultListener) {
    permissionResultListeners.remove(permissionResultListener);
  }

  /**
   * Copying under the lock lets wrappers unregister themselves while the loop runs.
   */
  void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    List<IPermissionResultListener> listenersToBeCalled;
    synchronized (PermissionRequestUtil.this) {
      listenersToBeCalled = new ArrayList<>(permissionResultListeners);
    }
    for (IPermissionResultListener permissionResultListener : listenersToBeCalled) {
      permissionResultListener.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
  }
}

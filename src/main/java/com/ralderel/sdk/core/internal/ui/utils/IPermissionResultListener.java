/*
 * Callback that receives the request code, permissions and grant results of a permission request.
 */
package com.ralderel.sdk.core.internal.ui.utils;

public interface IPermissionResultListener {
  void onRequestPermissionResult (int requestCode, String[] permissions, int[] grantResults);
}

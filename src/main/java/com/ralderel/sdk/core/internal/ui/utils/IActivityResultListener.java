package com.ralderel.sdk.core.internal.ui.utils;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the result of an activity launched through ActivityResultUtil.
 */
public interface IActivityResultListener {

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}

/*
 * Sends the user's taps to the co-browsing module while a 1x1 panel window stays attached to the
 * active activity. Register and unregister toggle the subscription to activity changes. Attachment
 * is deferred through a 100 ms handler post and then the UI thread, and it re-checks state under
 * the instance lock because things may change meanwhile. Each touch outside private content is
 * sent as a TOUCH_START at once and a TOUCH_END 50 ms later, both at the same scaled point.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.ralderel.sdk.core.internal.model.DeviceTouchEventStub;
import com.ralderel.sdk.core.internal.model.EDeviceTouchType;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.IActiveActivityListener;
import com.ralderel.sdk.core.internal.utils.IApplicationStateProvider;
import com.ralderel.sdk.core.internal.utils.Logger;

public class TouchEventCapturer implements View.OnTouchListener, IActiveActivityListener {

  private static final String TAG = "TouchEventCapturer";

  private Activity activeActivity;
  private LinearLayout touchDummyView;
  private final CoBrowsingApiModule coBrowsingApiModule;
  private final OverlayContainer overlayContainer;

  TouchEventCapturer(CoBrowsingApiModule coBrowsingApiModule,
                     OverlayContainer overlayContainer) {
    this.coBrowsingApiModule = coBrowsingApiModule;
    this.overlayContainer = overlayContainer;
  }

  synchronized void registerTouchListener() {
    // Returns early only while the panel view exists.
    if (touchDummyView != null) {
      return;
    }
    IApplicationStateProvider applicationStateProvider = ApplicationProviderUtil.getApplicationStateProvider();
    // Unregistering first so that a repeated call does not subscribe this listener a second time.
    applicationStateProvider.unregisterActivityListener(this);
    applicationStateProvider.registerActivityListener(this);
    activeActivity = applicationStateProvider.getActiveActivityValue();
    attachToActivity();
  }

  synchronized void unregisterTouchListener() {
    ApplicationProviderUtil.getApplicationStateProvider().unregisterActivityListener(this);
    removeFromActivity();
    touchDummyView = null;
    // A pending attachment sees no activity and adds nothing.
    activeActivity = null;
  }

  private synchronized void attachToActivity() {
    if (activeActivity == null || touchDummyView != null) {
      // No active activity or already attached
      return;
    }

    final Activity activity = activeActivity;
    // new Handler() binds to the calling thread's Looper, so attachment must start on a thread
    // that has one, such as the main thread.
    new Handler().postDelayed(
        () -> activity.runOnUiThread(
            () -> {
              synchronized (TouchEventCapturer.this) {
                // Re-checked because unregister or an activity change may have run during the
                // delay; the view is built with the activity current at this point, not the one
                // captured above.
                if (activeActivity != null && touchDummyView == null) {
                  touchDummyView = new LinearLayout(activeActivity);
                  WindowManager.LayoutParams layoutParams =
                      new WindowManager.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT);
                  touchDummyView.setLayoutParams(layoutParams);
                  touchDummyView.setOnTouchListener(this);


                  // A 1x1 panel at the top-left that never takes focus, lets touches outside it
                  // pass to the windows behind, and asks for outside-touch notifications.
                  WindowManager.LayoutParams parameters =
                      new WindowManager.LayoutParams(
                          1,
                          1,
                          WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
                          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                              | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                              | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                          PixelFormat.TRANSPARENT
                      );
                  parameters.gravity = Gravity.TOP | Gravity.START;
                  try {
                    // The window manager comes from the provider's current active activity; a
                    // failure is logged and the view is reset to null so that a later attach can
                    // retry.
                    ApplicationProviderUtil.getApplicationStateProvider().getActiveActivityValue().getWindowManager().addView(touchDummyView, parameters);

                  } catch (WindowManager.BadTokenException | IllegalStateException | NullPointerException e) {
                    Logger.w(TAG, "Could not attach touchDummyView to activity.", e);
                    touchDummyView = null;
                  }
                }
              }
            }
        ), 100);

  }

  private synchronized void removeFromActivity() {
    if (touchDummyView == null) {
      return;
    }

    // Only an Activity context is used to find a window manager; for any other context the view is
    // just dropped.
    if (touchDummyView.getContext() instanceof Activity) {
      try {
        ((Activity) touchDummyView.getContext()).getWindowManager().removeView(touchDummyView);
      } catch (WindowManager.BadTokenException | IllegalStateException | IllegalArgumentException e) {
        Logger.w(TAG, "Could not detach touchDummyView from activity.", e);
      }
    }
    // Cleared even when removal threw, so a later attach creates a fresh view.
    touchDummyView = null;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    if (activeActivity != null) {
      // Emitted coordinates are scaled and then truncated by the int cast; for example, a raw x of
      // 100.7 with scale factor 2 is sent as 201.
      float scaleFactor = coBrowsingApiModule.getScaleFactor();
      int eventX = (int) (event.getX() * scaleFactor);
      int eventY = (int) (event.getY() * scaleFactor);
      // isPrivateTouch returns true for points on private content, so only touches outside it are
      // emitted.
      if (!isPrivateTouch((int) event.getX(), (int) event.getY())) {
        final DeviceTouchEventStub touchStart = new DeviceTouchEventStub(EDeviceTouchType.TOUCH_START, eventX, eventY);
        coBrowsingApiModule.emitTouchEvent(touchStart);

        // The end event reuses the same point and runs on the calling thread's Looper 50 ms later,
        // even if the capturer was unregistered meanwhile.
        new Handler().postDelayed(() -> {
          final DeviceTouchEventStub touchEnd = new DeviceTouchEventStub(EDeviceTouchType.TOUCH_END, eventX, eventY);
          coBrowsingApiModule.emitTouchEvent(touchEnd);
        }, 50);
      }
    }
    // Returning false leaves the event unconsumed.
    return false;
  }

  /**
   * Tests the raw, unscaled event coordinates against the overlay registries, using the active
   * activity's decor root.
   */
  private boolean isPrivateTouch(int x, int y) {
    View rootView = activeActivity.getWindow().getDecorView().getRootView();
    return overlayContainer.isPrivateTouch(rootView, x, y);
  }

  @Override
  public synchronized void onActiveActivityChanged(Activity newActivity) {
    // A null activity only detaches; no new attachment is attempted.
    if (newActivity != activeActivity) {
      removeFromActivity();
    }
    if (newActivity != null) {
      activeActivity = newActivity;
      attachToActivity();
    }
  }
}

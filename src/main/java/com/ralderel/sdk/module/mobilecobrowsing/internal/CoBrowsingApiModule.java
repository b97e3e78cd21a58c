/*
 * Declares what the co-browsing module offers: the scale factor and the private-view, private-area
 * and hidden-UI operations. It also holds the event and function names shared with JavaScript and
 * the interfaces through which JavaScript reaches native code.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal;

import android.view.View;

import com.ralderel.sdk.module.mobilecobrowsing.PrivateArea;

import org.json.JSONObject;

public interface CoBrowsingApiModule extends NativeToJsEventCoBrowsingApiModule, NativeToJsFunctionCoBrowsingApiModule {

  /**
   * Factor used when converting marker positions received from JavaScript.
   */
  float getScaleFactor();

  void addRalderelUiToHide(View view);

  void addPrivateViewId(int viewId);

  void removePrivateViewId(int viewId);

  void addPrivateArea(PrivateArea privateArea);

  void removePrivateArea(PrivateArea area);

  class NativeToJsEventCoBrowsingApiConstants {
    private NativeToJsEventCoBrowsingApiConstants() {
    }

    /**
     * Event name under which touch events are sent to JavaScript.
     */
    static final String TOUCH_EVENT = "touchEvent";
  }

  class JsToNativeEventCoBrowsingApiConstants {
    private JsToNativeEventCoBrowsingApiConstants() {
    }

    public static class MarkerEvent {
      private MarkerEvent() {
      }

      /**
       * Event name matched in handleEvent; the keys below name fields of the marker payload.
       */
      static final String NAME = "MarkerEvent";
      public static final String VALUE_WIDTH = "width";
      public static final String VALUE_HEIGHT = "height";
      public static final String VALUE_POS_X = "posX";
      public static final String VALUE_POS_Y = "posY";
      public static final String VALUE_COLOR = "color";
      public static final String VALUE_MARKER_ID = "markerId";
      public static final String VALUE_IS_POINT = "isPoint";
    }
  }

  class JsToNativeFunctionCoBrowsingApiConstants {
    private JsToNativeFunctionCoBrowsingApiConstants() {
    }

    /**
     * These names match the methods of IJsToNativeFunctionCoBrowsingApiModule that JavaScript
     * calls.
     */
    static final String CAPTURE_SCREEN = "captureScreen";
    static final String PAUSE_CAPTURING = "pauseCapturing";
    static final String CONTINUE_CAPTURING = "continueCapturing";
    static final String STOP_CAPTURING = "stopCapturing";
  }

  interface JsToNativeEventCoBrowsingApiModule {
    void onMarkerEvent(JSONObject markerJson);
  }

  /**
   * Each method takes the JavaScript call id that its response is sent back to.
   */
  interface IJsToNativeFunctionCoBrowsingApiModule {
    void captureScreen(String callId);

    void pauseCapturing(String callId);

    void continueCapturing(String callId);

    void stopCapturing(String callId);
  }
}

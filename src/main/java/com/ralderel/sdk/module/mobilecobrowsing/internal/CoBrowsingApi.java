/*
 * Connects a WebView's JavaScript side to a native screen capturer for mobile co-browsing.
 * JavaScript calls the interface object registered in doRegisterFunctionHandlers to start, pause,
 * continue or stop capture. Each captureScreen call id goes onto a subject, and its IO-thread
 * subscriber grabs tiles, serializes them and answers that id. The first capture request of a
 * session shows a frame and indicator over the active activity and adds a wake lock; stopCapturing
 * or onDestroy undoes both, using the shared capturingStarted flag. Configuration from the core
 * tunes the capturer and indicator, and layer updates feed a subject telling whether this device's
 * co-browsing layer is active.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ralderel.sdk.core.Ralderel;
import com.ralderel.sdk.core.internal.ICoreProvider;
import com.ralderel.sdk.core.internal.model.DeviceColorStub;
import com.ralderel.sdk.core.internal.model.DeviceConfigurationStub;
import com.ralderel.sdk.core.internal.model.DeviceTileStub;
import com.ralderel.sdk.core.internal.model.DeviceTouchEventStub;
import com.ralderel.sdk.core.internal.model.ERalderelClientState;
import com.ralderel.sdk.core.internal.model.MobileCoBrowsingIndicatorConfiguration;
import com.ralderel.sdk.core.internal.model.MobileCoBrowsingPermissions;
import com.ralderel.sdk.core.internal.module.AbstractBaseModule;
import com.ralderel.sdk.core.internal.module.IConfigurableModule;
import com.ralderel.sdk.core.internal.module.conversation.model.ELayerState;
import com.ralderel.sdk.core.internal.module.conversation.model.ELayerType;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.JsonUtils;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.utils.ScreenUtils;
import com.ralderel.sdk.core.internal.utils.Size;
import com.ralderel.sdk.core.internal.utils.RalderelWakeLockHelper;
import com.ralderel.sdk.core.internal.webview.WebViewController;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiInvalidArgumentsException;
import com.ralderel.sdk.core.internal.webview.exception.WebViewApiUnknownEventException;
import com.ralderel.sdk.module.mobilecobrowsing.PrivateArea;
import com.ralderel.sdk.module.mobilecobrowsing.internal.cbindicator.dragabble.DraggableListener;
import com.ralderel.sdk.module.mobilecobrowsing.internal.cbindicator.dragabble.DraggableView;
import com.ralderel.sdk.module.mobilecobrowsing.internal.cbindicator.ui.CoBrowsingIndicator;
import com.ralderel.sdk.module.mobilecobrowsing.internal.cbindicator.ui.CobrowsingFrameLayout;
import com.ralderel.sdk.module.mobilecobrowsing.internal.model.MarkerEventStub;
import com.ralderel.sdk.module.mobilecobrowsing.internal.screencapturer.Capturer;
import com.ralderel.sdk.module.mobilecobrowsing.internal.screencapturer.ERunState;
import com.ralderel.sdk.module.mobilecobrowsing.internal.screencapturer.ScreenCapturer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.Date;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoBrowsingApi extends AbstractBaseModule implements CoBrowsingApiModule, CoBrowsingApiModule.JsToNativeEventCoBrowsingApiModule, IConfigurableModule {

  /**
   * Name under which the function interface is exposed to JavaScript and which appears in the API
   * exceptions thrown by handleEvent.
   */
  private static final String MODULE_NAME = "RalderelCapturingModule";
  private static final String TAG = CoBrowsingApi.class.getSimpleName();
  /**
   * Tag for timing and size logs, which are written only when
   * Ralderel.enableCapturingPerformanceLogging is set.
   */
  private static final String TAG_PERFORMANCE = TAG + "#Performance";

  //Constants
  private static class JsonConstants {
    /**
     * Keys read in onTextPropertyChange: the overlay text for the capturer and the stop label for
     * the indicator dialog.
     */
    private static final String TEXT_DEVICE_COBROWSING_OVERLAY = "deviceCobrowsingOverlayText";
    private static final String MOBILE_CO_BROWSING_BUTTON_DIALOG_ACTION_STOP = "mobileCoBrowsingButtonDialogActionStop";
  }

  private static class CapabilityConstants {
    /**
     * The only capability string returned by getCapabilities.
     */
    private static final String CAPTURING = "Capturing";
  }

  /**
   * Holds the three constructor subscriptions so onDestroy can dispose them together.
   */
  private final CompositeDisposable cobrowsingCompositeDisposable = new CompositeDisposable();
  private final Capturer screenCapturer;
  private final MarkerEventViewGenerator markerEventViewGenerator;
  private final TouchEventCapturer touchEventCapturer;
  /**
   * Created in doRegisterFunctionHandlers, so it is null until a WebView registers handlers;
   * provideTiles reads its last call id.
   */
  private JsToNativeFunctionCoBrowsingApiModule jsToNativeFunctionCoBrowsingApiModule;
  /**
   * Time of the last capture request in milliseconds, updated only when performance logging is on;
   * createAndSendTiles and logNextCapturingRequest subtract it from the current time.
   */
  private long lastRequestTime;
  /**
   * True from the first captureScreen of a session until stopCapturing or onDestroy; keeps
   * indicator display and wake lock paired.
   */
  private boolean capturingStarted = false;
  /**
   * Starts false and receives a value only when the computed layer state differs from the current
   * one, so subscribers see changes only.
   */
  private final BehaviorSubject<Boolean> coBrowsingActive$ = BehaviorSubject.createDefault(false);
  /**
   * Taken from the first configuration that carries one; later configurations do not replace it.
   */
  private MobileCoBrowsingIndicatorConfiguration coBrowsingIndicatorConfig;
  /**
   * Call ids pushed from the JavaScript bridge thread in captureScreen and consumed on an IO
   * thread by createAndSendTiles.
   */
  private final PublishSubject<String> onTilesRequests$ = PublishSubject.create();

  /**
   * Full-window layer attached in configureIndicator and detached in doRemoveIndicator.
   */
  private RelativeLayout coBrowsingLayer;
  /**
   * Subscription to active-activity changes made in showIndicator; disposing it runs
   * doRemoveIndicator through doOnDispose.
   */
  private Disposable indicatorDisposable;
  /**
   * Rebuilt on every configuration change; both flags are false when the configuration has no
   * permissions.
   */
  private MobileCoBrowsingPermissions mobileCoBrowsingConfig;

  /**
   * Seeds the capturer with the initial private view ids and areas, attaches touch capture to the
   * capturer's overlay container, then subscribes to client state, layer changes and tile
   * requests.
   */
  public CoBrowsingApi(ICoreProvider coreProvider,
                       WebViewController webViewController,
                       Context context,
                       Set<Integer> privateViewIds,
                       Set<PrivateArea> privateAreas) {
    super(webViewController);
    this.coreProvider = coreProvider;

    screenCapturer = new ScreenCapturer(context);
    for (Integer privateViewId : privateViewIds) {
      screenCapturer.addPrivateViewId(privateViewId);
    }
    for (PrivateArea privateArea : privateAreas) {
      screenCapturer.addPrivateArea(privateArea);
    }

    markerEventViewGenerator = new MarkerEventViewGenerator();
    touchEventCapturer = new TouchEventCapturer(this, screenCapturer.getOverlayContainer());
    touchEventCapturer.registerTouchListener();

    // Sets the baseline time that the first capture timing log is measured from.
    resetNextCapturingRequest();

    cobrowsingCompositeDisposable.add(this.coreProvider.onApiStateChanged()
        .doOnError(throwable -> Logger.e(TAG, "error apiState$ : " + throwable.getMessage()))
        .subscribe(apiState -> {
          // Only the ERROR client state stops capture here; other states are ignored.
          if (apiState.getNewState() == ERalderelClientState.ERROR) {
            screenCapturer.stopCapturing();
          }
        }));

    cobrowsingCompositeDisposable.add(coreProvider.onLayersChanged()
        .doOnError(throwable -> Logger.e(TAG, "error onLayersChanged : " + throwable.getMessage()))
        .map(layerInfos -> layerInfos.stream().anyMatch(layerInfo -> layerInfo.type == ELayerType.MOBILE_COBROWSING && layerInfo.myLayer && layerInfo.state == ELayerState.ACTIVE))
        .filter(isCoBrowsingActive -> !Objects.equals(coBrowsingActive$.getValue(), isCoBrowsingActive))
        .subscribe(coBrowsingActive$::onNext));

    // Tile capture and JSON work run on IO threads, off the JavaScript bridge thread; the
    // subscriber handles requests one at a time in arrival order.
    cobrowsingCompositeDisposable.add(onTilesRequests$
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .subscribe(this::createAndSendTiles));
  }

  /**
   * Serializes externally supplied tiles in array order and answers the most recent captureScreen
   * call id held by the function interface.
   */
  public void provideTiles(DeviceTileStub[] deviceTilesPayload) {
    JSONArray jsonResponse = new JSONArray();
    for (DeviceTileStub deviceTilesPayloadPart : deviceTilesPayload) {
      jsonResponse.put(deviceTilesPayloadPart.toJson());
    }
    sendResponseToJavascript(jsToNativeFunctionCoBrowsingApiModule.getCallId(), jsonResponse);
  }

  @Override
  public String[] getCapabilities() {
    return new String[]{
        CapabilityConstants.CAPTURING
    };
  }

  @Override
  public void onWebViewCreated(WebView wv) {
    // Keeps the SDK's own WebView out of captured frames.
    screenCapturer.addRalderelUiToHide(wv);
  }

  @Override
  public float getScaleFactor() {
    return screenCapturer.getScaleFactor();
  }

  /**
   * Records the time only when performance logging is on; otherwise lastRequestTime keeps its
   * previous value.
   */
  private void resetNextCapturingRequest() {
    if (Ralderel.enableCapturingPerformanceLogging) {
      lastRequestTime = new Date().getTime();
    }
  }

  /**
   * Runs on an IO thread for each call id from onTilesRequests$: takes tiles, converts each to
   * JSON in order, logs timing and size, resets the timer and answers that call id.
   */
  private void createAndSendTiles(String callId) {
    DeviceTileStub[] deviceTilesPayload = screenCapturer.getTiles();

    JSONArray jsonResponse = new JSONArray();

    for (DeviceTileStub deviceTilesPayloadPart : deviceTilesPayload) {
      jsonResponse.put(deviceTilesPayloadPart.toJson());
    }
    // Milliseconds since lastRequestTime; for example, a request stamped at 1000 and finished at
    // 1040 gives 40.
    final long captureTime = (System.currentTimeMillis() - lastRequestTime);

    Logger.d(TAG, " CAPTURING SCREEN AFTER " + captureTime);
    logTilesSize(jsonResponse);
    resetNextCapturingRequest();

    // Send data to callbackChannel
    sendResponseToJavascript(callId, jsonResponse);
  }

  @Override
  protected void doRegisterFunctionHandlers(WebView webView) {
    // A fresh interface object for each registration; JavaScript reaches its @JavascriptInterface
    // methods under MODULE_NAME.
    jsToNativeFunctionCoBrowsingApiModule = new JsToNativeFunctionCoBrowsingApiModule();
    webView.addJavascriptInterface(jsToNativeFunctionCoBrowsingApiModule, getModuleName());
  }

  @Override
  public <T> void handleEvent(String eventName, T payload) throws WebViewApiException {
    switch (eventName) {
      case JsToNativeEventCoBrowsingApiConstants.MarkerEvent.NAME:
        if (payload instanceof JSONObject) {
          onMarkerEvent((JSONObject) payload);
        } else {
          throw new WebViewApiInvalidArgumentsException(getModuleName(), eventName, payload);
        }
        break;
      default:
        throw new WebViewApiUnknownEventException(getModuleName(), eventName);
    }
  }

  // JsToNativeEventCoBrowsingApiModule Interface
  @Override
  public void onMarkerEvent(JSONObject markerJson) {
    try {
      // Positions are converted with the capturer's current scale factor; a parse failure is
      // logged and the event dropped.
      final MarkerEventStub markerEvent = MarkerEventStub.parseJson(markerJson, screenCapturer.getScaleFactor());
      markerEventViewGenerator.onMarkerEvent(markerEvent);
    } catch (JSONException e) {
      Logger.e(TAG, "Failed to parse marker event! Ignoring it", e);
    }
  }

  @Override
  public void emitTouchEvent(DeviceTouchEventStub touchEvent) {
    // Touches go to JavaScript only while capture is RUNNING, so a paused or stopped capturer
    // sends nothing.
    if (screenCapturer.getRunState() == ERunState.RUNNING) {
      emitApiEvent(NativeToJsEventCoBrowsingApiConstants.TOUCH_EVENT, touchEvent.toJson());
    }
  }

  @Override
  public boolean isMobileCoBrowsingActiveValue() {
    // The subject's current value, false until an active own co-browsing layer is seen.
    return coBrowsingActive$.getValue();
  }

  /**
   * Bound to the WebView; its annotated methods are called on the JavaScript bridge thread, not
   * the main thread.
   */
  private class JsToNativeFunctionCoBrowsingApiModule implements IJsToNativeFunctionCoBrowsingApiModule {

    /**
     * Last call id received by captureScreen, read by provideTiles.
     */
    private String callId;

    /**
     * Logs the time passed since the last capturing request.
     */
    private void logNextCapturingRequest() {
      if (Ralderel.enableCapturingPerformanceLogging) {
        Logger.d(TAG_PERFORMANCE, String.format("Transmitted data in %sms", (new Date().getTime() - lastRequestTime)));
      }
    }

    /**
     * Undoes startActivityTracking: clears the flag, disposes the indicator subscription and
     * releases the wake lock.
     */
    private void stopActivityTracking() {
      // Nothing to stop before captureScreen has started tracking, or after a previous stop.
      if (!capturingStarted) {
        return;
      }
      capturingStarted = false;
      // Disposal runs doRemoveIndicator through doOnDispose, which takes the layer off the screen.
      indicatorDisposable.dispose();
      RalderelWakeLockHelper.getInstance().removeWakeLock(ApplicationProviderUtil.getApplicationStateProvider());
    }

    private void startActivityTracking() {
      // captureScreen runs for every frame request, so this guard makes sure the indicator is
      // shown and the wake lock is added only once per capture session. This keeps addWakeLock
      // paired with the single removeWakeLock in stopActivityTracking or onDestroy.
      if (capturingStarted) {
        return;
      }
      // start showing the ralderel visual
      showIndicator();
      capturingStarted = true;
      RalderelWakeLockHelper.getInstance().addWakeLock(ApplicationProviderUtil.getApplicationStateProvider());
    }

    @Override
    @JavascriptInterface
    public void captureScreen(String callId) {
      // Kept so provideTiles can answer this request later.
      this.callId = callId;

      // Tracking starts before capture so the indicator and wake lock are in place, and the tile
      // request is queued last so the capturer has already been started when tiles are taken.
      startActivityTracking();
      logNextCapturingRequest();
      screenCapturer.startCapturing();
      onTilesRequests$.onNext(callId);
    }

    @Override
    @JavascriptInterface
    public void pauseCapturing(String callId) {
      // JavaScript gets an empty response once the capturer is paused; continueCapturing follows
      // the same pattern.
      screenCapturer.pauseCapturing();
      sendResponseToJavascript(callId);
    }

    @Override
    @JavascriptInterface
    public void continueCapturing(String callId) {
      screenCapturer.continueCapturing();
      sendResponseToJavascript(callId);
    }

    @Override
    @JavascriptInterface
    public void stopCapturing(String callId) {
      // Capture stops first, then the indicator and wake lock are released, then JavaScript is
      // acknowledged.
      screenCapturer.stopCapturing();
      stopActivityTracking();
      sendResponseToJavascript(callId);
    }

    private void showIndicator() {
      // Activity updates are moved to the main thread because configureIndicator creates and
      // attaches views.
      final Observable<Optional<Activity>> configurationActivity = ApplicationProviderUtil.getApplicationStateProvider().getActiveActivity().observeOn(AndroidSchedulers.mainThread());

      indicatorDisposable =
          configurationActivity
              .doOnDispose(() -> doRemoveIndicator())
              .subscribe(
                  activityOptional -> activityOptional.ifPresent(CoBrowsingApi.this::configureIndicator),
                  e -> Logger.e(TAG, "Could not show indicator: " + e.getMessage()));
    }

    public String getCallId() {
      return callId;
    }
  }

  /**
   * Logs the character length of the serialized tile array, only when performance logging is on.
   */
  private void logTilesSize(JSONArray tilesResponse) {
    if (Ralderel.enableCapturingPerformanceLogging) {
      Logger.d(TAG_PERFORMANCE, String.format("Tiles size: %sBytes", tilesResponse.toString().length()));
    }
  }

  /**
   * Called on the main thread for each active activity; builds the layer only when none is
   * attached, so a new activity or a detached layer gets a fresh frame and indicator.
   */
  private void configureIndicator(Activity activity) {
    // if both frame and indicator are disabled, there is nothing to draw
    if (mobileCoBrowsingConfig.noVisualsAllowed()) {
      return;
    }

    // Rebuild when no layer exists yet or the previous one left its window, for example after
    // another activity became active.
    if (coBrowsingLayer == null || !coBrowsingLayer.isAttachedToWindow()) {

      // add the frame on top of the app content
      coBrowsingLayer = new CobrowsingFrameLayout(activity,
          mobileCoBrowsingConfig.getEnableMobileCoBrowsingFrame(),
          coBrowsingIndicatorConfig.getMobileCoBrowsingFrameColor().toInt(),
          coBrowsingIndicatorConfig.getMobileCoBrowsingFrameWidth(),
          coBrowsingIndicatorConfig.getMobileCoBrowsingFrameShadowSize());

      // Added over the whole window so the frame covers the app content.
      activity.getWindow().addContentView(coBrowsingLayer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

      if (mobileCoBrowsingConfig.getEnableMobileCoBrowsingIndicatorButton()) {
        // then add the indicator

        CoBrowsingIndicator coBrowsingIndicator = new CoBrowsingIndicator(activity, coBrowsingIndicatorConfig, () -> {

          // hide indicator on stop
          Optional.ofNullable(coreProvider.getConversationController().getOpenConversationValue())
              .ifPresent(conversation -> conversation.stopMobileCoBrowsing(
                  aVoid -> indicatorDisposable.dispose(),
                  (errorType, reason) -> {
                    indicatorDisposable.dispose();
                    Logger.w(TAG, errorType.name(), "Failed to request stop co-browsing: ", reason);
                  }
                  ));

          return null;
        });

        // Wrap in draggable view
        DraggableView draggableView = new DraggableView.Builder<>(coBrowsingIndicator)
            .setStickyMode(DraggableView.Mode.NON_STICKY)
            .setListener(new DraggableListener() {
              @Override
              public void onPositionChanged(View view) {
                // nothing to do here
              }

              @Override
              public void onClickListener(View view) {
                // Posted so the toggle runs after the current touch handling on the view's message
                // queue.
                coBrowsingIndicator.post(coBrowsingIndicator::toggleExpandState);
              }
            })
            .setAnimated(true)
            .build();

        coBrowsingLayer.addView(draggableView.getView());

        // Places the button from the configured initial position and margins, relative to the
        // display size.
        draggableView.parsePosition(ScreenUtils.getDisplayDimensions(activity),
            coBrowsingIndicatorConfig.getMobileCoBrowsingIndicatorButtonInitialPosition(),
            coBrowsingIndicatorConfig.getMobileCoBrowsingIndicatorButtonInitialVerticalMargin(),
            coBrowsingIndicatorConfig.getMobileCoBrowsingIndicatorButtonInitialHorizontalMargin());
      }

    }
  }

  /**
   * Removal is posted to the layer's own queue because disposal can also happen on the JavaScript
   * bridge thread; errors are logged, not thrown.
   */
  private void doRemoveIndicator() {

    // Skips when no layer was created or it is already detached.
    if (coBrowsingLayer != null && coBrowsingLayer.getParent() != null) {
      coBrowsingLayer.post(() -> {

        try {
          ViewGroup parent = (ViewGroup) coBrowsingLayer.getParent();
          parent.removeView(coBrowsingLayer);

        } catch (Exception e) {
          Logger.w(TAG, "Failed to remove indicator", ": ", e.getMessage());
        }
      });
    }
  }

  /**
   * The methods from here to removePrivateArea delegate to the capturer, so hidden views and
   * private ids or areas can change after the constructor's initial set.
   */
  @Override
  public void addRalderelUiToHide(View view) {
    screenCapturer.addRalderelUiToHide(view);
  }

  @Override
  public void addPrivateViewId(int viewId) {
    screenCapturer.addPrivateViewId(viewId);
  }

  @Override
  public void removePrivateViewId(int viewId) {
    screenCapturer.removePrivateViewId(viewId);
  }

  @Override
  public void addPrivateArea(PrivateArea privateArea) {
    screenCapturer.addPrivateArea(privateArea);
  }

  @Override
  public void removePrivateArea(PrivateArea privateArea) {
    screenCapturer.removePrivateArea(privateArea);
  }

  @Override
  public void onConfigurationChange(DeviceConfigurationStub config) {
    if (config.maxResolution.isValid()) {
      screenCapturer.setMaxCapturingResolution(new Size(config.maxResolution.x, config.maxResolution.y));
    }

    if (config.compressionQuality.isValid()) {
      screenCapturer.setQualityRates(config.compressionQuality.minRate, config.compressionQuality.maxRate);
    }

    if (config.maxFpsRate > 0) {
      screenCapturer.setMaxFpsRate(config.maxFpsRate);
    }

    screenCapturer.setDoCreateTiles(config.isDoCreateTiles);

    if (config.maxPixelPerTileSide > 0) {
      screenCapturer.setMaxPixelPerTileSide(config.maxPixelPerTileSide);
    }

    // Colors change only as a pair; if either is invalid, both stay as they are.
    if (config.secureFieldBackgroundColor.isValid() && config.secureFieldBorderColor.isValid()) {
      screenCapturer.setSecureFieldColors(config.secureFieldBackgroundColor.toInt(), config.secureFieldBorderColor.toInt());
    }

    // The first non-null indicator configuration is kept.
    if (config.mobileCoBrowsingIndicatorConfiguration != null && coBrowsingIndicatorConfig == null) {
      coBrowsingIndicatorConfig = config.mobileCoBrowsingIndicatorConfiguration;
    }

    // Replaced on every change; a configuration without permissions disables both frame and
    // button.
    mobileCoBrowsingConfig = new MobileCoBrowsingPermissions(
        config.mobileCoBrowsingPermissions != null && config.mobileCoBrowsingPermissions.getEnableMobileCoBrowsingIndicatorButton(),
        config.mobileCoBrowsingPermissions != null && config.mobileCoBrowsingPermissions.getEnableMobileCoBrowsingFrame()
    );
  }

  @Override
  public void onTextPropertyChange(JSONObject object) {
    screenCapturer.setCobrowsingOverlayText(JsonUtils.optString(object, JsonConstants.TEXT_DEVICE_COBROWSING_OVERLAY));
    final String actionStop = JsonUtils.optString(object, JsonConstants.MOBILE_CO_BROWSING_BUTTON_DIALOG_ACTION_STOP);
    coBrowsingIndicatorConfig.setActionStop(actionStop != null ? actionStop : "Stop co-browsing");
  }

  @Override
  public DeviceConfigurationStub.Builder buildConfiguration(DeviceConfigurationStub.Builder builder) {
    Size maxResolution = screenCapturer.getMaxCapturingResolution();
    float lowestQualityRate = screenCapturer.getLowestQualityRate();
    float highestQualityRate = screenCapturer.getHighestQualityRate();
    DeviceColorStub secureFieldBgColor = DeviceColorStub.fromInt(screenCapturer.getSecureFieldBackgroundColor());
    DeviceColorStub secureFieldBorderColor = DeviceColorStub.fromInt(screenCapturer.getSecureFieldBorderColor());
    return builder
        .setMaxResolution(new DeviceConfigurationStub.DeviceResolutionApi(maxResolution.getWidth(), maxResolution.getHeight()))
        .setCompressionQuality(new DeviceConfigurationStub.DeviceCompressionQualityApi(lowestQualityRate, highestQualityRate))
        .setMaxFpsRate((screenCapturer.getMaxFpsRate()))
        .setDoCreateTiles(screenCapturer.isDoCreateTiles())
        .setMaxPixelPerTileSide(screenCapturer.getMaxPixelPerTileSide())
        .setSecureFieldBackgroundColor(secureFieldBgColor)
        .setSecureFieldBorderColor(secureFieldBorderColor);
  }

  @Override
  protected void onDestroy() {
    if (indicatorDisposable != null) {
      indicatorDisposable.dispose();
    }
    // A capture session still running releases the wake lock it added in startActivityTracking.
    if (capturingStarted) {
      capturingStarted = false;
      RalderelWakeLockHelper.getInstance().removeWakeLock(ApplicationProviderUtil.getApplicationStateProvider());
    }
    cobrowsingCompositeDisposable.dispose();
    screenCapturer.stopCapturing();
    screenCapturer.cleanup();
    markerEventViewGenerator.destroy();
    touchEventCapturer.unregisterTouchListener();
  }

  @Override
  public String getModuleName() {
    return MODULE_NAME;
  }

  public Observable<Boolean> isMobileCoBrowsingActive() {
    // A new subscriber first receives the current value, then each later change.
    return coBrowsingActive$;
  }

}

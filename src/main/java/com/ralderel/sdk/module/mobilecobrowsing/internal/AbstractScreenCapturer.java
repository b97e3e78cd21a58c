/*
 * Runs a repeating screen capture loop on RxJava's io scheduler and turns each captured bitmap
 * into JPEG tiles that callers fetch through getTiles. Subclasses supply two pieces:
 * takeScreenshot starts one capture, and the Observable from createAndObserveCapture delivers the
 * results. Each delivered bitmap is hashed and stored in a shared CapturingState, and the next
 * capture is requested after an FPS throttle. A changed screen first yields low-quality tiles, and
 * the same screen captured again yields high-quality tiles. getTiles callers block on
 * CapturingState's monitor until the tier they have not yet received is ready, so the loop and the
 * readers coordinate through wait and notifyAll on that one object.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;
import android.view.View;

import com.ralderel.sdk.core.R;
import com.ralderel.sdk.core.Ralderel;
import com.ralderel.sdk.core.internal.model.DeviceTileStub;
import com.ralderel.sdk.core.internal.utils.ApplicationProviderUtil;
import com.ralderel.sdk.core.internal.utils.IApplicationStateProvider;
import com.ralderel.sdk.core.internal.utils.Logger;
import com.ralderel.sdk.core.internal.utils.ScreenUtils;
import com.ralderel.sdk.core.internal.utils.Size;
import com.ralderel.sdk.module.mobilecobrowsing.PrivateArea;
import com.ralderel.sdk.module.mobilecobrowsing.internal.screencapturer.Capturer;
import com.ralderel.sdk.module.mobilecobrowsing.internal.screencapturer.ERunState;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the run state, the configurable limits and the shared tile state. Start, stop, pause and
 * continue are synchronized on this instance, and their guards only allow moves between STOPPED,
 * RUNNING and PAUSED.
 */
public abstract class AbstractScreenCapturer implements Capturer {

    private static final String TAG = AbstractScreenCapturer.class.getSimpleName();
    private static final String TAG_PERFORMANCE = TAG + "#Performance";

    /**
     * Quality rates are fractions that createDeviceTile multiplies by 100 for JPEG compression, so
     * 0.8 becomes quality 80.
     */
    private static final float DEFAULT_LOWEST_QUALITY_RATE = 0.0f;
    /**
     * Upper bound on captures per second, kept by checkCapturingSpeed; 5 means at least 200 ms
     * between captures.
     */
    private static final double DEFAULT_MAX_FPS_RATE = 5.0d;
    private static final boolean DEFAULT_IS_DO_CREATE_TILES = true;
    private static final int DEFAULT_MAX_PIXEL_PER_TILE_SIDE = 128;
    private static final float DEFAULT_HIGHEST_QUALITY_RATE = 0.8f;

    /**
     * Floors applied by setMaxFpsRate and setMaxPixelPerTileSide; 0.1 FPS allows at most one
     * capture every 10 seconds.
     */
    private static final double MIN_CONFIGURABLE_FPS_RATE = 0.1d;
    private static final int MIN_CONFIGURABLE_MAX_PIXEL_PER_TILE_SIDE = 10;

    private final Context context;
    private final CapturingState capturingState;
    private float lowestQualityRate = DEFAULT_LOWEST_QUALITY_RATE;
    private float highestQualityRate = DEFAULT_HIGHEST_QUALITY_RATE;
    private double maxFpsRate = DEFAULT_MAX_FPS_RATE;
    private boolean isDoCreateTiles = DEFAULT_IS_DO_CREATE_TILES;
    private int maxPixelPerTileSide = DEFAULT_MAX_PIXEL_PER_TILE_SIDE;

    private final IApplicationStateProvider applicationStateProvider;

    // size values
    private Size screenResolution;
    /**
     * Capture size limit that setMaxCapturingResolution keeps at or below screenResolution in each
     * dimension; getScaleFactor compares the two sizes.
     */
    private Size maxCapturingResolution;

    private OverlayContainer overlayContainer;
    private CompositeDisposable resources = new CompositeDisposable();
    /**
     * Volatile so getTiles can read it without taking the lock that the state transitions hold.
     */
    private volatile ERunState runState = ERunState.STOPPED;
    /**
     * Millisecond timestamp of the last capture, or of the end of the last throttle sleep;
     * checkCapturingSpeed measures intervals from it.
     */
    private long lastCaptureTime;

    /**
     * Overlay setup runs here so that the private-area and overlay-color methods have a container
     * to work on.
     */
    protected AbstractScreenCapturer(Context context) {
        this.context = context;
        this.capturingState = new CapturingState();
        this.lastCaptureTime = new Date().getTime();
        applicationStateProvider = ApplicationProviderUtil.getApplicationStateProvider();
        initOverlayColors();
    }

    /**
     * The capture Observable is created before runCapturing starts the first capture, and both run
     * on the io scheduler once the chain is subscribed. Each delivered bitmap triggers the next
     * runCapturing, so captures run one at a time until runCapturing stops calling takeScreenshot
     * or cleanup disposes the subscription.
     */
    private void maintainCaptureLoop() {
        Single<Observable<Bitmap>> capturingObservableSingle = Single.fromCallable(() -> {
            Observable<Bitmap> capturingObservable = createAndObserveCapture();
            runCapturing();
            return capturingObservable;
        });

        resources.add(
            capturingObservableSingle
                .flatMapObservable(observable -> observable)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnNext(capturedBitmap -> {
                    // A null or empty result still throttles and requests the next capture, so one
                    // failed screenshot does not end the loop.
                    if (capturedBitmap == null || capturedBitmap.getWidth() == 0 || capturedBitmap.getHeight() == 0) {
                        Logger.e(TAG, "Could not capture a screenshot!");
                        checkCapturingSpeed();
                        runCapturing();
                    } else {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // These quality-0 bytes only feed the MD5 that decides whether the screen
                        // changed; the tiles are compressed separately.
                        capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 0, byteArrayOutputStream);

                        updateCapturingState(
                            capturedBitmap,
                            calcMD5(byteArrayOutputStream.toByteArray())
                        );

                        // Throttling comes after the state update and before the next capture
                        // request, so waiting callers get their tiles without waiting out the
                        // sleep.
                        checkCapturingSpeed();
                        runCapturing();
                    }
                })
                .retry(error -> {
                    Logger.e(TAG, "Error capturing: ", error, "; Restarting capturing..");
                    return true;
                })
                .subscribe()
        );
    }

    /**
     * Configures the overlay used for private views and areas: a decoded drawable, fill and stroke
     * paints, and centered default-typeface text at size 50.
     */
    private void initOverlayColors() {
        try {
            overlayContainer = new OverlayContainer(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.private_selected)
            )
                .withFillPaint(Paint.Style.FILL)
                .withBorderPaint(Paint.Style.STROKE)
                .withTextAlign(Paint.Align.CENTER)
                .withTextTypeface(Typeface.DEFAULT)
                .withTextSize(50);

        } catch (RuntimeException e) {
            Logger.w(TAG, "UI related stuff is not available during testing. " +
                    "If you experience this log output NOT while executing tests, " +
                    "there went something terrible wrong!", e);
        }
    }

    // ----- capture methods -----

    @Override
    public synchronized void startCapturing() {
        // Only a stopped capturer starts here; a paused one must go through continueCapturing
        // instead.
        if (runState != ERunState.STOPPED) {
            return;
        }

        Logger.d(TAG, "Start capturing");
        // The screen resolution is read again on every start.
        screenResolution = ScreenUtils.getScreenResolution(context);
        // A resolution set earlier through setMaxCapturingResolution is kept. Otherwise capturing
        // uses the full screen resolution, as a copy that a later limit changes alone.
        if (maxCapturingResolution == null) {
            maxCapturingResolution = screenResolution.copy();
        }
        runState = ERunState.RUNNING;

        maintainCaptureLoop();
    }

    @Override
    public synchronized void stopCapturing() {
        if (runState == ERunState.STOPPED) return;
        Logger.d(TAG,"Stop capturing");
        ERunState previousRunState = runState;
        runState = ERunState.STOPPED;

        // A paused loop, or a running one that cleanup disposes below, makes no further
        // runCapturing calls, which would otherwise clear the state on seeing STOPPED. The state is
        // cleared here instead, which also wakes blocked getTiles callers.
        if (previousRunState == ERunState.PAUSED || previousRunState == ERunState.RUNNING) {
            Logger.d(TAG, "and cleaning paused state");
            cleanupCapturingState();
        }

        // Disposing the loop subscription ends the capture chain; the next startCapturing builds a
        // new one.
        cleanup();
    }

    @Override
    public synchronized void pauseCapturing() {
        if (runState != ERunState.RUNNING) return;
        Logger.d(TAG,"pausing");
        runState = ERunState.PAUSED;

        // The tile state is kept. Callers already waiting in getTiles stay blocked until a new
        // image arrives or capturing stops.
        cleanup();
    }

    @Override
    public synchronized void continueCapturing() {
        if (runState != ERunState.PAUSED) return;
        Logger.d(TAG,"continue");
        runState = ERunState.RUNNING;

        // A fresh subscription is needed because pauseCapturing disposed the previous one.
        maintainCaptureLoop();
    }

    /**
     * Resets the tile state and wakes every thread waiting in waitForTilesFromCapturingState. They
     * re-enter getTiles, which returns an empty array once the run state is STOPPED.
     */
    private void cleanupCapturingState() {
        synchronized (capturingState) {
            capturingState.cleanup();
            capturingState.notifyAll();
        }
    }

    private void runCapturing() {
        // Holding this instance's lock keeps the run state from changing between the checks and
        // takeScreenshot.
        synchronized (this) {
            if (runState == ERunState.STOPPED) {
                cleanupCapturingState();
                return;
            }

            if (runState == ERunState.PAUSED) return;

            Activity activeActivity = applicationStateProvider.getActiveActivityValue();
            if (activeActivity == null) {
                // Without an active activity nothing can be captured, so capturing is paused
                Logger.w(TAG, "There is no active activity! Pausing the capturing!");
                // This pause runs inside the loop's own callback and disposes that subscription,
                // so no further captures run until continueCapturing.
                pauseCapturing();
                return;
            }

            takeScreenshot(activeActivity);
        }
    }

    protected abstract void takeScreenshot(Activity activity);
    protected abstract Observable<Bitmap> createAndObserveCapture();

    /**
     * Two consecutive captures with the same hash count as a stable screen: the first produces
     * low-quality tiles and the second high-quality tiles, and later identical captures change
     * nothing. For hashes A, A, B this gives low tiles for A, then high tiles for A, then low
     * tiles for B with the high tier cleared.
     */
    private void updateCapturingState(Bitmap baseBitmap, String newHashValue) {
        synchronized (capturingState) {
            if(!newHashValue.equals(capturingState.screenHash)) {
                // This image is new, so we set the low rate tiles for preview
                logCapturingPerformance("New image --> set low res data and reset high res data");
                capturingState.screenHash = newHashValue;
                capturingState.lowResGot = false;
                capturingState.lowResTiles = splitImageIntoTiles(baseBitmap, lowestQualityRate);
                capturingState.highResTiles = null;
                capturingState.highResGot = false;
                // Wakes callers waiting for the low tier, and also callers that had already
                // consumed both tiers of the previous screen.
                capturingState.notifyAll();
            } else {
                if(capturingState.highResTiles == null) {
                    // We have captured the screen before with this hash. Therefore we can get the max quality data
                    logCapturingPerformance("Providing high res image");
                    capturingState.highResTiles = splitImageIntoTiles(baseBitmap, highestQualityRate);
                    capturingState.notifyAll();
                }
            }
        }
    }

    /**
     * With maxFpsRate 5, an 80 ms interval gives 12.5 FPS, which is above the limit, so the method
     * sleeps 1000 / 5 - 80 = 120 ms and restarts the clock after the sleep. A 250 ms interval
     * gives 4 FPS and no sleep. A 0 ms interval gives an infinite rate in double arithmetic and
     * the full 200 ms sleep.
     */
    private void checkCapturingSpeed() {
        long currentTime = new Date().getTime();
        long timeElapsed = currentTime - lastCaptureTime;
        lastCaptureTime = currentTime;
        long timeToSleep = 0;

        double capturingFps = (double) 1000 / timeElapsed;

        logCapturingPerformance("FPS: " + capturingFps + "; TimeElapsed: " + timeElapsed + "; MaxFPS: " + maxFpsRate);
        if(capturingFps > maxFpsRate) {
            timeToSleep = (long) (1000 / maxFpsRate - timeElapsed);
            logCapturingPerformance("Sleeping because capturing is too fast. TimeToSleep: " + timeToSleep + "ms;");
            try {
                Thread.sleep(timeToSleep);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared, so code further
                // up can still see it.
                Thread.currentThread().interrupt();
                Logger.w(TAG, "Sleeping has been interrupted", e);
            }
            lastCaptureTime = new Date().getTime();
        }
    }

    // ----- end capture methods -----

    // ----- getter/setter for rate values -----
    @Override
    public float getHighestQualityRate() {
        return highestQualityRate;
    }

    @Override
    public float getLowestQualityRate() {
        return lowestQualityRate;
    }

    @Override
    public double getMaxFpsRate() {
        return maxFpsRate;
    }

    @Override
    public int getMaxPixelPerTileSide() {
        return maxPixelPerTileSide;
    }

    @Override
    public OverlayContainer getOverlayContainer() {
        return overlayContainer;
    }

    /**
     * Returns the current {@link ERunState}.
     * @return the current {@link ERunState}
     */
    @Override
    public ERunState getRunState() {
        return runState;
    }

    @Override
    public boolean isDoCreateTiles() {
        return isDoCreateTiles;
    }
    // ----- getter/setter for rate values -----

    @Override
    public DeviceTileStub[] getTiles() {
        // Stays empty when capturing is stopped or the wait is interrupted.
        DeviceTileStub[] tiles = new DeviceTileStub[0];

        // Read without the capturer's lock: a request woken while it holds the capturing state's
        // lock comes back here, and the loop takes the two locks in the other order.
        if(runState == ERunState.STOPPED) return tiles;

        try {
            tiles = waitForTilesFromCapturingState();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Logger.w(TAG, "Callback waiting for capturing state was interrupted! Returning empty tiles!");
        }

        return tiles;
    }

    /**
     * Hands each caller the next tier it has not consumed: low-quality tiles first, then
     * high-quality tiles, then a wait for a new screen. The got flags are shared, so with several
     * callers only the first takes a given tier and later ones move on to the next tier or wait.
     * After each wake-up the caller goes back through getTiles, so the STOPPED check and the tier
     * choice run again.
     */
    private DeviceTileStub[] waitForTilesFromCapturingState() throws InterruptedException {
        synchronized (capturingState) {
            if(!capturingState.lowResGot) {
                if (capturingState.lowResTiles == null) {
                    logCapturingPerformance("Request waiting for low res image being captured");
                    // wait releases the monitor so the loop can publish tiles. A wake-up for any
                    // reason is handled by re-checking everything in getTiles.
                    capturingState.wait();
                    return getTiles();
                }
                logCapturingPerformance("Request gets low res tile images");
                capturingState.lowResGot = true;
                return capturingState.lowResTiles;
            } else if(!capturingState.highResGot) {
                if(capturingState.highResTiles == null) {
                    logCapturingPerformance("Request waiting for high res image being captured");
                    capturingState.wait();
                    return getTiles();
                }
                logCapturingPerformance("Request gets high res tile images");
                capturingState.highResGot = true;
                return capturingState.highResTiles;
            } else {
                logCapturingPerformance("Request waiting for new image being captured. Already got low and high res");
                capturingState.wait();
                return getTiles();
            }
        }
    }

    /**
     * Performance messages are logged only while the library's capturing-performance flag is set,
     * under a separate tag.
     */
    private static void logCapturingPerformance(String message) {
        if(Ralderel.enableCapturingPerformanceLogging) {
            Logger.d(TAG_PERFORMANCE, message);
        }

    }

    /**
     * Clamps each dimension to the screen separately, so a 2000x500 request on a 1080x1920 screen
     * becomes 1080x500. An existing Size object is updated in place rather than replaced.
     */
    @Override
    public void setMaxCapturingResolution(Size size) {
        if(screenResolution == null) {
            screenResolution = ScreenUtils.getScreenResolution(context);
        }

        int adaptedWidth = Math.min(screenResolution.getWidth(), size.getWidth());
        int adaptedHeight = Math.min(screenResolution.getHeight(), size.getHeight());

        if(maxCapturingResolution == null) {
            maxCapturingResolution = new Size(adaptedWidth, adaptedHeight);
        } else {
            maxCapturingResolution.setWidth(adaptedWidth);
            maxCapturingResolution.setHeight(adaptedHeight);
        }
    }

    @Override
    public Size getMaxCapturingResolution() {
        // Before any start or limit, the screen resolution itself becomes the stored limit. A copy
        // is returned so callers cannot change the stored size.
        if(maxCapturingResolution == null) {
            maxCapturingResolution = ScreenUtils.getScreenResolution(context);
        }
        return maxCapturingResolution.copy();
    }

    @Override
    public void setQualityRates(float lowestRate, float highestRate) {
        // Both rates end up between 0 and 1, with the highest never below the lowest; for example
        // 0.5 and 0.3 become 0.5 and 0.5.
        lowestRate = Math.max(lowestRate, 0f);
        lowestRate = Math.min(lowestRate, 1f);
        highestRate = Math.max(highestRate, lowestRate);
        highestRate = Math.min(highestRate, 1f);

        lowestQualityRate = lowestRate;
        highestQualityRate = highestRate;
    }

    @Override
    public void setMaxFpsRate(double fpsRate) {
        maxFpsRate = Math.max(MIN_CONFIGURABLE_FPS_RATE, fpsRate);
    }

    @Override
    public void setMaxPixelPerTileSide(int pixelsPerTileSide) {
        // Values below 10 are raised to 10 so that tile counts in splitImageIntoTiles stay
        // bounded.
        maxPixelPerTileSide = Math.max(pixelsPerTileSide, MIN_CONFIGURABLE_MAX_PIXEL_PER_TILE_SIDE);
    }

    @Override
    public void setSecureFieldColors(int backgroundColor, int borderColor) {
        overlayContainer.withSecureFieldBackgroundColor(backgroundColor);
        overlayContainer.withSecureFieldBorderColor(borderColor);
    }

    @Override
    public int getSecureFieldBackgroundColor() {
        return overlayContainer.getSecureFieldBackgroundColor();
    }

    @Override
    public int getSecureFieldBorderColor() {
        return overlayContainer.getSecureFieldBorderColor();
    }

    @Override
    public void setCobrowsingOverlayText(String newCobrowsingText) {
        overlayContainer.withCobrowsingText(newCobrowsingText);
    }

    @Override
    public synchronized void addPrivateViewId(int viewId) {
        overlayContainer.addPrivateView(viewId);
    }

    @Override
    public synchronized void removePrivateViewId(int viewId) {
        overlayContainer.removePrivateViewId(viewId);
    }

    @Override
    public void addPrivateArea(PrivateArea privateArea) {
        overlayContainer.addPrivateArea(privateArea);
    }

    @Override
    public void removePrivateArea(PrivateArea privateArea) {
        overlayContainer.removePrivateArea(privateArea);
    }

    @Override
    public synchronized void addRalderelUiToHide(View view) {
        overlayContainer.addRalderelUiToHide(view);
    }

    @Override
    public void setDoCreateTiles(boolean isDoCreateTiles) {
        this.isDoCreateTiles = isDoCreateTiles;
    }

    /**
     * Scales both axes by the same factor from getScaleFactor, with filtering, so the aspect ratio
     * is kept.
     */
    protected Bitmap scaleBitmap(Bitmap bitmapToScale) {
        Matrix matrix = new Matrix();
        float scaleFactor = getScaleFactor();
        matrix.postScale(scaleFactor, scaleFactor);

        return Bitmap.createBitmap(bitmapToScale, 0, 0, bitmapToScale.getWidth(), bitmapToScale.getHeight(), matrix, true);
    }

    @Override
    public float getScaleFactor() {
        // Returns 1 until both sizes are known. Otherwise it uses the smaller of the width and
        // height ratios so the result fits both limits: a 540x1920 limit on a 1080x1920 screen
        // gives min(0.5, 1) = 0.5.
        if(maxCapturingResolution == null || screenResolution == null) {
            return 1;
        }

        return Math.min((float)maxCapturingResolution.getWidth() / screenResolution.getWidth(),
                (float)maxCapturingResolution.getHeight() / screenResolution.getHeight());
    }

    /**
     * With tiling off, the whole image becomes one tile keyed tile-1 at the origin. Otherwise the
     * tile counts are ceiling divisions: a 300 px wide image with 128 px tiles gives 2 complete
     * columns plus a partial one, 3 in total.
     */
    private DeviceTileStub[] splitImageIntoTiles(Bitmap image, float qualityRate) {
        if(!isDoCreateTiles) {
            return new DeviceTileStub[] { createDeviceTile(image, qualityRate, "tile-" + 1, 0, 0, image.getWidth(), image.getHeight()) };
        }

        final int MAX_PIXEL_PER_TILE_SIDE = maxPixelPerTileSide;

        final int width = image.getWidth();
        final int height = image.getHeight();

        int number_width_splits_complete = width / MAX_PIXEL_PER_TILE_SIDE;
        int number_height_splits_complete = height / MAX_PIXEL_PER_TILE_SIDE;

        int number_width_splits_total = (width % MAX_PIXEL_PER_TILE_SIDE == 0) ? number_width_splits_complete : number_width_splits_complete + 1;
        int number_height_splits_total = (height % MAX_PIXEL_PER_TILE_SIDE == 0) ? number_height_splits_complete : number_height_splits_complete +1;

        return splitImage(image, qualityRate, MAX_PIXEL_PER_TILE_SIDE, width, height, number_width_splits_total, number_height_splits_total);
    }

    /**
     * Walks rows, then columns, so the cache key is columns * y + x + 1 and keys run row by row.
     * In the 300 px example the columns start at 0, 128 and 256. The first two are 129 px wide,
     * overlapping the next tile by one pixel, and the last is 128 - (384 - 300) = 44 px wide,
     * ending exactly at the image edge.
     */
    private DeviceTileStub[] splitImage(Bitmap baseImage, float qualityRate, int tileSideLength, int completeWidth, int completeHeight, int numberWidthSplitsTotal, int numberHeightSplitsTotal) {
        List<DeviceTileStub> splitImages = new ArrayList<>();
        for(int y = 0; y < numberHeightSplitsTotal; y++) {
            for(int x = 0; x < numberWidthSplitsTotal; x++) {
                // positioning
                int offset_x = x * tileSideLength;
                int offset_y = y * tileSideLength;

                // size: inner tiles get one extra pixel, edge tiles are cut to the image border
                int overhead_width = (offset_x + tileSideLength) - completeWidth;
                int width = (overhead_width < 0) ? tileSideLength + 1 : tileSideLength - overhead_width;

                int overhead_height = (offset_y + tileSideLength) - completeHeight;
                int height = (overhead_height < 0) ? tileSideLength + 1 : tileSideLength - overhead_height;

                // With the ceiling counts from splitImageIntoTiles, every tile reaching this point
                // has at least one pixel in each direction.
                if ((width <= 0) || (height <= 0)) {
                    break;
                }

                Bitmap imageTile = Bitmap.createBitmap(baseImage, offset_x, offset_y, width, height);
                String cacheKey = "tile-" + (numberWidthSplitsTotal * y + x + 1);

                splitImages.add(createDeviceTile(imageTile, qualityRate, cacheKey, offset_x, offset_y, width, height));
            }
        }
        return splitImages.toArray(new DeviceTileStub[0]);
    }

    /**
     * Encodes one tile as JPEG at 100 times the quality rate, truncated to an int. The payload is
     * Base64 without line breaks, and the checksum covers the JPEG bytes rather than the Base64
     * text.
     */
    private DeviceTileStub createDeviceTile(Bitmap image, float qualityRate, String cacheKey, int posX, int posY, int width, int height) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, (int)(100 * qualityRate), byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String dataStringBase64 = Base64.encodeToString(byteArray, Base64.NO_WRAP);
        String md5checksum = calcMD5(byteArray);
        return new DeviceTileStub(cacheKey, dataStringBase64, posX, posY, width, height, md5checksum, 0);
    }

    /**
     * Returns the MD5 as lowercase hex. BigInteger drops leading zeros, so the string can be
     * shorter than 32 characters.
     */
    private static String calcMD5(byte[] byteArray) {
        try {
            MessageDigest md5digest = MessageDigest.getInstance("MD5");
            md5digest.update(byteArray);
            return new BigInteger(1, md5digest.digest()).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("Could not retrieve MD5 algorithm, which should always be present", e);
        }
    }

    @Override
    public void cleanup() {
        // clear disposes the current subscription but leaves the container usable, so a later
        // maintainCaptureLoop can add a new one.
        resources.clear();
    }

    /**
     * Tile state shared between the capture loop and getTiles callers. Every access is
     * synchronized on the instance itself, which is also the wait/notify monitor, and the got
     * flags record whether a caller has already taken the current tier.
     */
    private static class CapturingState {
        String screenHash = "";
        DeviceTileStub[] lowResTiles = null;
        boolean lowResGot = false;
        DeviceTileStub[] highResTiles = null;
        boolean highResGot = false;

        /**
         * Restores the same values the fields start with, so a reset state behaves like a new one.
         */
        void cleanup() {
            screenHash = "";
            lowResTiles = null;
            lowResGot = false;
            highResTiles = null;
            highResGot = false;
        }
    }
}

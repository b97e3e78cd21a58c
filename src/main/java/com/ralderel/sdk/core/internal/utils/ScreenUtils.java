/*
 * Screen helpers: they measure the display, the status and navigation bars and display cutouts,
 * convert between dp and pixels, judge color brightness, show a one-button dialog and lock or
 * release rotation. getDisplayDimensions combines the cutout checks with getStatusBarHeight and
 * getNavigationBarHeight, and getNavigationBarHeight compares getAppUsableScreenSize with
 * getRealScreenSize. getScreenResolution keeps its first result in a static field, so the
 * orientation seen on that first call fixes the stored size, and later calls return it unchanged.
 */
package com.ralderel.sdk.core.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;

import com.ralderel.sdk.core.internal.model.EDeviceOrientation;

public class ScreenUtils {

    private static final String TAG = ScreenUtils.class.getSimpleName();
    /**
     * Written only in getScreenResolution, and only while it is still null.
     */
    private static Size screenResolution;

    private ScreenUtils() {
    }

    public static boolean isColorDark(int color) {
        // Weights the channels by perceived luminance and inverts the result; alpha is ignored.
        // Pure red gives 1 - 0.299 = 0.701, which is dark; pure green gives 1 - 0.587 = 0.413,
        // which is light; mid gray 128 gives about 0.498, which counts as light.
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return darkness >= 0.5;
    }

    public static Boolean isLandscape(@NonNull EDeviceOrientation orientation) {
        switch (orientation) {
            case PORTRAIT:
            case PORTRAIT_INVERSE:
                return false;
            case LANDSCAPE:
            case LANDSCAPE_INVERSE:
                return true;
        }
        // Reached by any enum constant not listed above; a null orientation throws before the
        // switch is entered.
        return false;
    }

    public static synchronized Size getScreenResolution(Context context) {
        // The orientation is read on every call but used only while the cache is empty.
        EDeviceOrientation orientationValue = ApplicationProviderUtil.getOrientationProvider().getOrientationValue();
        if (screenResolution == null) {
            Point realScreenSize = getRealScreenSize(context);
            switch (orientationValue) {
                case PORTRAIT:
                case PORTRAIT_INVERSE:
                    screenResolution = new Size(realScreenSize.x, realScreenSize.y);
                    break;
                case LANDSCAPE:
                case LANDSCAPE_INVERSE:
                    // The real size follows the current rotation, so in landscape the values are
                    // swapped to keep the portrait order; a 2400x1080 landscape reading becomes
                    // Size(1080, 2400), the same as the portrait reading.
                    screenResolution = new Size(realScreenSize.y, realScreenSize.x);
                    break;
                default:
                    Logger.w(TAG, "Unknown orientation. Assuming portrait!");
                    screenResolution = new Size(realScreenSize.x, realScreenSize.y);
            }
        }
        return screenResolution;
    }

    public static Point getDisplayDimensions(Activity activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        int usableWidth = displayMetrics.widthPixels;
        int usableHeight = displayMetrics.heightPixels;
        // When a cutout exists and the window does not extend into it, the metrics size is
        // returned as it is, without the status bar adjustment below.
        if(hasCutout(activity) && !windowHandlesCutoutItself(activity)) {
            return new Point(usableWidth, usableHeight);
        }
        defaultDisplay.getRealMetrics(displayMetrics);
        int realHeight = displayMetrics.heightPixels;
        int statusBar = getStatusBarHeight(activity);
        int navigationHeight = getNavigationBarHeight(activity);
        // subtract the status bar if the height difference is none or only the navigation bar
        int diff = realHeight - usableHeight;
        // A diff of 0 means no bar is excluded from the usable height, and a diff equal to the
        // navigation bar means only that bar is excluded; in both cases the status bar is
        // subtracted. For example, real 2400, usable 2274 and navigation 126 give diff 126, so
        // with a 63 px status bar the height becomes 2211.
        if(diff == 0 || diff == navigationHeight) {
            usableHeight -= statusBar;
        }

        return new Point(usableWidth, usableHeight);
    }

    public static boolean hasCutout(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutout = getCutout(activity);
            // getCutout returns null both when the display has no cutout and when the insets are
            // not yet available, so false can mean either.
            return cutout != null;
        }
        return false;
    }

    public static boolean windowHandlesCutoutItself(Activity activity) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            int mode = attributes.layoutInDisplayCutoutMode;
            // Only SHORT_EDGES counts here; the default and never modes both give false.
            return mode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        return false;
    }

    public static int getCutoutInsetTop(Activity activity) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }

        DisplayCutout cutout = getCutout(activity);
        if(cutout == null) {
            return 0;
        }
        // The result is 0 before API 28, when there is no cutout, or while the insets are
        // unavailable.
        return cutout.getSafeInsetTop();
    }

    public static int getCutoutInsetBottom(Activity activity) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return 0;
        }

        DisplayCutout cutout = getCutout(activity);
        if(cutout == null) {
            return 0;
        }
        return cutout.getSafeInsetBottom();
    }

    @RequiresApi(api = Build.VERSION_CODES.P)
    private static DisplayCutout getCutout(Activity activity) {
        View rootView = activity.getWindow().getDecorView();
        // Root insets stay null until the decor view is attached to a window.
        WindowInsets rootWindowInsets = rootView.getRootWindowInsets();
        if(rootWindowInsets == null) {
            Logger.w(TAG, "Could nit get device cutout because there are not RootWindowInsets...");
            return null;
        }
        return rootWindowInsets.getDisplayCutout();
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        Resources resources = context.getResources();
        int resourceId = resources
                .getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static float dipToPx(float dpValue, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics);
    }

    public static float pxToDip(float pxValue, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The inverse of dipToPx: 32 px at density 2.0 gives 16 dp.
        return pxValue / metrics.density;
    }

    public static int getNavigationBarHeight(Context context) {
        // Only a bar along the bottom shrinks the height; a bar at the side in landscape reduces
        // the width instead, so this returns 0 there.
        Point usableScreenSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);

        // navigation bar at the bottom
        if (usableScreenSize.y < realScreenSize.y) {
            return  realScreenSize.y - usableScreenSize.y;
        }

        // navigation bar is not present
        return 0;
    }

    public static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        // getSize leaves out system decorations such as the navigation bar, while getRealSize
        // below includes them; getNavigationBarHeight depends on that difference.
        display.getSize(size);
        return size;
    }

    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }

    public static void showCustomMessageDialog(Context context, String title, String message, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // The one button only dismisses the dialog; show displays it at once, and the dialog is
        // not returned to the caller.
        builder.setPositiveButton(buttonText, (dialog, which) -> dialog.dismiss());

        builder.show();
    }

    public static void lockOrientation(Activity activity) {
        // The screen keeps its current rotation while this is set.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    public static void unlockOrientation(Activity activity) {
        // SENSOR lets the screen follow the device sensor again, whatever orientation the activity
        // requested before it was locked.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    }
}

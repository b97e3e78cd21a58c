package com.ixritix.cbo.ad;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPixelCopy;

/**
 * PixelCopy shadow (robolectric.properties): Robolectric's draws the window's views on the calling thread, where
 * a device copies what the UI thread rendered; the co-browsing capture calls it from an io thread, so the copy is
 * made on the main looper here, as a frame would be.
 */
@Implements(PixelCopy.class)
public class MainThreadPixelCopy extends ShadowPixelCopy {

    @Implementation
    protected static void request(Window source, Rect srcRect, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener,
                                  Handler listenerThread) {
        new Handler(Looper.getMainLooper()).post(() -> ShadowPixelCopy.request(source, srcRect, dest, listener, listenerThread));
    }
}

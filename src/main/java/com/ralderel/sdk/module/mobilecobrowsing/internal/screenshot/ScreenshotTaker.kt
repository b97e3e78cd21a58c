/*
 * Builds a screenshot of an activity's windows and publishes it through capturingObservable.
 * createScreenshotBitmap allocates one ARGB_8888 bitmap the size of the decor view and walks the
 * root views one at a time. Each root is captured asynchronously, with PixelCopy for normal
 * windows and View.draw for dialogs, and composited at its window offset before the next root
 * starts, so later roots land on top. After each root, SurfaceView, GLSurfaceView and TextureView
 * descendants are drawn in from their own content, private views and areas are masked, and the
 * overlay container's UIs are applied. Failures go to the subject's onError instead of being
 * thrown, except a null activity.
 */
package com.ralderel.sdk.module.mobilecobrowsing.internal.screenshot

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import com.ralderel.sdk.core.R
import com.ralderel.sdk.core.internal.utils.Logger
import com.ralderel.sdk.module.mobilecobrowsing.internal.OverlayContainer
import io.reactivex.rxjava3.subjects.BehaviorSubject
import java.nio.IntBuffer
import java.util.concurrent.CountDownLatch
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.opengles.GL10

class ScreenshotTaker {

    /**
     * Receives the finished bitmap of a capture, and errors from any stage go to onError. As a
     * BehaviorSubject it replays the last bitmap to a new subscriber, and after onError it is
     * terminated, so later emissions are dropped.
     */
    var capturingObservable: BehaviorSubject<Bitmap> = BehaviorSubject.create()
    private val TAG = "ScreenshotTaker"

    fun createScreenshotBitmap(
        overlayContainer: OverlayContainer,
        activity: Activity?
    ) {
        // Unlike the size and capture failures below, this one is thrown to the caller instead of
        // going through the subject.
        if (activity == null) throw IllegalArgumentException("Parameter activity cannot be null.")
        // Root windows of the activity in the order FieldHelper returns them; that order decides
        // which window is drawn over which.
        val list = FieldHelper.getRootViews(activity)
        val decorView: View = activity.window.decorView
        val bitmap: Bitmap = try {
            // A decor view that has not been laid out yet has size 0, and a 0 by 0 bitmap cannot
            // be created, so the error is sent and nothing is captured.
            if (decorView.width == 0 || decorView.height == 0) {
                capturingObservable.onError(
                    IllegalArgumentException(
                        "width and height must be > 0"
                    )
                )
                return
            } else {
                Bitmap.createBitmap(decorView.width, decorView.height, Bitmap.Config.ARGB_8888)
            }
        } catch (e: IllegalArgumentException) {
            Logger.e(TAG, "Failed to create Bitmap", " error: " + e.message)
            capturingObservable.onError(e)
            return
        }

        // All roots are composited into the same bitmap, and the final lambda runs only after the
        // last root's asynchronous work has finished.
        drawRootsToBitmapRecursive(
            activity,
            overlayContainer,
            list.filterOutMarkerView().iterator(),
            bitmap
        ) { capturedBitmap ->
            capturingObservable.onNext(capturedBitmap)
        }
    }

    /**
     * Drops the root whose view id is marker_overlay, so that window never appears in the
     * screenshot.
     */
    private fun List<RootViewInfo>.filterOutMarkerView(): List<RootViewInfo> =
        this.filter { it.view.id != R.id.marker_overlay }

    private fun drawRootsToBitmapRecursive(
        activity: Activity,
        overlayContainer: OverlayContainer,
        list: Iterator<RootViewInfo>,
        bitmap: Bitmap,
        captureDoneCallback: ValueCallback<Bitmap>
    ) {
        // The iterator is shared across callbacks, so each step advances it by exactly one; an
        // empty list emits the blank bitmap unchanged.
        if (list.hasNext()) {
            val rootInfo = list.next()
            drawRootToBitmap(
                activity,
                overlayContainer,
                rootInfo,
                bitmap
            ) { aBitmap ->
                drawRootsToBitmapRecursive(
                    activity,
                    overlayContainer,
                    list,
                    aBitmap,
                    captureDoneCallback
                )
            }
        } else {
            captureDoneCallback.onReceiveValue(bitmap)
        }
    }

    private fun drawRootToBitmap(
        activity: Activity,
        overlayContainer: OverlayContainer,
        rootViewInfo: RootViewInfo,
        bitmap: Bitmap,
        captureDoneCallback: ValueCallback<Bitmap>
    ) {
        // Any exception while setting up this root, including a null layoutParams reaching !!,
        // ends the capture with onError, and the remaining roots are not drawn.
        try {
            // A window with the dim flag darkens everything drawn below it
            if ((rootViewInfo.layoutParams!!.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND) == WindowManager.LayoutParams.FLAG_DIM_BEHIND) {
                // Drawn before the translation, so the dim covers the whole bitmap, meaning every
                // earlier root. A dimAmount of 0.6 gives black at alpha (255 * 0.6).toInt() = 153.
                Canvas(bitmap).drawARGB(
                    (255 * rootViewInfo.layoutParams.dimAmount).toInt(),
                    0,
                    0,
                    0
                )
            }

            // The canvas is moved to the window's position, so the window and its views are drawn at
            // window coordinates.
            val canvas = Canvas(bitmap)
            canvas.translate(
                rootViewInfo.left.toFloat(),
                rootViewInfo.top.toFloat()
            )
            // Runs once the root's own pixels are ready. Undrawable views and private views go
            // onto the translated canvas, while private areas and overlay UIs work on the bitmap
            // directly.
            val callback =
                { capturedView: Bitmap ->
                    canvas.drawBitmap(
                        capturedView,
                        0f,
                        0f,
                        null
                    )
                    drawUnDrawableViews(rootViewInfo.view, canvas) { updatedCanvas ->
                        overlayPrivateViews(overlayContainer, rootViewInfo.view, updatedCanvas)
                        // Private areas and Ralderel UIs are applied after each root, so a window
                        // drawn later cannot cover them.
                        overlayContainer.overlayPrivateAreas(bitmap)
                        overlayContainer.overlayRalderelUis(rootViewInfo.view, bitmap)
                        captureDoneCallback.onReceiveValue(bitmap)
                    }
                }
            // captureView may deliver its bitmap later on the main looper, so nothing after this
            // call can rely on the root being drawn yet.
            rootViewInfo.view.captureView(
                activity,
                rootViewInfo.isDialogType,
                callback
            )
        } catch (exp: Exception) {
            Logger.d(
                TAG,
                "Error during capturing. Restarting it.",
                exp
            )
            capturingObservable.onError(exp)
        }
    }

    /**
     * Finds the SurfaceView, GLSurfaceView and TextureView descendants of view, draws them in
     * sequence onto canvas, then passes canvas on; a view that is not a ViewGroup gets no extra
     * drawing.
     */
    fun drawUnDrawableViews(
        view: View,
        canvas: Canvas,
        canvasUpdatedCallback: ValueCallback<Canvas>
    ) {
        if (view is ViewGroup) {
            val viewList = ArrayList<View>()
            collectUndrawableViews(view, viewList)

            asyncDrawChild(viewList.iterator(), view, canvas, canvasUpdatedCallback)
        } else {
            canvasUpdatedCallback.onReceiveValue(canvas)
        }
    }

    /**
     * Each child is drawn only after the previous child's callback, so asynchronous PixelCopy
     * results are applied in list order. Zero-size children are skipped because no bitmap can be
     * created for them.
     */
    private fun asyncDrawChild(
        list: Iterator<View>,
        viewGroup: View,
        canvas: Canvas,
        viewDrawCallback: ValueCallback<Canvas>
    ) {
        if (list.hasNext()) {
            val child = list.next()
            if (child.width == 0 || child.height == 0) {
                asyncDrawChild(list, viewGroup, canvas, viewDrawCallback)
            } else {
                drawChildView(child, canvas) {
                    asyncDrawChild(list, viewGroup, it, viewDrawCallback)
                }
            }
        } else {
            viewDrawCallback.onReceiveValue(canvas)
        }
    }

    private fun drawChildView(
        child: View,
        canvas: Canvas,
        undrawableViewCallback: ValueCallback<Canvas>
    ) {
        // GLSurfaceView is a SurfaceView subclass and, like SurfaceView, goes through
        // drawSurfaceView; only TextureView is drawn synchronously, so its callback is called
        // right here.
        if (child is GLSurfaceView || child is TextureView) {
            if (child is GLSurfaceView) {
                drawSurfaceView(child, canvas, undrawableViewCallback)
            } else {
                drawTextureView(child as TextureView, canvas)
                undrawableViewCallback.onReceiveValue(canvas)
            }
        } else if (child is SurfaceView) {
            drawSurfaceView(child, canvas, undrawableViewCallback)
        } else {
            // Reached only if a view of another type is passed in; the chain still continues with
            // the canvas unchanged.
            Log.e(
                TAG,
                "Type doesn't match required Types: GLSurfaceView, SurfaceView, TextureView. Current Type: ${child.javaClass.simpleName}"
            )
            undrawableViewCallback.onReceiveValue(canvas)
        }
    }

    /**
     * Searches the root's whole tree and returns early when no ids are registered.
     */
    fun overlayPrivateViews(overlayContainer: OverlayContainer, viewGroup: View, canvas: Canvas) {
        if (overlayContainer.privateViewsIds.isEmpty()) {
            return
        }

        val viewList = ArrayList<View>()
        getPrivateViews(viewGroup, overlayContainer.privateViewsIds, viewList)

        viewList.forEach { view ->
            val rect = Rect()
            view.getDrawingRect(rect)
            // getGlobalVisibleRect overwrites the drawing rect with the visible part in global
            // coordinates and returns false when nothing is visible, so the rect passed on is the
            // clipped on-screen area.
            val globalVisibleRect = view.getGlobalVisibleRect(rect)
            if (view.visibility == View.VISIBLE && globalVisibleRect) {
                val childLocation = IntArray(2)
                // The view's top-left corner in window coordinates goes to overlayByPosition
                // together with the visible rect.
                view.getLocationInWindow(childLocation)
                overlayContainer.overlayByPosition(childLocation, rect, canvas)
            }
        }
    }

    /**
     * A matching ViewGroup is added whole and not searched further, and the starting view's own id
     * is checked only when it is not a ViewGroup.
     */
    private fun getPrivateViews(view: View, privateViews: Set<Int>, viewList: ArrayList<View>) {
        if (view is ViewGroup) {
            val childCount = view.childCount
            for (index in 0..childCount - 1) {
                val child = view.getChildAt(index)
                if (privateViews.contains(child.id)) {
                    viewList.add(child)
                } else if (child is ViewGroup) {
                    getPrivateViews(child, privateViews, viewList)
                }
            }
        } else {
            if (privateViews.contains(view.id)) {
                viewList.add(view)
            }
        }
    }

    /**
     * Reads the GL framebuffer on the GL thread and blocks the calling thread until that read is
     * done, then flips the pixels into a bitmap drawn at the view's window location.
     */
    private fun drawGLSurfaceView(surfaceView: GLSurfaceView, canvas: Canvas) {
        Logger.d(TAG, "Drawing GLSurfaceView")
        // A detached view has no window, so nothing is read or drawn.
        if (surfaceView.windowToken == null) return
        val location = IntArray(2)
        surfaceView.getLocationInWindow(location)
        val surfaceWidth = surfaceView.width
        val surfaceHeight = surfaceView.height
        val data = IntArray(surfaceWidth * surfaceHeight)
        val intBuff = IntBuffer.wrap(data)
        intBuff.position(0)
        // The latch lets this thread wait for glReadPixels, which runs on the GL thread that
        // queueEvent posts to; if that event never runs, await blocks with no timeout.
        val latch = CountDownLatch(1)
        surfaceView.queueEvent {
            val egl = EGLContext.getEGL() as EGL10
            egl.eglWaitGL()
            val gl = egl.eglGetCurrentContext().gl as GL10
            gl.glFinish()

            try {
                Thread.sleep(200)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            gl.glReadPixels(
                0,
                0,
                surfaceWidth,
                surfaceHeight,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                intBuff
            )
            latch.countDown()
        }

        try {
            latch.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // Swap red and blue channels and flip the rows, since GL rows start at the bottom
        val flippedPixels = IntArray(surfaceWidth * surfaceHeight)
        var row = 0
        var copiedRows = 0
        while (row < surfaceHeight) {
            for (i in 0..surfaceWidth - 1) {
                var pixel = data[row * surfaceWidth + i]
                // glReadPixels stores the bytes R, G, B, A, which a little-endian int reads as
                // 0xAABBGGRR. For pixel 0xFF112233, blue = 0x11, red = 0x330000 and alphaAndGreen
                // = 0xFF002200, giving ARGB 0xFF332211.
                val blue: Int = pixel shr 16 and 0xff
                val red: Int = pixel shl 16 and 0x00ff0000
                val alphaAndGreen = pixel and 0xff00ff00.toInt()
                pixel = alphaAndGreen or red or blue
                // Source row r goes to row height-1-r. With a height of 100, row 0 ends up as row
                // 99.
                flippedPixels[(surfaceHeight - copiedRows - 1) * surfaceWidth + i] = pixel
            }
            row++
            copiedRows++
        }

        // An empty size would make createBitmap throw, so the pixels that were read are dropped.
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return

        val bitmap = Bitmap.createBitmap(flippedPixels, surfaceWidth, surfaceHeight, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        // DST_ATOP keeps what is already on the canvas where it is opaque and lets the surface
        // pixels show where the canvas is transparent, such as the hole a SurfaceView leaves in
        // its window; the result takes the surface's alpha.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
        canvas.drawBitmap(bitmap, location[0].toFloat(), location[1].toFloat(), paint)
        bitmap.recycle()
    }

    private fun drawTextureView(textureView: TextureView, canvas: Canvas) {
        Logger.d(TAG, "Drawing TextureView")
        val location = IntArray(2)
        textureView.getLocationInWindow(location)
        // TextureView.getBitmap returns null when its surface is not available, and then nothing
        // is drawn.
        val bitmap = textureView.bitmap

        bitmap?.run {
            val paint = Paint()
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
            canvas.drawBitmap(bitmap, location[0].toFloat(), location[1].toFloat(), paint)
            // getBitmap returns a new bitmap on each call, so it is recycled right after it has
            // been drawn.
            bitmap.recycle()
        }
    }

    private fun drawSurfaceView(
        surfaceView: SurfaceView,
        canvas: Canvas,
        valueCallback: ValueCallback<Canvas>,
    ) {
        // The surface is copied at the view's own size and then placed at its window location.
        val bitmap: Bitmap = Bitmap.createBitmap(surfaceView.width, surfaceView.height, Bitmap.Config.ARGB_8888)
        val valid = surfaceView.holder.surface.isValid
        if (valid) {
            // PixelCopy calls back on the view's main looper, and the canvas is passed on whether
            // the copy succeeded or not, so the child chain always advances.
            PixelCopy.request(
                surfaceView,
                bitmap,
                { result ->
                    if (result == PixelCopy.SUCCESS) {
                        val location = IntArray(2)
                        surfaceView.getLocationInWindow(location)
                        val paint = Paint()
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_ATOP)
                        if (bitmap.width != 0 && bitmap.height != 0) {
                            canvas.drawBitmap(bitmap, location[0].toFloat(), location[1].toFloat(), paint)
                        } else {
                            Logger.e(TAG, "Failed to copyPixels from PixelCopy", " Result: bitmap width/height is 0")
                        }
                    } else {
                        Logger.e(TAG, "Failed to copyPixels from PixelCopy", " Result: $result")
                    }
                    valueCallback.onReceiveValue(canvas)
                },
                Handler(surfaceView.context.mainLooper)
            )
        } else if (!valid) {
            valueCallback.onReceiveValue(canvas)
        }
    }

    /**
     * Depth-first in child order; the children of a matching view are not searched.
     */
    private fun collectUndrawableViews(view: ViewGroup, list: ArrayList<View>) {
        val childCount = view.childCount
        for (index in 0..childCount - 1) {
            val child = view.getChildAt(index)
            if (checkIfUndrawable(child)) {
                list.add(child)
            } else if (child is ViewGroup) {
                collectUndrawableViews(child, list)
            }
        }
    }

    private fun checkIfUndrawable(view: View): Boolean {
        return view is GLSurfaceView || view is SurfaceView || view is TextureView
    }
}

/**
 * Produces a bitmap of the view's size and hands it to bitmapCallback: after the copy for normal
 * windows, or right away for dialogs and when no decor view exists.
 */
fun View.captureView(activity: Activity, isDialog: Boolean, bitmapCallback: (Bitmap) -> Unit) {
    var bitmap: Bitmap = Bitmap.createBitmap (width,
        height, Bitmap.Config.ARGB_8888)
    try {
        if (!isDialog) {
            val location = IntArray(2)
            getLocationInWindow(location)

            if (activity.window.peekDecorView() != null) {
                // The view's own area in window coordinates; for a view at (0, 0) of size 1080 by
                // 1920, that is Rect(0, 0, 1080, 1920).
                val rect: Rect = Rect(location[0], location[1], location[0] + width, location[1] + height)

                // Copies that area of the activity's window. The result arrives on the main
                // looper, and a failed copy still hands on the bitmap, which may then be blank.
                PixelCopy.request(activity.window, rect, bitmap,
                    { copyResult ->
                        if (copyResult != PixelCopy.SUCCESS) {
                            Logger.d("javaClass", "New screenshot request  else failed")
                        }
                        bitmapCallback(bitmap)
                    },
                    Handler(Looper.getMainLooper()))
            } else {
                bitmapCallback(bitmap)
            }
        } else {
            // Dialog roots are drawn from their view hierarchy into a fresh RGB_565 bitmap, which
            // has no alpha channel.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)
            draw(canvas)
            // Detaches the bitmap from the canvas before the bitmap is handed on.
            canvas.setBitmap(null)
            bitmapCallback(bitmap)
        }
    } catch (e: IllegalArgumentException) {
        Logger.d("javaClass", "View is not ready yet, skipping ...")
        // The blank or partly filled bitmap is still passed on, so the root chain continues.
        bitmapCallback(bitmap)
    }
}

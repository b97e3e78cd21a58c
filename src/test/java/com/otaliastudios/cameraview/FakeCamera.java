package com.otaliastudios.cameraview;

import com.otaliastudios.cameraview.controls.PictureFormat;
import com.otaliastudios.cameraview.size.Size;

/**
 * Test-only: plays the camera device's part, which these machines lack. It hands a CameraView's listeners a taken
 * picture through the view's own engine callbacks, as its engine does after a capture.
 */
public final class FakeCamera {

    private FakeCamera() {
    }

    public static void takePicture(CameraView cameraView, byte[] jpeg, int width, int height) {
        PictureResult.Stub stub = new PictureResult.Stub();
        stub.data = jpeg;
        stub.format = PictureFormat.JPEG;
        stub.size = new Size(width, height);
        stub.facing = cameraView.getFacing();
        cameraView.mCameraCallbacks.dispatchOnPictureTaken(stub);
    }
}

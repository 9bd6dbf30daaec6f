/*
 * Holds a camera preview size and an optional picture size as Size values; a null picture size
 * stays null, but the preview size must be given.
 */
package app.camera;

import com.google.android.gms.common.images.Size;

import android.hardware.Camera;

public final class CameraSizes {
    public final Size pictureSize;
    public final Size previewSize;

    public CameraSizes(Camera.Size previewSize, Camera.Size pictureSize) {
        this.previewSize = new Size(previewSize.width, previewSize.height);
        this.pictureSize = pictureSize != null ? new Size(pictureSize.width, pictureSize.height) : null;
    }
}

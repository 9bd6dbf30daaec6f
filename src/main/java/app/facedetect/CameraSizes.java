/*
 * Holds a preview size and an optional picture size as Play services Size values, converting from
 * the legacy camera's own size type when that constructor is used.
 */
package app.facedetect;

import android.hardware.Camera;

import com.google.android.gms.common.images.Size;

public final class CameraSizes {
    public final Size pictureSize;
    public final Size previewSize;

    public CameraSizes(Camera.Size previewSize, Camera.Size pictureSize) {
        this.previewSize = new Size(previewSize.width, previewSize.height);
        // A null picture size stays null, while the preview size is read without any check and so
        // must not be null.
        this.pictureSize = (pictureSize != null ? new Size(pictureSize.width, pictureSize.height) : null);
    }

    public CameraSizes(Size previewSize, Size pictureSize) {
        this.previewSize = previewSize;
        this.pictureSize = pictureSize;
    }
}

// Stand-in for ML Kit's InputImage.fromBitmap and its telemetry log.
package vision;

import android.graphics.Bitmap;

public final class VisionImage {
    public final Bitmap bitmap;

    public VisionImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** ML Kit logs the image for its telemetry; the stand-in has none. */
    public static void logCreation(int format, int source, long startTime, int height, int width, int size, int rotation) {
    }
}

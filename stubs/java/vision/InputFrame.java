// Stand-in for ML Kit's InputImage.fromByteBuffer (an NV21 camera frame) and its telemetry log.
package vision;

import java.nio.ByteBuffer;

public final class InputFrame {
    public final ByteBuffer data;
    public final int width;
    public final int height;
    public final int rotation;

    public InputFrame(ByteBuffer data, int width, int height, int rotation) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /** ML Kit logs the frame for its telemetry; the stand-in has none. */
    public static void logFrame(int format, int source, long startTime, int height, int width, int size, int rotation) {
    }
}

// Stand-in for ML Kit's FaceDetection.getClient on the camera side: a detector for camera frames over the photo import's face finder.
package common;

import com.google.mlkit.vision.face.internal.FaceDetectorImpl;

import app.morph.FaceDetectorProvider;
import facedetection.DetectorOptions;

public final class DetectorFactory {
    private DetectorFactory() {
    }

    public static FaceDetectorImpl create(DetectorOptions options) {
        return new FaceDetectorImpl(FaceDetectorProvider.getClient(options));
    }
}

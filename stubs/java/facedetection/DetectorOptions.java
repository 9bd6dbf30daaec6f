// Stand-in for ML Kit's FaceDetectorOptions (landmark, contour, classification and performance modes, tracking, minimum face size).
package facedetection;

public final class DetectorOptions {
    /** 1 = none, 2 = all, as in ML Kit. */
    public final int landmarkMode;
    public final int contourMode;
    public final int classificationMode;
    public final int performanceMode;
    public final boolean tracking;
    /** Smallest face width kept, as a fraction of the picture width. */
    public final float minFaceSize;

    public DetectorOptions(int landmarkMode, int contourMode, int classificationMode, int performanceMode,
                           boolean tracking, float minFaceSize) {
        this.landmarkMode = landmarkMode;
        this.contourMode = contourMode;
        this.classificationMode = classificationMode;
        this.performanceMode = performanceMode;
        this.tracking = tracking;
        this.minFaceSize = minFaceSize;
    }
}

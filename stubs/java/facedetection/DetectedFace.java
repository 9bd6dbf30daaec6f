// Stand-in for ML Kit's Face: its bounding box and its contours (FaceContour: type 1..15 and points).
package facedetection;

import android.graphics.PointF;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class DetectedFace {
    public final Rect boundingBox;
    private final List<Contour> contours;

    public DetectedFace(Rect boundingBox, List<Contour> contours) {
        this.boundingBox = boundingBox;
        this.contours = contours;
    }

    /** All contours of the face; empty when the detector was not asked for contours. */
    public List<Contour> landmarks() {
        return contours;
    }

    public static final class Contour {
        private final int type;
        private final List<PointF> points = new ArrayList<>();

        public Contour(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public List<PointF> getPoints() {
            return points;
        }
    }
}

// Stand-in for ML Kit's FaceLandmark: a landmark type and its position.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

public final class FaceLandmark {
    public final int type;
    public final PointF position;

    public FaceLandmark(int type, PointF position) {
        this.type = type;
        this.position = position;
    }
}

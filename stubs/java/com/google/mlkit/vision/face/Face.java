// Stand-in for ML Kit's Face on camera frames: the bounding box, tracking id, eye-open and smiling
// probabilities (-1 when not classified), Euler angles and landmarks by type.
package com.google.mlkit.vision.face;

import android.graphics.Rect;
import android.util.SparseArray;

public final class Face {
    public final Rect boundingBox;
    public int trackingId = -1;
    public float rightEyeOpenProbability = -1f;
    public float leftEyeOpenProbability = -1f;
    public float smilingProbability = -1f;
    public float headEulerAngleX;
    public float headEulerAngleY;
    public float headEulerAngleZ;
    public final SparseArray<FaceLandmark> landmarks = new SparseArray<>();

    public Face(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }
}

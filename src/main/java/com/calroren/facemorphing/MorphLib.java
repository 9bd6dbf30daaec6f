package com.calroren.facemorphing;

import android.graphics.PointF;

public abstract class MorphLib {
    private static native int[] triangulate(float[] fArr, int n);

    // Packs the points as consecutive x, y pairs for the native triangulation.
    public static int[] triangulatePoints(PointF[] points) {
        float[] coords = new float[(points.length * 2)];
        for (int i = 0; i < points.length; i++) {
            coords[i * 2] = points[i].x;
            coords[(i * 2) + 1] = points[i].y;
        }
        // The native call receives the point count, not the array length.
        return triangulate(coords, coords.length / 2);
    }

    static {
        // Runs on first use of the class, before any native call.
        System.loadLibrary("stmorphlib3");
    }
}

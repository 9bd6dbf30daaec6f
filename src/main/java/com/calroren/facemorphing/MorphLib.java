package com.calroren.facemorphing;

import android.graphics.PointF;

public abstract class MorphLib {
    private static native int[] triangulate(float[] fArr, int n);

    // Packs the points as consecutive x, y pairs for the native triangulation.
    public static int[] triangulatePoints(PointF[] pointFArr) {
        float[] fArr = new float[(pointFArr.length * 2)];
        for (int i = 0; i < pointFArr.length; i++) {
            fArr[i * 2] = pointFArr[i].x;
            fArr[(i * 2) + 1] = pointFArr[i].y;
        }
        // The native call receives the point count, not the array length.
        return triangulate(fArr, fArr.length / 2);
    }

    static {
        // Runs on first use of the class, before any native call.
        System.loadLibrary("stmorphlib3");
    }
}

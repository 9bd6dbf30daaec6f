// Stand-in for ML Kit's face detector on NV21 camera frames: turns the frame upright and hands it to the photo import's face finder (app.morph.FaceDetectorProvider).
package com.google.mlkit.vision.face.internal;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import app.morph.FaceDetectorProvider;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;
import facedetection.DetectedFace;
import vision.InputFrame;
import vision.VisionImage;

public final class FaceDetectorImpl {
    /** Pairs of ML Kit landmark type and the contour type whose centre gives it. */
    private static final int[][] LANDMARKS = {{4, 6}, {10, 7}, {6, 13}, {1, 14}, {7, 15}, {0, 11}};

    private final FaceDetectorProvider.Client client;

    public FaceDetectorImpl(FaceDetectorProvider.Client client) {
        this.client = client;
    }

    /** Detects the faces of the frame; boxes and landmarks are in the upright frame's pixels. */
    public Task<List<Face>> process(InputFrame frame) {
        return client.process(new VisionImage(upright(frame))).continueWith(Runnable::run, task -> {
            List<Face> faces = new ArrayList<>();
            for (DetectedFace found : task.getResult()) {
                Face face = new Face(new Rect(found.boundingBox));
                for (int[] pair : LANDMARKS) {
                    for (DetectedFace.Contour contour : found.landmarks()) {
                        if (contour.getType() != pair[1] || contour.getPoints().isEmpty()) continue;
                        float x = 0, y = 0;
                        for (PointF p : contour.getPoints()) {
                            x += p.x;
                            y += p.y;
                        }
                        int n = contour.getPoints().size();
                        face.landmarks.put(pair[0], new FaceLandmark(pair[0], new PointF(x / n, y / n)));
                    }
                }
                faces.add(face);
            }
            return faces;
        });
    }

    public void close() {
        client.close();
    }

    /** The NV21 frame as an ARGB bitmap, turned by the frame's rotation. */
    static Bitmap upright(InputFrame frame) {
        int w = frame.width, h = frame.height;
        byte[] d = frame.data.array();
        int o = frame.data.arrayOffset();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int lum = d[o + y * w + x] & 0xff;
                int uv = o + w * h + (y >> 1) * w + (x & ~1);
                int v = (d[uv] & 0xff) - 128, u = (d[uv + 1] & 0xff) - 128;
                argb[y * w + x] = Color.rgb(clamp(lum + 1.402f * v), clamp(lum - 0.344f * u - 0.714f * v), clamp(lum + 1.772f * u));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
        if (frame.rotation == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(frame.rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}

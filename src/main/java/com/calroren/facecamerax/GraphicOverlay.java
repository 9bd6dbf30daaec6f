/*
 * Keeps the detection graphics and the mapping from frame pixels to this view, both guarded by
 * lock, so a worker thread can change them while onDraw runs on the UI thread. setImageSourceInfo
 * records the frame size and mirroring and marks the mapping stale. The next onDraw rebuilds the
 * mapping once, then draws each graphic, which reads scaleFactor, the offsets or
 * transformationMatrix to place itself.
 */
package com.calroren.facecamerax;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import app.facedetect.GraphicBase;

/**
 * Draws the detection graphics over the camera preview. Graphics work in the pixels of the upright
 * frame; scaleFactor, offsetX/offsetY and transformationMatrix map them onto this view, which the
 * frame fills (cropped at the longer side), mirrored for the front camera.
 */
public final class GraphicOverlay extends View {
    /**
     * Guards graphics and the image fields; onDraw holds it both while it rebuilds the mapping and
     * while it draws.
     */
    public final Object lock = new Object();
    public final List<GraphicBase> graphics = new ArrayList<>();
    public final Matrix transformationMatrix = new Matrix();
    public int imageWidth;
    public int imageHeight;
    public float scaleFactor = 1.0f;
    public float offsetX;
    public float offsetY;
    public boolean mirrored;
    /**
     * Starts true so the first draw with known sizes builds the mapping; only updateTransformation
     * clears it.
     */
    public boolean layoutChanged = true;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        synchronized (lock) {
            graphics.clear();
        }
        // postInvalidate rather than invalidate, so clear and setImageSourceInfo also work from a
        // non-UI thread.
        postInvalidate();
    }

    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean mirrored) {
        synchronized (lock) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.mirrored = mirrored;
            layoutChanged = true;
        }
        postInvalidate();
    }

    /**
     * Keeps the old mapping when nothing changed or a size is still 0. Example: a 1080x1920 view
     * and a 480x640 frame give scaleFactor 1920/640 = 3 and offsetX (1920*0.75 - 1080)/2 = 180, so
     * 180 px are cut from each side.
     */
    private void updateTransformation() {
        if (!layoutChanged || imageWidth <= 0 || imageHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        float viewAspect = (float) getWidth() / getHeight();
        float imageAspect = (float) imageWidth / imageHeight;
        offsetX = 0;
        offsetY = 0;
        if (viewAspect > imageAspect) {
            scaleFactor = (float) getWidth() / imageWidth;
            offsetY = ((float) getWidth() / imageAspect - getHeight()) / 2;
        } else {
            scaleFactor = (float) getHeight() / imageHeight;
            offsetX = ((float) getHeight() * imageAspect - getWidth()) / 2;
        }
        transformationMatrix.reset();
        transformationMatrix.setScale(scaleFactor, scaleFactor);
        transformationMatrix.postTranslate(-offsetX, -offsetY);
        // Mirrors about the view centre, after the scaling and cropping.
        if (mirrored) {
            transformationMatrix.postScale(-1f, 1f, getWidth() / 2f, getHeight() / 2f);
        }
        layoutChanged = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (lock) {
            updateTransformation();
            for (GraphicBase graphic : graphics) {
                graphic.draw(canvas);
            }
        }
    }
}

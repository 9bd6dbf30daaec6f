/*
 * Draws a blue box around a detected face on a GraphicOverlay canvas. It maps the face's
 * image-space bounding box into view space with the overlay's scale factor, its mirroring and its
 * offsets.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import facedetection.DetectedFace;

import com.calroren.facecamerax.GraphicOverlay;

public final class FaceOverlayRenderer {
    /**
     * Ten pairs. Element 0 is the colour for labelPaints, and element 1 is the colour for
     * outlinePaints and fillPaints at the same index.
     */
    public static final int[][] COLOR_PAIRS = {
            {Color.BLACK, Color.WHITE},
            { Color.WHITE, Color.MAGENTA},
            {Color.BLACK, Color.LTGRAY},
            { Color.WHITE, Color.RED},
            { Color.WHITE, Color.BLUE},
            { Color.WHITE, Color.DKGRAY},
            {Color.BLACK, Color.CYAN},
            {Color.BLACK, Color.YELLOW},
            {Color.WHITE, Color.BLACK},
            {Color.BLACK, Color.GREEN}
    };

    public final Paint boxPaint;
    public final Paint[] labelPaints;
    public final Paint[] outlinePaints;
    public final Paint[] fillPaints;
    public final GraphicOverlay overlay;
    /**
     * Volatile, so a face set from another thread becomes visible to the drawing thread.
     */
    public volatile DetectedFace face;

    public FaceOverlayRenderer(GraphicOverlay overlay, DetectedFace face) {
        this.overlay = overlay;
        this.face = face;

        boxPaint = new Paint();
        boxPaint.setColor(Color.BLUE);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(5.0f);

        labelPaints = new Paint[COLOR_PAIRS.length];
        outlinePaints = new Paint[COLOR_PAIRS.length];
        fillPaints = new Paint[COLOR_PAIRS.length];

        for (int i = 0; i < COLOR_PAIRS.length; i++) {
            labelPaints[i] = new Paint();
            labelPaints[i].setColor(COLOR_PAIRS[i][0]);
            labelPaints[i].setTextSize(30.0f);

            outlinePaints[i] = new Paint();
            outlinePaints[i].setColor(COLOR_PAIRS[i][1]);
            outlinePaints[i].setStyle(Paint.Style.STROKE);
            outlinePaints[i].setStrokeWidth(5.0f);

            fillPaints[i] = new Paint();
            fillPaints[i].setColor(COLOR_PAIRS[i][1]);
            fillPaints[i].setStyle(Paint.Style.FILL);
        }
    }

    public void drawFace(Canvas canvas) {
        // The face is read once into a local, so a concurrent replacement or null cannot change it
        // partway through one draw.
        DetectedFace face = this.face;
        if (face == null) {
            return;
        }

        float x = scale(face.boundingBox.centerX());
        float y = scale(face.boundingBox.centerY());

        // Mirror horizontally when the overlay is flipped, then shift by the overlay's offsets.
        if (overlay.mirrored) {
            // For example, with scaleFactor 2, centerX 100, offsetX 20 and overlay width 1080, the
            // scaled x is 200. Mirrored, this gives 1080 - 180 = 900; unmirrored, it gives 180.
            x = overlay.getWidth() - (x - overlay.offsetX);
        } else {
            x = x - overlay.offsetX;
        }
        y = y - overlay.offsetY;

        // Half the box size is scaled around the mapped centre. A box 50 pixels wide at scale 2
        // spans 50 on each side, so at x 900 it runs from 850 to 950.
        float left = x - scale(face.boundingBox.width() / 2.0f);
        float top = y - scale(face.boundingBox.height() / 2.0f);
        float right = x + scale(face.boundingBox.width() / 2.0f);
        float bottom = y + scale(face.boundingBox.height() / 2.0f);
        canvas.drawRect(new RectF(left, top, right, bottom), boxPaint);
    }

    /**
     * Converts a length or coordinate from image pixels to overlay pixels. Offsets and mirroring
     * are applied in drawFace, not here.
     */
    public float scale(float imagePixel) {
        return imagePixel * overlay.scaleFactor;
    }
}

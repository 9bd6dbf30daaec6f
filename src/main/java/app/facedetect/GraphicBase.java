/*
 * Base for overlay graphics: each keeps the overlay it draws on, and subclasses supply draw. scale
 * converts a length by the overlay's scaleFactor; for example, 10 at factor 2.5 gives 25.
 */
package app.facedetect;

import android.graphics.Canvas;

import com.calroren.facecamerax.GraphicOverlay;

public abstract class GraphicBase {
    public final GraphicOverlay overlay;

    public GraphicBase(GraphicOverlay graphicOverlay) {
        this.overlay = graphicOverlay;
    }

    public abstract void draw(Canvas canvas);

    public final float scale(float length) {
        return length * this.overlay.scaleFactor;
    }
}

package app.graphic;

import android.graphics.Canvas;

import java.util.ArrayList;

import U1.a_2;
import app.camera.FaceOverlayRenderer;
import app.facedetect.GraphicBase;
import facedetection.DetectedFace;

import com.calroren.facecamerax.GraphicOverlay;

/**
 * The box of one face found in a preview frame, drawn over the preview by FaceOverlayRenderer.
 */
public final class FaceGraphic extends GraphicBase {
    public final a_2 face;
    public final FaceOverlayRenderer renderer;

    public FaceGraphic(GraphicOverlay overlay, a_2 face) {
        super(overlay);
        this.face = face;
        this.renderer = new FaceOverlayRenderer(overlay, new DetectedFace(face.a, new ArrayList<>()));
    }

    @Override
    public void draw(Canvas canvas) {
        renderer.drawFace(canvas);
    }
}

package app.graphic;

import android.graphics.Canvas;

import java.util.ArrayList;

import app.camera.FaceOverlayRenderer;
import app.facedetect.GraphicBase;
import facedetection.DetectedFace;

import com.calroren.facecamerax.GraphicOverlay;
import com.google.mlkit.vision.face.Face;

/**
 * The box of one face found in a preview frame, drawn over the preview by FaceOverlayRenderer.
 */
public final class FaceGraphic extends GraphicBase {
    public final Face face;
    public final FaceOverlayRenderer renderer;

    public FaceGraphic(GraphicOverlay overlay, Face face) {
        super(overlay);
        this.face = face;
        this.renderer = new FaceOverlayRenderer(overlay, new DetectedFace(face.boundingBox, new ArrayList<>()));
    }

    @Override
    public void draw(Canvas canvas) {
        renderer.drawFace(canvas);
    }
}

/*
 * Wraps a frame-processing step as a one-argument Kotlin function, so that it can be passed
 * wherever a Function1 is expected. In mode 0, invoke ignores its argument, asks the
 * FaceFrameProcessor to process its pending frame with the stored overlay, and returns Unit. Any
 * other mode does nothing and returns null.
 */
package app.facedetect;

import app.camera.FaceFrameProcessor;

import com.calroren.facecamerax.GraphicOverlay;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * mode selects what invoke does. 0 processes a pending frame with the overlay.
 */
public final class NavigationAction extends Lambda<Object> implements Function1<Object, Object> {
    public final int mode;
    public final Object overlay;
    public final Object processor;

    public NavigationAction(Object processor, int mode, Object overlay) {
        // super(1) records the function's arity as one argument.
        super(1);
        this.mode = mode;
        this.processor = processor;
        this.overlay = overlay;
    }

    @Override
    public final Object invoke(Object task) {

        switch (mode) {
            case 0: {
                ((FaceFrameProcessor) processor).processPendingFrameWithBitmap((GraphicOverlay) overlay);
                return Unit.INSTANCE;
            }
            default:
                // The app uses mode 0 only.
                return null;
        }
    }
}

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
    public final Object extra;
    public final Object value;

    public NavigationAction(Object obj, int mode, Object context) {
        super(1);
        this.mode = mode;
        this.value = obj;
        this.extra = context;
    }

    @Override
    public final Object invoke(Object obj) {

        switch (mode) {
            case 0: {
                ((FaceFrameProcessor) value).processPendingFrameWithBitmap((GraphicOverlay) extra);
                return Unit.INSTANCE;
            }
            default:
                // The app uses mode 0 only.
                return null;
        }
    }
}

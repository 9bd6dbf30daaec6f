/*
 * Pinch handling that multiplies the attacher's scale by each step's factor about the pinch focus,
 * capped at maxScale. An external scale listener can take each step first. Pinching is ignored
 * while the image is dragged away from its layout position or a fling or double-tap animation
 * runs. There is no lower bound here, so the scale can drop below fit until release.
 */
package app.face.features;

import kotlin.jvm.internal.Intrinsics;

import android.view.ScaleGestureDetector;

public final class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    public final ImageZoomAttacher attacher;

    public ScaleListener(ImageZoomAttacher attacher) {
        super();

        this.attacher = attacher;
    }


    @Override
    public boolean onScaleBegin(ScaleGestureDetector p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        return (true);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        Intrinsics.checkNotNullParameter(detector, "detector");
        // A true result from the external listener means it handled this step, and the attacher's
        // scale is left unchanged.
        if (attacher.scaleListener != null && attacher.scaleListener.onScale(detector)) {
            return (true);
        }

        // Returning false makes the detector keep accumulating the factor instead of resetting it.
        if (attacher.getDragDistance() > 0 || attacher.flinging || attacher.doubleTapping) {
            return (false);
        }

        final float scaleFactor = detector.getScaleFactor();
        final float focusX = detector.getFocusX();
        final float focusY = detector.getFocusY();

        // A factor of exactly 1 changes nothing, so the step is consumed without recomputing the
        // rectangles.
        if (detector.getScaleFactor() == 1f) {
            return (true);
        }

        final float max = attacher.maxScale;
        // For example, scale 2 with factor 1.1 gives 2.2; with maxScale 2.1 the result is held at
        // 2.1.
        final float scale = attacher.currentScale * scaleFactor;

        attacher.setScale(Math.min(max, scale), focusX, focusY);

        return (true);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
    }

}

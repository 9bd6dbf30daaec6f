/*
 * Animator callback for the double-tap zoom-in animation that holds the attacher's doubleTapping
 * flag up while it runs. While the flag is set, restoreBounds, pinch scaling and further double
 * taps do nothing. The flag is cleared on both end and cancel. On end, if the animation was aimed
 * at the minimum scale, the scale is set exactly at the tap point.
 */
package app.face.features;

import kotlin.jvm.internal.Intrinsics;

import android.animation.Animator;
import android.widget.ImageView;

public final class DoubleTapZoomListener implements Animator.AnimatorListener {

    public final float endScale;

    public final float focusX;

    public final float focusY;

    public final ImageZoomAttacher attacher;

    public final ImageView imageView;

    public DoubleTapZoomListener(ImageZoomAttacher attacher, float endScale, float focusX, float focusY, ImageView imageView) {
        super();

        this.attacher = attacher;
        this.endScale = endScale;
        this.focusX = focusX;
        this.focusY = focusY;
        this.imageView = imageView;
    }


    @Override
    public void onAnimationCancel(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        attacher.doubleTapping = false;
    }

    @Override
    public void onAnimationEnd(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        attacher.doubleTapping = false;

        // Exact float comparison, so this branch runs only when the stored target is the same
        // value as minScale.
        if (endScale == attacher.minScale) {
            // setScale recenters displayRect and then shifts it so the tap point stays in place.
            attacher.setScale(attacher.minScale, focusX, focusY);
            imageView.postInvalidate();
        }

    }

    @Override
    public void onAnimationRepeat(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");

    }

    @Override
    public void onAnimationStart(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        attacher.doubleTapping = true;
    }

}

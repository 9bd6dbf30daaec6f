/*
 * Animator callback for the animation back to fit scale. It sets doubleTapping while the animation
 * runs, so bounds correction, pinching and double taps wait for it to finish. On end, when the
 * target is minScale, it sets the scale exactly, recenters the rectangles and redraws. Cancel only
 * clears the flag.
 */
package app.face.features;

import kotlin.jvm.internal.Intrinsics;

import android.animation.Animator;
import android.widget.ImageView;

public final class ZoomResetListener implements Animator.AnimatorListener {

    public final float targetScale;

    public final ImageZoomAttacher attacher;

    public final ImageView imageView;

    public ZoomResetListener(ImageZoomAttacher attacher, float targetScale, ImageView imageView) {
        super();

        this.attacher = attacher;
        this.targetScale = targetScale;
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

        // Reaching fit scale exactly discards any float drift from the animation.
        // updateDisplayRects then recenters the image, and restoreBounds runs because
        // doubleTapping was already cleared above.
        if (targetScale == attacher.minScale) {
            attacher.currentScale = attacher.minScale;

            attacher.updateDisplayRects();
            attacher.restoreBounds(false);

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

/*
 * Animator callback for the fling animation that sets the attacher's flinging flag on start and
 * clears it on end or cancel. While the flag is set, restoreBounds and pinch scaling return early.
 * When the animation finishes normally, the image is pulled back inside its bounds at once.
 */
package app.face.features;

import kotlin.jvm.internal.Intrinsics;

import android.animation.Animator;

public final class FlingEndListener implements Animator.AnimatorListener {

    public final ImageZoomAttacher attacher;

    public FlingEndListener(ImageZoomAttacher attacher) {
        super();

        this.attacher = attacher;
    }


    @Override
    public void onAnimationCancel(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        attacher.flinging = false;
    }

    @Override
    public void onAnimationEnd(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        attacher.flinging = false;
        // This runs after the flag is cleared, because restoreBounds returns early while flinging
        // is true. A cancelled fling skips this step; the touch that cancels it leads to its own
        // bounds handling on release.
        attacher.restoreBounds(false);
    }

    @Override
    public void onAnimationRepeat(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
    }

    @Override
    public void onAnimationStart(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        attacher.flinging = true;
    }

}

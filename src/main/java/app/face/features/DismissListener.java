/*
 * Animator callback for the image view's return animation, started when a short drag at minimum
 * scale is released. Start, repeat and cancel only check their argument; on end, if the attacher
 * has an OnZoomUpdateListener set, it only checks that the stored image view is non-null.
 */
package app.face.features;

import kotlin.jvm.internal.Intrinsics;

import android.animation.Animator;
import android.widget.ImageView;

public final class DismissListener implements Animator.AnimatorListener {

    public final ImageView imageView;

    public final ImageZoomAttacher attacher;

    public DismissListener(ImageZoomAttacher attacher, ImageView imageView) {
        super();

        this.attacher = attacher;
        this.imageView = imageView;
    }


    @Override
    public void onAnimationCancel(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");

    }

    @Override
    public void onAnimationEnd(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");
        if (attacher.listener != null) {
            Intrinsics.checkNotNullParameter(imageView, "view");
        }
    }

    @Override
    public void onAnimationRepeat(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");

    }

    @Override
    public void onAnimationStart(Animator p0) {
        Intrinsics.checkNotNullParameter(p0, "p0");

    }

}

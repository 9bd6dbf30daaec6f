package ui.listener;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.face.features.ImageZoomAttacher;

/**
 * Runs on each frame of the slide back after a short vertical drag: the container's background,
 * which the attacher keeps at full alpha otherwise, fades with the drag distance still left.
 */
public final class ZoomUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final ImageZoomAttacher attacher;

    public final ImageView imageView;

    public final int kind;

    public ZoomUpdateListener(ImageZoomAttacher attacher, ImageView imageView, int kind) {
        super();

        this.attacher = attacher;
        this.imageView = imageView;
        this.kind = kind;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final ViewGroup viewGroup = (ViewGroup) attacher.viewGroupRef.get();
        final Drawable background = viewGroup != null ? viewGroup.getBackground() : null;
        if (background == null || attacher.dismissDistance <= 0) {
            return;
        }
        // For example, half of dismissDistance left gives alpha 127.
        final float left = Math.min(1f, attacher.getDragDistance() / attacher.dismissDistance);
        background.setAlpha((int) (255 * (1f - left)));
    }

}

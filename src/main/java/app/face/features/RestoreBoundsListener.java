/*
 * Animator listener that moves the attacher's displayRect from the start position to the end
 * position, then redraws the image view and rebuilds its matrix on every frame.
 */
package app.face.features;

import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

/**
 * Slides displayRect from start to end as the animator runs from 0 to 1 (restoreBounds).
 */
public final class RestoreBoundsListener implements ValueAnimator.AnimatorUpdateListener {

    public final ImageZoomAttacher attacher;

    public final RectF start;

    public final RectF end;

    public final ImageView imageView;

    public RestoreBoundsListener(ImageZoomAttacher attacher, RectF start, RectF end, ImageView imageView) {
        super();

        this.attacher = attacher;
        this.start = start;
        this.end = end;
        this.imageView = imageView;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final float fraction = (Float) animation.getAnimatedValue();
        // offsetTo keeps the rect's current width and height, so only the left and top of start
        // and end are used.
        attacher.displayRect.offsetTo(
                ImageZoomAttacher.interpolate(fraction, start.left, end.left),
                ImageZoomAttacher.interpolate(fraction, start.top, end.top));
        ViewCompat.postInvalidateOnAnimation(imageView);
        // Called after the rect has moved, so the matrix is built from the new position.
        attacher.updateMatrix();
    }

}

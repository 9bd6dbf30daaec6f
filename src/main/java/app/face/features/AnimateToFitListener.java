package app.face.features;

import android.animation.ValueAnimator;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

/**
 * Moves the scale from scale to fitScale and the left and top of displayRect from (x, y) to
 * (endX, endY) as the animator runs from 0 to 1 (animateToFit).
 */
public final class AnimateToFitListener implements ValueAnimator.AnimatorUpdateListener {

    public final ImageZoomAttacher attacher;

    public final float scale;

    public final float fitScale;

    public final float x;

    public final float endX;

    public final float y;

    public final float endY;

    public final ImageView imageView;

    public AnimateToFitListener(ImageZoomAttacher attacher, float scale, float fitScale, float x, float endX, float y, float endY, ImageView imageView) {
        super();

        this.attacher = attacher;
        this.scale = scale;
        this.fitScale = fitScale;
        this.x = x;
        this.endX = endX;
        this.y = y;
        this.endY = endY;
        this.imageView = imageView;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final float fraction = (Float) animation.getAnimatedValue();
        attacher.currentScale = ImageZoomAttacher.interpolate(fraction, scale, fitScale);
        // updateDisplayRects centres the rect, so the animated left and top are set afterwards.
        attacher.updateDisplayRects();
        attacher.displayRect.offsetTo(
                ImageZoomAttacher.interpolate(fraction, x, endX),
                ImageZoomAttacher.interpolate(fraction, y, endY));
        ViewCompat.postInvalidateOnAnimation(imageView);
        attacher.updateMatrix();
    }

}

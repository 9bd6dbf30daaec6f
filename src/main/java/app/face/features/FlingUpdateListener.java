package app.face.features;

import android.animation.ValueAnimator;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;

/**
 * Moves the left and top of displayRect from (x, y) to the scroller's end point (endX, endY) as
 * the fling animator runs from 0 to 1.
 */
public final class FlingUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final ImageZoomAttacher attacher;

    public final float x;

    public final float endX;

    public final float y;

    public final float endY;

    public final ImageView imageView;

    public FlingUpdateListener(ImageZoomAttacher attacher, float x, float endX, float y, float endY, ImageView imageView) {
        super();

        this.attacher = attacher;
        this.x = x;
        this.endX = endX;
        this.y = y;
        this.endY = endY;
        this.imageView = imageView;
    }


    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        final float fraction = (Float) animation.getAnimatedValue();
        attacher.displayRect.offsetTo(
                ImageZoomAttacher.interpolate(fraction, x, endX),
                ImageZoomAttacher.interpolate(fraction, y, endY));
        ViewCompat.postInvalidateOnAnimation(imageView);
        attacher.updateMatrix();
    }

}

/*
 * Gesture callbacks that turn taps, drags and flings on the image into changes to the attacher's
 * shared state. Drags and flings only act when the image is zoomed past minScale. A drag offsets
 * displayRect directly. A fling asks an OverScroller for an end point and animates there. A double
 * tap either animates back to fit or zooms to a fixed multiple of minScale. Each result reaches
 * the screen through the attacher's matrix update. An optional external gesture listener can see
 * downs, drags and single taps first, and a drag it consumes stops the default pan.
 */
package app.face.features;

import kotlin.jvm.internal.Intrinsics;

import app.morph.FloatMath;

import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.OverScroller;

import androidx.core.view.ViewCompat;

public final class GestureListener extends GestureDetector.SimpleOnGestureListener {

    public final ImageView imageView;

    public final ImageZoomAttacher attacher;

    public GestureListener(ImageZoomAttacher attacher, ImageView imageView) {
        super();

        this.imageView = imageView;
        this.attacher = attacher;
    }


    @Override
    public boolean onDown(MotionEvent ev) {
        Intrinsics.checkNotNullParameter(ev, "e");
        if (imageView == null) {
            return (false);
        }

        /*
         * Ignore the down event if outside the image view
         */

        final Rect rect = new Rect();
        imageView.getHitRect(rect);

        // getHitRect gives the view's bounds in its parent's coordinates, and the event's
        // coordinates are tested against that rectangle.
        if (!rect.contains((int) ev.getX(), (int) ev.getY())) {
            return (false);
        }

        // The external listener only sees the down event here. Its return value is ignored, and
        // this method still reports the down as handled.
        if (attacher.gestureListener != null) {
            Intrinsics.checkNotNull(attacher.gestureListener);
            attacher.gestureListener.onDown(ev);
        }

        return (true);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Intrinsics.checkNotNullParameter(e2, "e2");
        if (e1 == null) {
            return (true);
        }

        // At fit scale or below there is nothing to pan, so the fling is consumed without moving
        // anything.
        if (attacher.currentScale > attacher.minScale) {
            final ImageView imageView = (ImageView) attacher.imageViewRef.get();
            if (imageView == null) {
                return true;
            }

            final float scale = attacher.currentScale;
            // Velocity is reduced as zoom increases. For example, 6000 px/s at scale 3 becomes
            // 2000 px/s.
            velocityX /= scale;
            velocityY /= scale;

            if (velocityX != 0 || velocityY != 0) {
                // Each axis is clamped to ±8000. A fling with both velocities zero returns without
                // animating.
                velocityX = (velocityX > 8000) ? 8000 : (velocityX < -8000) ? -8000 : velocityX;
                velocityY = (velocityY > 8000) ? 8000 : (velocityY < -8000) ? -8000 : velocityY;
            }
            else {
                return (true);
            }

            final float x = attacher.displayRect.left;
            final float y = attacher.displayRect.top;

            final OverScroller scroller = attacher.scroller;
            // Stopping any earlier fling first makes getFinalX and getFinalY below describe only
            // this fling.
            scroller.forceFinished(true);
            // The scroller moves displayRect's top-left corner. On x it stays between
            // visibleRect.right minus the image width (right edges aligned) and visibleRect.left
            // (left edges aligned); y works the same way. For example, with visibleRect 0..1000
            // and a 3000-wide image, left stays in -2000..0.
            scroller.fling(
                    FloatMath.toInt(x),
                    FloatMath.toInt(y),
                    FloatMath.toInt(velocityX),
                    FloatMath.toInt(velocityY),
                    FloatMath.toInt(attacher.visibleRect.right - attacher.displayRect.width()),
                    FloatMath.toInt(attacher.visibleRect.left),
                    FloatMath.toInt(attacher.visibleRect.bottom - attacher.displayRect.height()),
                    FloatMath.toInt(attacher.visibleRect.top)
            );

            ViewCompat.postInvalidateOnAnimation(imageView);

            // Only the scroller's end point is used. The motion is replayed over 250 ms by a
            // ValueAnimator, and FlingEndListener drives the flinging flag.
            final float endX = scroller.getFinalX();
            final float endY = scroller.getFinalY();

            final ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(250);
            animator.setInterpolator(attacher.flingInterpolator);
            animator.addUpdateListener(new FlingUpdateListener(attacher, x, endX, y, endY, imageView));
            animator.addListener(new FlingEndListener(attacher));

            // Storing the animator lets the next ACTION_DOWN in onTouch cancel it.
            attacher.animator = animator;
            animator.start();
        }

        return (true);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Intrinsics.checkNotNullParameter(e2, "e2");
        // Multi-finger moves are left to the scale detector.
        if (e2.getPointerCount() != 1) {
            return (true);
        }

        final Rect rect = new Rect();
        imageView.getHitRect(rect);

        if (e1 == null) {
            return (false);
        }

        // The check uses the drag's first down point, so a drag that starts outside the view's
        // bounds is ignored even if it later enters them.
        if (!rect.contains((int) e1.getX(), (int) e1.getY())) {
            return (false);
        }

        // The external listener runs first, and returning true from it replaces the default pan.
        if (attacher.gestureListener != null && attacher.gestureListener.onScroll(e1, e2, distanceX, distanceY)) {
            return (true);
        }

        if (attacher.currentScale > attacher.minScale) {
            // scroll distances are previous minus current position, so negating them makes the
            // image follow the finger. An axis on which the image is smaller than the view does
            // not move.
            final float x = (attacher.horizontallyScrollable) ? -distanceX : 0;
            final float y = (attacher.verticallyScrollable) ? -distanceY : 0;

            attacher.displayRect.offset(x, y);
            attacher.updateMatrix();
        }

        return (true);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        // A second double tap during a zoom animation is ignored, since the animation listeners
        // set doubleTapping for its whole run.
        if (attacher.doubleTapping) {
            return true;
        }

        if (attacher.currentScale > attacher.minScale) {
            /*
             * Already scaled. Let us go back to min scale level
             */
            attacher.animateToFit(false);
        }
        else {
            /*
             * Not scaled at all. Let us zoom in (half of five times the min scale)
             */
            final ImageView imageView = (ImageView) attacher.imageViewRef.get();
            if (imageView == null) {
                return (true);
            }

            final float startScale = attacher.currentScale;
            // With zoomRatio 0.5 the target is 2.5 × minScale. For example, a fit scale of 0.4
            // zooms to 1.0.
            final float endScale = attacher.zoomRatio * (attacher.minScale * 5.0F);
            final float startX = e.getX();
            final float startY = e.getY();

            final ValueAnimator animator = ValueAnimator.ofFloat(startScale, endScale);
            animator.setDuration(375);
            animator.setInterpolator(attacher.accelerateInterpolator);
            animator.addUpdateListener(new ZoomAnimationListener(attacher, startX, startY, imageView));
            // This animator is not stored in attacher.animator, so the ACTION_DOWN that follows a
            // double tap does not cancel it.
            animator.addListener(new DoubleTapZoomListener(attacher, endScale, startX, startY, imageView));

            animator.start();
        }

        return (true);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        if (attacher.gestureListener != null) {
            Intrinsics.checkNotNull(attacher.gestureListener);
            if (attacher.gestureListener.onSingleTapUp(e)) {
                return true;
            }
        }

        // Without an external listener, or when it declines, the tap is reported as not handled.
        return (false);
    }

}

/*
 * Pinch, drag, fling and double-tap zoom for an ImageView. It works by keeping the image's
 * on-screen rectangle (displayRect) and scale, and rebuilding the view's image matrix from them
 * after every touch event. It receives touches on the surrounding ViewGroup and passes them to a
 * ScaleGestureDetector and a GestureDetector. Their listeners change currentScale and displayRect
 * and start animations whose listeners set the flinging and doubleTapping flags. Layout changes
 * measure the drawable and set the fit, current and maximum scales. When a drag at fit scale is
 * released, the image is either animated back or, past a 96 dp threshold, the attacher detaches
 * itself from the ViewGroup.
 */
package app.face.features;

import kotlin.jvm.internal.Intrinsics;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.OverScroller;

import java.lang.ref.WeakReference;

import ui.listener.ZoomUpdateListener;
import ui.zoom.OnZoomUpdateListener;

public final class ImageZoomAttacher implements View.OnTouchListener, View.OnLayoutChangeListener {

    public static final DecelerateInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();


    /**
     * Weak references to the container and image. Both are cleared when the image is dismissed,
     * after which onTouch, onLayoutChange, updateMatrix and the animation helpers return early.
     */
    public final WeakReference viewGroupRef;

    public OnZoomUpdateListener listener;

    public final WeakReference imageViewRef;

    /**
     * Starts as an empty animator so ACTION_DOWN can call cancel before any animation has run.
     * Fling, bounds and release-to-fit animations are stored here.
     */
    public ValueAnimator animator = new ValueAnimator();

    /**
     * Intersection of viewRect with the centered displayRect, set only in updateDisplayRects.
     * restoreBounds treats it as the area the panned image should keep covered.
     */
    public RectF visibleRect = new RectF();

    /**
     * Where the scaled image is drawn in view coordinates. Panning, flinging and setScale move it,
     * and updateMatrix maps the bitmap onto its center.
     */
    public RectF displayRect = new RectF();

    public float maxScale = 1;

    public float imageHeight;

    public GestureDetector.OnGestureListener gestureListener;

    public ScaleGestureDetector.OnScaleGestureListener scaleListener;

    /**
     * Scale of the bitmap on screen. Pinching can push it below minScale, because only the upper
     * bound is capped; releasing then animates back to fit.
     */
    public float currentScale = 1;

    public float imageWidth;

    /**
     * Scale that fits the whole image inside the padded view, set in onLayoutChange. Exact
     * equality with currentScale marks the "not zoomed" state used by onTouch.
     */
    public float minScale = 1;

    public RectF viewRect = new RectF();

    /**
     * Multiplies five times minScale to give the double-tap target, which is 2.5 × minScale.
     */
    public final float zoomRatio = 0.5F;

    public boolean doubleTapping;

    public boolean flinging;

    /**
     * Image view's Y at the last layout. getDragDistance measures vertical movement from it.
     */
    public float initialY;

    public final Matrix drawMatrix = new Matrix();

    public final Rect hitRect = new Rect();

    public final OverScroller scroller;

    public boolean verticallyScrollable = true;

    public final ScaleGestureDetector scaleDetector;

    public final GestureDetector gestureDetector;

    public boolean horizontallyScrollable = true;

    /**
     * The fling, scroll and release-to-fit interpolators all point to this one static decelerate
     * instance. Only accelerateInterpolator is separate.
     */
    public final DecelerateInterpolator interpolator = DECELERATE_INTERPOLATOR;

    public final DecelerateInterpolator flingInterpolator = interpolator;

    public final DecelerateInterpolator decelerateInterpolator = flingInterpolator;

    /**
     * Distance equal to 96 dp, set on layout. A release at fit scale dragged further than this
     * dismisses the image.
     */
    public float dismissDistance;

    public final AccelerateDecelerateInterpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();

    public final DecelerateInterpolator scrollInterpolator = decelerateInterpolator;

    public ImageZoomAttacher(ImageView imageView, ViewGroup viewGroup) {
        super();
        Intrinsics.checkNotNullParameter(imageView, "imageView");

        final ScaleGestureDetector.OnScaleGestureListener scaleListener = new ScaleListener(this);
        final GestureDetector.OnGestureListener gestureListener = new GestureListener(this, imageView);

        final Drawable drawable = viewGroup.getBackground();
        if (drawable != null) {
            drawable.setAlpha(255);
        }

        // Touches are taken on the container rather than the image, so a gesture starting anywhere
        // in the container reaches the detectors.
        viewGroup.setOnTouchListener(this);
        viewGroup.addOnLayoutChangeListener(this);

        imageView.setImageMatrix(null);
        imageView.setY(0);
        imageView.animate().cancel();
        // MATRIX scale type is required for setImageMatrix in updateMatrix to control drawing. The
        // matrix, Y offset and any running view animation are reset first.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);

        Context context = viewGroup.getContext();
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
        gestureDetector = new GestureDetector(context, gestureListener);

        scroller = new OverScroller(context);

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, viewGroup.getResources().getDisplayMetrics());

        imageViewRef = new WeakReference<>(imageView);
        viewGroupRef = new WeakReference<>(viewGroup);
    }


    /**
     * Rebuilds viewRect, displayRect and visibleRect from the padded view size and currentScale,
     * always placing the image at the view center; this discards any pan offset. For example, a
     * 1000×2000 view with a 500×500 image at scale 2 gives displayRect (0,500)-(1000,1500). It is
     * horizontally scrollable (1000 is not less than 1000) but not vertically scrollable.
     */
    public void updateDisplayRects() {
        ImageView imageView = (ImageView) imageViewRef.get();
        if (imageView == null) {
            return;
        }

        final float left = imageView.getPaddingLeft();
        final float top = imageView.getPaddingTop();
        final float right = imageView.getWidth() - imageView.getPaddingRight();
        final float bottom = imageView.getHeight() - imageView.getPaddingBottom();

        viewRect = new RectF(left, top, right, bottom);

        final float scaledWidth = imageWidth * currentScale;
        final float scaledHeight = imageHeight * currentScale;

        final float displayRectLeft = viewRect.centerX() - scaledWidth * 0.5F;
        final float displayRectTop = viewRect.centerY() - scaledHeight * 0.5F;
        final float displayRectRight = viewRect.centerX() + scaledWidth * 0.5F;
        final float displayRectBottom = viewRect.centerY() + scaledHeight * 0.5F;

        displayRect = new RectF(displayRectLeft, displayRectTop, displayRectRight, displayRectBottom);

        // Intersection of the view and the centered image. If the image is smaller on an axis,
        // this is the image's own extent on that axis.
        final float visibleRectLeft = Math.max(viewRect.left, displayRect.left);
        final float visibleRectTop = Math.max(viewRect.top, displayRect.top);
        final float visibleRectRight = Math.min(viewRect.right, displayRect.right);
        final float visibleRectBottom = Math.min(viewRect.bottom, displayRect.bottom);

        visibleRect = new RectF(visibleRectLeft, visibleRectTop, visibleRectRight, visibleRectBottom);

        horizontallyScrollable = true;
        verticallyScrollable = true;

        if (displayRect.width() < viewRect.width()) {
            horizontallyScrollable = false;
        }

        if (displayRect.height() < viewRect.height()) {
            verticallyScrollable = false;
        }
    }

    /**
     * Absolute vertical offset of the image view from where layout placed it. It is 0 when the
     * view is gone.
     */
    public float getDragDistance() {
        final ImageView imageView = (ImageView) imageViewRef.get();
        final float y = imageView != null ? imageView.getY() : 0f;
        return Math.abs(y - initialY);
    }

    /**
     * Moves displayRect so it again covers visibleRect, either instantly or over 250 ms. It does
     * nothing while a fling or double-tap animation is running, because those listeners call it
     * themselves or reset the scale when they finish.
     */
    public void restoreBounds(boolean animate) {
        final ImageView imageView = (ImageView) imageViewRef.get();
        if (imageView == null) {
            return;
        }

        if (flinging || doubleTapping) {
            return;
        }

        // Each edge where the image has moved inside visibleRect adds the shift needed to close
        // the gap. For example, visibleRect.left 0 and displayRect.left 50 give x = -50.
        final PointF point = new PointF();

        /* Restore bounds if contained inside view for
         * any viewable rect.
         */

        if (visibleRect.left < displayRect.left) {
            point.x += visibleRect.left - displayRect.left;
        }

        if (visibleRect.top < displayRect.top) {
            point.y += visibleRect.top - displayRect.top;
        }

        if (visibleRect.right > displayRect.right) {
            point.x += visibleRect.right - displayRect.right;
        }

        if (visibleRect.bottom > displayRect.bottom) {
            point.y += visibleRect.bottom - displayRect.bottom;
        }

        if (point.x == 0 && point.y == 0) {
            return;
        }

        if (animate) {
            // On axes that cannot scroll, the correction is applied at once and only the remaining
            // axis is animated.
            if (!verticallyScrollable) {
                displayRect.offset(0, point.y);
                point.y = 0;
            }
            if (!horizontallyScrollable) {
                displayRect.offset(point.x, 0);
                point.x = 0;
            }

            final RectF start = new RectF(displayRect);
            final RectF end = new RectF(displayRect);
            end.offset(point.x, point.y);

            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(250);
            valueAnimator.setInterpolator(scrollInterpolator);
            valueAnimator.addUpdateListener(new RestoreBoundsListener(this, start, end, imageView));

            animator = valueAnimator;
            valueAnimator.start();
        }
        else {
            // No matrix update here. The callers update the matrix afterward or redraw.
            displayRect.offset(point.x, point.y);
        }
    }

    /**
     * Maps the bitmap onto displayRect. It moves the bitmap's center to the origin, scales it,
     * then moves it to displayRect's center. For example, a 500×500 image at scale 2 with center
     * (500,1000) ends up spanning (0,500)-(1000,1500).
     */
    public void updateMatrix() {
        final ImageView imageView = (ImageView) imageViewRef.get();
        if (imageView == null) {
            return;
        }

        final Matrix matrix = drawMatrix;
        matrix.reset();
        matrix.postTranslate(-imageWidth / 2, -imageHeight / 2);
        matrix.postScale(currentScale, currentScale);
        matrix.postTranslate(displayRect.centerX(), displayRect.centerY());

        imageView.setImageMatrix(matrix);
    }

    /**
     * Linear blend. For example, fraction 0.5 between 10 and 30 gives 20.
     */
    public static float interpolate(float fraction, float start, float end) {
        return start + (end - start) * fraction;
    }

    /**
     * Animates scale and the top-left corner from their current values to minScale with the image
     * centered, over 375 ms. ZoomResetListener sets doubleTapping during the run and fixes the
     * final scale exactly.
     */
    public void animateToFit(boolean decelerate) {
        final ImageView imageView = (ImageView) imageViewRef.get();
        if (imageView == null) {
            return;
        }

        final float scale = currentScale;
        final float fitScale = minScale;
        final float x = displayRect.left;
        final float y = displayRect.top;
        // Top-left corner of the image when it is centered at fit scale.
        final float endX = viewRect.centerX() - (imageWidth * minScale) * 0.5F;
        final float endY = viewRect.centerY() - (imageHeight * minScale) * 0.5F;

        final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(375);
        animator.setInterpolator(decelerate ? decelerateInterpolator : accelerateInterpolator);
        animator.addUpdateListener(new AnimateToFitListener(this, scale, fitScale, x, endX, y, endY, imageView));
        animator.addListener(new ZoomResetListener(this, fitScale, imageView));
        // A release's animation is kept so the next touch stops it; a double tap's starts on that
        // very touch, so it is not.
        if (decelerate) {
            this.animator = animator;
        }

        animator.start();
    }

    /**
     * Zooms to scale while keeping the focal point over the same spot of the image. The focus is
     * clamped into visibleRect, and it lands at the same relative position in the new rectangle.
     * For example, lastRect 0..100 with focus 50 becomes -50..150 at double size, so newFocusX =
     * 200·50/100 − 50 = 50 and dx = 0.
     */
    public void setScale(float scale, float focalX, float focalY) {
        currentScale = scale;

        // Copied before updateDisplayRects replaces displayRect, so the old position is kept for
        // the proportional mapping.
        final RectF lastRect = new RectF(displayRect);

        updateDisplayRects();

        final RectF rect = displayRect;

        final float focusX = Math.max(Math.min(focalX, visibleRect.right), visibleRect.left);
        final float focusY = Math.max(Math.min(focalY, visibleRect.bottom), visibleRect.top);

        final float lastWidth = lastRect.right - lastRect.left;
        // A zero-width old rectangle gives a mapped focus of 0 rather than dividing by zero.
        final float newFocusX = (lastWidth == 0) ? 0 : (rect.right - rect.left) * (focusX - lastRect.left) / lastWidth + rect.left;

        final float lastHeight = lastRect.bottom - lastRect.top;
        final float newFocusY = (lastHeight == 0) ? 0 : (rect.bottom - rect.top) * (focusY - lastRect.top) / lastHeight + rect.top;

        final float dx = focusX - newFocusX;
        final float dy = focusY - newFocusY;

        displayRect.offset(dx, dy);
    }


    /**
     * On each container layout, it takes the drawable size (bitmap pixels when it is a
     * BitmapDrawable, otherwise intrinsic size) and resets the scale to fit. It also records the
     * start Y and dismiss distance and redraws. The fit step is skipped while the view is
     * unmeasured or has no drawable.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        final ImageView imageView = (ImageView) imageViewRef.get();
        if (imageView == null) {
            return;
        }

        final ViewGroup viewGroup = (ViewGroup) viewGroupRef.get();
        if (viewGroup == null) {
            return;
        }

        final ImageView imageView2 = (ImageView) imageViewRef.get();

        if (imageView2 != null) {
            // The container's new bounds in its parent. The release branch in onTouch animates the
            // image back to this top.
            hitRect.set(left, top, right, bottom);

            final ImageView imageView3 = (ImageView) this.imageViewRef.get();
            final Drawable drawable;
            if (imageView3 != null) {
                drawable = imageView3.getDrawable();
            }
            else {
                drawable = null;
            }

            final BitmapDrawable bitmapDrawable;
            if (drawable instanceof BitmapDrawable) {
                bitmapDrawable = (BitmapDrawable) drawable;
            }
            else {
                bitmapDrawable = null;
            }

            final Bitmap bitmap;
            if (bitmapDrawable != null) {
                bitmap = bitmapDrawable.getBitmap();
            }
            else {
                bitmap = null;
            }

            int width = imageView2.getWidth();
            int height = imageView2.getHeight();
            if (width != 0 && height != 0 && drawable != null) {
                imageWidth = bitmap != null ? bitmap.getWidth() : drawable.getIntrinsicWidth();
                imageHeight = bitmap != null ? bitmap.getHeight() : drawable.getIntrinsicHeight();

                final float fitScale;

                final float viewWidth = imageView2.getWidth() - imageView2.getPaddingLeft() - imageView2.getPaddingRight();
                final float viewHeight = imageView2.getHeight() - imageView2.getPaddingTop() - imageView2.getPaddingBottom();

                // Fits by width when the view is relatively taller than the image, otherwise by
                // height. For example, a 1000×2000 view (ratio 2) with a 500×500 image (ratio 1)
                // uses 1000/500 = 2.
                if (viewHeight / viewWidth > imageHeight / imageWidth) {
                    fitScale = viewWidth / imageWidth;
                }
                else {
                    fitScale = viewHeight / imageHeight;
                }

                minScale = fitScale;
                currentScale = fitScale;
                // Maximum zoom is five times the fit scale.
                maxScale = fitScale * 5;

                updateDisplayRects();
                restoreBounds(false);

                imageView2.invalidate();
            }

        }

        // Baseline for getDragDistance. It is reset on every layout, so distance counts from the
        // latest layout position.
        initialY = imageView.getY();

        if (imageView != null) {
            dismissDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, imageView.getContext().getResources().getDisplayMetrics());
        }

        final Drawable bgDrawable = viewGroup.getBackground();
        if (bgDrawable != null) {
            bgDrawable.setAlpha(255);
        }

        updateMatrix();
        imageView.postInvalidate();
    }


    // region Listener Overrides

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (event == null) {
            return false;
        }

        final ImageView imageView = (ImageView) imageViewRef.get();
        if (imageView == null) {
            return (false);
        }

        ViewGroup viewGroup = (ViewGroup) viewGroupRef.get();
        if (viewGroup == null) {
            return (false);
        }

        // While zoomed, the parent is asked not to intercept, so pans are not taken over by an
        // enclosing scroller. At fit scale the parent may take the gesture.
        viewGroup.getParent().requestDisallowInterceptTouchEvent(!(currentScale == minScale));

        if (!imageView.isEnabled()) {
            return (false);
        }

        Boolean scaleResult = null;

        if (scaleDetector != null) {
            scaleResult = scaleDetector.onTouchEvent(event);
        }

        boolean isZoomingOut = currentScale < minScale;

        // Gesture events are passed on only when the scale detector's return value differs from
        // isInProgress, for example when it returned true with no pinch in progress. They are also
        // held back while the scale is below fit.
        if (!Intrinsics.areEqual(scaleResult, scaleDetector != null ? scaleDetector.isInProgress() : null) && !isZoomingOut) {
            if (gestureDetector != null) {
                gestureDetector.onTouchEvent(event);
            }
        }

        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new touch stops the last fling, fit or bounds animation.
                animator.cancel();
                break;

            case MotionEvent.ACTION_UP:
                // At fit scale, a release either dismisses the image or animates it back,
                // depending on how far it was dragged vertically.
                if (currentScale == minScale) {
                    if ((getDragDistance() > 0) && imageViewRef.get() != null) {
                        if (getDragDistance() > dismissDistance) {
                            ViewGroup viewGroup2 = (ViewGroup) viewGroupRef.get();
                            if (viewGroup2 != null) {
                                viewGroup2.setOnTouchListener(null);
                                viewGroup2.removeOnLayoutChangeListener(this);
                            }

                            // Clearing both references makes every later callback on this attacher
                            // return early.
                            imageViewRef.clear();
                            viewGroupRef.clear();
                        }
                        else {

                            ImageView imageView2 = (ImageView) imageViewRef.get();
                            if (imageView2 != null) {
                                // Animates the view's Y translation over 250 ms so its top returns
                                // to the container's recorded top.
                                imageView2.animate().setDuration(250).setInterpolator(interpolator).translationY(hitRect.top - imageView2.getTop())
                                        .setUpdateListener(new ZoomUpdateListener(this, imageView2, 2)).setListener(new DismissListener(this, imageView2));
                            }
                        }
                    }
                }
                else if (currentScale > minScale) {
                    // Zoomed in, the image is pulled back inside its bounds. Below fit, the zoom
                    // is animated back up to minScale.
                    restoreBounds(true);
                }
                else {
                    animateToFit(true);
                }
                break;
        }

        // The matrix is rebuilt and the view redrawn after every event, so direct displayRect
        // changes from panning and pinching show up immediately.
        updateMatrix();
        imageView.postInvalidate();
        return (true);
    }

    // endregion

}

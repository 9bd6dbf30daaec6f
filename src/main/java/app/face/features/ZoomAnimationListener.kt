/*
 * On each animation tick, applies the animated value as the zoom scale about a fixed pivot,
 * schedules a redraw of imageView, then has the zoomer rebuild its matrix.
 */
package app.face.features

import android.animation.ValueAnimator
import android.widget.ImageView
import androidx.core.view.ViewCompat

class ZoomAnimationListener(
    val zoomer: ImageZoomAttacher,
    val pivotX: Float,
    val pivotY: Float,
    val imageView: ImageView
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        val currentScale = animation.animatedValue as Float
        zoomer.setScale(currentScale, pivotX, pivotY)
        ViewCompat.postInvalidateOnAnimation(imageView)
        zoomer.updateMatrix()
    }
}

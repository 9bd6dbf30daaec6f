/*
 * Dispatches a view click by action code: 4 forwards the MainActivity target to
 * MainActivityActions.handleClick, and 5 toggles playback of a VideoFragment's GIF or video, while
 * any other code does nothing. For a stopped player with videoReady set, a click only clears that
 * flag, so playback starts on the next click.
 */
package ui.listener

import common.MainActivityActions

import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.view.View

import com.calroren.facemorphing.MainActivity
import com.calroren.facemorphing.VideoFragment

import pl.droidsonroids.gif.GifDrawable

/**
 * action selects what a click does, and target must have the type that case casts to, or the
 * cast throws.
 */
class ClickHandler(@JvmField val action: Int, @JvmField val target: Any) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            4 -> {
                val activity = this.target as MainActivity
                MainActivityActions.handleClick(activity)
            }
            5 -> {
                val fragment = this.target as VideoFragment
                if (fragment.isGifFormat) {
                    // AnimatedImageDrawable needs API 28 (P), so it is used only when the fragment
                    // supports it and the device is new enough; otherwise gifDrawable must be a
                    // GifDrawable or the cast throws.
                    if (fragment.supportsAnimatedDrawable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        val animatedDrawable = fragment.gifDrawable as AnimatedImageDrawable
                        if (animatedDrawable.isRunning()) {
                            animatedDrawable.stop()
                        } else if (fragment.videoReady) {
                            fragment.videoReady = false
                        } else {
                            animatedDrawable.start()
                        }
                    } else {
                        val gifDrawable = fragment.gifDrawable as GifDrawable
                        if (gifDrawable.isRunning()) {
                            gifDrawable.stop()
                        } else if (fragment.videoReady) {
                            fragment.videoReady = false
                        } else {
                            // reset rewinds the GIF to its first frame before start, so a stopped
                            // GIF plays from the beginning again.
                            gifDrawable.reset()
                            gifDrawable.start()
                        }
                    }
                } else {
                    // videoView!! throws NullPointerException if the fragment has no video view.
                    if (fragment.videoView!!.isPlaying()) {
                        fragment.videoView!!.pause()
                    } else if (fragment.videoReady) {
                        fragment.videoReady = false
                    } else {
                        // When playback has reached the end (position at or past duration),
                        // seeking to 0 makes start replay the video from the beginning.
                        if (fragment.videoView!!.getCurrentPosition() >= fragment.videoView!!
                                .getDuration()
                        ) {
                            fragment.videoView!!.seekTo(0)
                        }
                        fragment.videoView!!.start()
                    }
                }
            }
        }
    }
}

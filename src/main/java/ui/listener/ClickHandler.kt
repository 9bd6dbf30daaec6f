package ui.listener

import common.MainActivityActions
import morph.ItemViewHolder

import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.text.method.PasswordTransformationMethod
import android.view.View

import com.google.android.material.datepicker.m_2
import com.calroren.facemorphing.MainActivity
import com.calroren.facemorphing.VideoFragment

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.a_2

/**
 * primaryIndex selects the action, and secondaryIndex must have the type that case casts to, or
 * the cast throws.
 */
class ClickHandler(@JvmField val primaryIndex: Int, @JvmField val secondaryIndex: Any) : View.OnClickListener {
    override fun onClick(v: View) {
        when (primaryIndex) {
            0 -> {
                val clearHandler = this.secondaryIndex as ClearTextHandler
                val editText = clearHandler.editText
                if (editText != null) {
                    editText.text?.clear()
                    clearHandler.refreshState()
                }
            }
            1 -> (this.secondaryIndex as ClickDelegate).handleClick()
            2 -> {
                val toggleHandler = this.secondaryIndex as PasswordToggleHandler
                val editText = toggleHandler.editText
                if (editText != null) {
                    // The selection end is saved before the transformation method is swapped and
                    // restored afterwards. A value of -1, meaning no selection, is skipped.
                    val selectionEnd = editText.getSelectionEnd()
                    val current = toggleHandler.editText
                    if (current != null && current.getTransformationMethod() is PasswordTransformationMethod) {
                        toggleHandler.editText!!.setTransformationMethod(null)
                    } else {
                        toggleHandler.editText!!.setTransformationMethod(
                            PasswordTransformationMethod.getInstance()
                        )
                    }
                    if (selectionEnd >= 0) {
                        toggleHandler.editText!!.setSelection(selectionEnd)
                    }
                    toggleHandler.refreshState()
                }
            }
            3 -> {
                val holder = this.secondaryIndex as ItemViewHolder
                val position = holder.itemPosition()
                val context = v.context
                holder.listener.onItemClick(context, position)
            }
            4 -> {
                val activity = this.secondaryIndex as MainActivity
                MainActivityActions.handleClick(activity)
            }
            5 -> {
                val fragment = this.secondaryIndex as VideoFragment
                if (fragment.isGifFormat) {
                    // AnimatedImageDrawable needs API 28. Otherwise the drawable is expected to be
                    // a GifDrawable.
                    if (fragment.supportsAnimatedDrawable && Build.VERSION.SDK_INT >= 28) {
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
                        if (gifDrawable.b) {
                            gifDrawable.stop()
                        } else if (fragment.videoReady) {
                            fragment.videoReady = false
                        } else {
                            gifDrawable.a.execute(a_2(gifDrawable, gifDrawable))
                            gifDrawable.start()
                        }
                    }
                } else {
                    if (fragment.videoView!!.isPlaying()) {
                        fragment.videoView!!.pause()
                    } else if (fragment.videoReady) {
                        fragment.videoReady = false
                    } else {
                        // A clip that has reached its end is rewound so that start replays it.
                        if (fragment.videoView!!.getCurrentPosition() >= fragment.videoView!!
                                .getDuration()
                        ) {
                            fragment.videoView!!.seekTo(0)
                        }
                        fragment.videoView!!.start()
                    }
                }
            }
            else -> {
                // Every primaryIndex outside 0..5 ends in a thrown NullPointerException after this
                // call.
                val target = this.secondaryIndex as m_2<*>
                target.V()
                throw NullPointerException()
            }
        }
    }
}

/*
 * Shows an AlertDialog of video export settings whose controls are seeded from stored preferences,
 * and also acts as a window-insets listener that enlarges a view by the top system inset.
 * showVideoParams fills a 3×3 grid telling which frame rate (15, 30, 60) and frame size (640,
 * 1080, 2160) pairs RangeUtils.isWithin accepts for the screen aspect ratio. The grid is shared by
 * the two FrameOptionCheckedListeners on the rate and size groups, and every control goes to
 * VideoParamsConfirmListener for the OK button. Listeners are attached only after initial values
 * are set.
 */
package ui.params

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import app.morph.PreferenceUtils
import app.morph.DisplayUtils
import app.morph.RangeUtils

import morph.CancelListener
import morph.VideoParamsTarget
import morph.FormatCheckedListener
import morph.FrameOptionCheckedListener
import morph.VideoParamsConfirmListener
import morph.DurationSeekListener

import androidx.fragment.app.FragmentActivity
import kotlin.jvm.internal.Ref

import android.app.AlertDialog
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView

import com.calroren.facemorphing.R

/**
 * onApplyWindowInsets uses baseHeight and topPadding as pixel sizes with view as the View;
 * showVideoParams keeps its target in view.
 */
class VideoParamsDialog : OnApplyWindowInsetsListener {
    @JvmField var view: Any? = null
    @JvmField var baseHeight = 0
    @JvmField var topPadding = 0

    constructor() {
        // With 25 as baseHeight and an inset of 63 px, the view's height becomes 88 px.
        baseHeight = 25
    }

    /**
     * kind is not used; this constructor leaves baseHeight and topPadding at 0, so the height
     * becomes the inset alone.
     */
    constructor(kind: Int)

    // Grows the view's height and top padding by the top inset
    override fun onApplyWindowInsets(
        view: View,
        insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val topInset = insets.systemWindowInsetTop
        val targetView = this.view as View
        // A negative baseHeight skips the height change and only the top padding is adjusted.
        if (baseHeight >= 0) {
            targetView.layoutParams.height = baseHeight + topInset
            // Assigning layoutParams back makes the view request a new layout so the changed
            // height takes effect.
            targetView.layoutParams = targetView.layoutParams
        }
        targetView.setPadding(
            targetView.paddingLeft, topPadding + topInset, targetView.paddingRight, targetView.paddingBottom
        )
        return insets
    }

    fun showVideoParams(activity: FragmentActivity, target: VideoParamsTarget?) {
        view = target
        // Supported combinations of frame rate (rows) and frame size (columns)
        val supportedModes = Ref.ObjectRef<Any?>()
        val bool2dArray = mutableListOf<Array<Boolean>>()
        for (i in 0..2) {
            bool2dArray.add(Array(3) { false })
        }
        // The grid goes into an ObjectRef so both FrameOptionCheckedListeners share it.
        supportedModes.element = bool2dArray.toTypedArray()
        val fpsArray = arrayOf(15, 30, 60)
        val sizeArray = arrayOf(640, 1080, 2160)
        val aspect = DisplayUtils.getScreenAspectRatio(activity)
        for (i in 0..2) {
            val fps = fpsArray[i]
            for (j in 0..2) {
                val frameSize = sizeArray[j]
                val modes = supportedModes.element as Array<Array<Boolean>>
                // The width argument is aspect times frameSize, so an aspect of 1.5 with 640
                // passes 960, 640 and the row's fps.
                modes[i][j] = RangeUtils.isWithin(
                    (aspect * frameSize.toFloat()).toInt(),
                    frameSize, fps
                )
            }
        }
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(activity.getString(R.string.video_parameters))
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.video_params, null)
        val videoLength = dialogView.findViewById<View>(R.id.textViewVideoLength) as TextView
        videoLength.text =
                PreferenceUtils.getPrefs(activity).getInt("Videoduration",
                    4
                ).toString()
        val videoLengthSeek = dialogView.findViewById<View>(R.id.seekBarVideoLength) as SeekBar
        // Progress 0..9 stands for durations 1..10, hence the minus 1; the default 4 gives
        // progress 3.
        videoLengthSeek.max = 9
        videoLengthSeek.progress =
            PreferenceUtils.getPrefs(activity).getInt("Videoduration",
                4
            ) - 1
        val gifDitherCheckBox = dialogView.findViewById<CheckBox>(R.id.checkBoxGifdither)!!
        gifDitherCheckBox.isChecked = PreferenceUtils.getPrefs(activity).getBoolean("gifdither",
                true
            )
        val radioAsap = dialogView.findViewById<View>(R.id.radioAsap) as RadioGroup
        // If even the smallest mode (640 at 15 fps) is not supported, format 1 is forced whatever
        // the stored preference is.
        val fileFormat =
            if (!RangeUtils.isWithin((sizeArray[0].toFloat() * DisplayUtils.getScreenAspectRatio(activity)).toInt(), sizeArray[0],
                    fpsArray[0]
                )) 1 else PreferenceUtils.getPrefs(activity).getInt("file_format",
                0
            )
        // Only the value 1 selects WebP; 0 and any other stored value select GIF.
        val defaultFileFormatCheckedId =
            if (fileFormat != 0 && fileFormat == 1) R.id.radioWebp else R.id.radioGif
        // The dither checkbox is shown only when WebP starts selected; later changes are handled
        // by FormatCheckedListener.
        if (defaultFileFormatCheckedId == R.id.radioWebp) {
            gifDitherCheckBox.visibility = View.VISIBLE
        } else {
            gifDitherCheckBox.visibility = View.INVISIBLE
        }
        radioAsap.check(defaultFileFormatCheckedId)
        val radioFrameRate = dialogView.findViewById<View>(R.id.radioFrameRate) as RadioGroup
        val defaultFrameRateCheckedId: Int
        // A frame rate other than 15, 30 or 60 falls back to the 15 fps button.
        when (DisplayUtils.getFrameRate(activity)) {
            15 -> defaultFrameRateCheckedId = R.id.radio15
            30 -> defaultFrameRateCheckedId = R.id.radio30
            60 -> defaultFrameRateCheckedId = R.id.radio60
            else -> defaultFrameRateCheckedId = R.id.radio15
        }
        radioFrameRate.check(defaultFrameRateCheckedId)
        val radioFrameSize = dialogView.findViewById<View>(R.id.radioFrameSize) as RadioGroup
        // Stored framesize 0, 1 and 2 map to SD, HD and Ultra HD; any other value falls back to
        // SD.
        val defaultFrameSizeCheckedId: Int =
            when (PreferenceUtils.getPrefs(activity).getInt("framesize",
                0
            )) {
                0 -> R.id.radioSD
                1 -> R.id.radioHD
                2 -> R.id.radioUltraHDVideoLength
                else -> R.id.radioSD
            }
        radioFrameSize.check(defaultFrameSizeCheckedId)
        // The listeners are set after the initial check calls, because RadioGroup.check fires a
        // listener already set and would run them for the seeded values.
        radioAsap.setOnCheckedChangeListener(FormatCheckedListener(gifDitherCheckBox))
        radioFrameRate.setOnCheckedChangeListener(FrameOptionCheckedListener(this, radioFrameSize, supportedModes, radioFrameRate,
            activity, 0))
        radioFrameSize.setOnCheckedChangeListener(FrameOptionCheckedListener(this, radioFrameRate, supportedModes, radioFrameSize,
            activity, 1))
        val videoLoopCheckBox = dialogView.findViewById<View>(R.id.checkboxloop) as CheckBox
        videoLoopCheckBox.isChecked =
                PreferenceUtils.getPrefs(activity).getBoolean("Videoloop",
                    false
                )
        val initialFrameCheckBox = dialogView.findViewById<View>(R.id.checkboxinitial) as CheckBox
        initialFrameCheckBox.isChecked =
                PreferenceUtils.getPrefs(activity).getBoolean("include_initial",
                    false
                )
        val fileNameEditText = dialogView.findViewById<View>(R.id.editText_filename) as EditText
        var defaultFileName: String? = PreferenceUtils.getPrefs(activity).getString("output_file_name", "Morph")
        // getString returns the default when the key is absent, so null is possible only from a
        // stored null; it is replaced with the same default.
        if (defaultFileName == null) {
            defaultFileName = "Morph"
        }
        fileNameEditText.setText(defaultFileName)
        videoLengthSeek.setOnSeekBarChangeListener(DurationSeekListener(videoLength))
        val confirmListener = VideoParamsConfirmListener(
            activity,
            videoLengthSeek,
            radioAsap,
            gifDitherCheckBox,
            radioFrameRate,
            this,
            radioFrameSize,
            videoLoopCheckBox,
            initialFrameCheckBox,
            fileNameEditText
        )
        builder.setView(dialogView)
            .setPositiveButton(android.R.string.ok, confirmListener)
            .setNegativeButton(android.R.string.cancel, CancelListener())
        // show builds the dialog and displays it; the chosen values are read only by
        // VideoParamsConfirmListener when OK is pressed.
        builder.show()
    }
}

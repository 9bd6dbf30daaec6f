/*
 * Renders the morph sequence into an animated GIF or an MP4, shows the result in this fragment,
 * and lets the user save, share or tune it. startLoading picks the format and runs a LoadingTask
 * on a new thread. The generate methods reuse the existing output file when needsRegeneration
 * allows it. Otherwise they render every frame through ZoomConstants.defaults and post progress
 * and preview tasks back with runOnUiThread. outputPath, set once generation starts, is the file
 * that the save, share and copy code read, and isBusy keeps save and share inert while it is true.
 */
package com.calroren.facemorphing

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import encoder.EncoderConfig
import app.face.features.FragmentHolder
import app.face.features.FrameSnapshot
import features.LoadingTask
import app.face.features.ProgressUpdater
import app.face.features.SlotCache
import app.face.features.VideoPreviewTask
import app.face.features.ZoomConstants
import kotlin.jvm.internal.Ref
import ui.listener.ClickHandler
import app.morph.AppUtils
import app.morph.DisplayUtils
import app.morph.RangeUtils
import morph.MediaProbe
import app.morph.PreferenceUtils
import app.morph.VideoWithAudioWriter
import ui.params.VideoParamsDialog
import pl.droidsonroids.gif.GifDrawable
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.util.concurrent.TimeUnit

/**
 * View references are filled in onViewCreated and stay null until then, so the !! uses below need
 * the layout to exist.
 */
class VideoFragment : Fragment() {

    var videoReady = false
    var videoView: VideoView? = null
    var imageView: ImageView? = null
    /**
     * Holds whichever drawable showGif created, either an AnimatedImageDrawable or a GifDrawable.
     */
    var gifDrawable: Drawable? = null
    var actionButton: ImageButton? = null
    var progressBar: ProgressBar? = null
    var statusText: TextView? = null
    /**
     * Set in startLoading; it chooses the MIME type for save and share and gates the long-time
     * notice in showProgress.
     */
    var isGifFormat = false
    /**
     * Set by generateGif when it stops early on isPaused; volatile so a write made on the worker
     * thread is seen by other threads.
     */
    @JvmField
    @Volatile
    var isCancelled = false
    /**
     * Polled once per frame by generateGif while onPause writes it from the main thread, hence
     * volatile.
     */
    @JvmField
    @Volatile
    var isPaused = false
    /**
     * Set true by startLoading; while it is true the save and share menu items do nothing.
     */
    var isBusy = false
    /**
     * Empty until generateGif or generateMp4 stores the output file's path; save, share and
     * onActivityResult read it.
     */
    var outputPath = ""
    val lock = Any()
    override fun onPause() {
        isPaused = true
        synchronized(lock) {
            isPaused = false
        }
        super.onPause()
    }

    /**
     * True on API 28 and later, where the platform AnimatedImageDrawable can play a GIF; showGif
     * uses GifDrawable from the droidsonroids library otherwise.
     */
    val supportsAnimatedDrawable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the save, share and parameter items
        // never appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_video, container, false)
    }

    override fun onViewCreated(inflatedView: View, savedInstanceState: Bundle?) {
        videoView = inflatedView.findViewById(R.id.videoView)
        imageView = inflatedView.findViewById(R.id.gifImageView)
        actionButton = inflatedView.findViewById(R.id.video_action_button)
        progressBar = inflatedView.findViewById(R.id.video_progress_bar)
        statusText = inflatedView.findViewById(R.id.video_status_text)
        // Progress values posted during generation run from 0 to 99, so a maximum of 100 reads
        // them as percentages.
        progressBar!!.max = 100
        actionButton?.setOnClickListener(ClickHandler(5, this))
        // Generation starts as soon as the views are found, since the tasks it posts update these
        // views.
        startLoading()
        val fab = requireActivity().findViewById<View>(R.id.fab_dice)
        // Hides the activity's dice button while this fragment is shown.
        fab?.visibility = View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.video_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        val mp4Mime = "video/mp4"
        // Save opens the system create-document picker; the copy itself happens in
        // onActivityResult when a URI comes back for request code 1311.
        if (itemId == R.id.action_save) {
            if (!isBusy) {
                val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.type = if (isGifFormat) "image/gif" else mp4Mime
                intent.putExtra(Intent.EXTRA_TITLE, File(outputPath).name)
                startActivityForResult(intent, 1311)
            }
        } else if (itemId == R.id.action_share) {
            if (!isBusy) {
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // The file is exposed through the app's FileProvider, whose authority is the
                // package name plus .provider, and the read-grant flag lets the receiving app open
                // that content URI.
                intent.putExtra(Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(requireContext(), "${requireActivity().packageName}.provider", File(outputPath)))
                intent.type = if (isGifFormat) "image/gif" else mp4Mime
                val chooser = Intent.createChooser(intent, "")
                val ctx = context ?: throw IllegalStateException("Fragment $this not attached to Activity")
                ContextCompat.startActivity(ctx, chooser, null)
            }
        } else if (itemId == R.id.video_params) {
            VideoParamsDialog().showVideoParams(requireActivity(), FragmentHolder(this))
        }
        // Returns false for every item, handled or not.
        return false
    }

    /**
     * Returns true when the file cannot be reused: it is missing or empty, lastvideogood is not
     * set, the stored parameter time is at or after the file's time, or doc.dat in the default
     * directory changed at or after it. With no lastparamsmodiftime stored, the default
     * Long.MAX_VALUE is always >= the file time, so the file is rebuilt.
     */
    fun needsRegeneration(file: File): Boolean {
        if (!file.exists()) return true
        if (file.length() == 0L) return true
        if (!PreferenceUtils.getPrefs(requireContext()).getBoolean("lastvideogood", false)) return true
        val fileModifiedTime = file.lastModified()
        if (PreferenceUtils.getPrefs(requireContext()).getLong("lastparamsmodiftime", Long.MAX_VALUE) >= fileModifiedTime) return true
        if (File(ZoomConstants.defaults.directory, "doc.dat").lastModified() >= fileModifiedTime) return true
        return false
    }

    /**
     * Writes the GIF in two passes over the same ratio sequence. The first pass gives every frame
     * to calcPalette, and the second starts the encoder and adds each frame. Progress is split
     * between them: the first pass reports 0 to 49 and the second 50 to 99. With 100 frames, i =
     * 99 gives 49 in the first pass and 99 in the second.
     */
    fun generateGif() {
        val file = AppUtils.getOutputFile(requireContext())
        outputPath = file.path
        if (file.exists()) {
            if (!needsRegeneration(file)) {
                // The file is still valid, so it is shown directly without rendering.
                requireActivity().runOnUiThread(VideoPreviewTask(this, file, 0))
                return
            } else {
                file.delete()
            }
        }
        val frameSize = ZoomConstants.defaults.getFrameSize(requireContext())
        val frameRate = DisplayUtils.getFrameRate(requireContext())
        val frameDuration = PreferenceUtils.getPrefs(requireContext()).getInt("Videoduration", 4)
        val videoLoop = PreferenceUtils.getPrefs(requireContext()).getBoolean("Videoloop", false)
        val includeFirstImage = PreferenceUtils.getPrefs(requireContext()).getBoolean("include_initial", false)
        val ditherEnabled = PreferenceUtils.getPrefs(requireContext()).getBoolean("gifdither", true)
        // The encoder takes dithering as an int: 1 when gifdither is on (the default) and 0 when
        // it is off.
        val ditherMode = if (ditherEnabled) 1 else 0
        val gifScale = DisplayUtils.getScreenAspectRatio(requireContext())
        val outputPathStr = file.path
        try {
            SlotCache.clear()
            // With Videoloop on, every image counts as a transition; otherwise there is one fewer.
            // For example, 5 images give 5 transitions when looping and 4 when not.
            val imageCountAdjusted = if (videoLoop) {
                ZoomConstants.defaults.images.size
            } else {
                ZoomConstants.defaults.images.size - 1
            }
            // Example: 4 transitions × 4 seconds × 15 fps = 240 frames; include_initial adds one
            // more, giving 241.
            val frameCount = imageCountAdjusted * frameDuration * frameRate
            val totalFrames = if (includeFirstImage) {
                frameCount + 1
            } else {
                frameCount
            }

            // First pass builds the palette, second pass writes the frames
            for (i in 0 until totalFrames) {
                // ratio runs from 0 up to (totalFrames - 1) / totalFrames and never reaches 1.
                val ratio = i * 1f / totalFrames
                val bitmap = ZoomConstants.defaults.renderFrame(ratio, frameSize, videoLoop, includeFirstImage, gifScale)
                // A null frame aborts the run: the failure task with code 1 is posted, the encoder
                // is ended and the cache is cleared before returning.
                if (bitmap == null) {
                    requireActivity().runOnUiThread(LoadingTask(this, 1))
                    SlotCache.clear()
                    GifAnimator.encoder.end()
                    SlotCache.clear()
                    return
                } else {
                    val encoder = GifAnimator.encoder
                    encoder.calcPalette(bitmap)
                    val percent = i * 50 / totalFrames
                    // Checked after each frame, so pausing the fragment stops the work within one
                    // frame and leaves isCancelled set for other readers.
                    if (isPaused) {
                        isCancelled = true
                        encoder.end()
                        SlotCache.clear()
                        return
                    } else {
                        requireActivity().runOnUiThread(ProgressUpdater(this, percent, 0))
                    }
                }
            }

            // Renders again with the same ratios as the palette pass, so the frames written use
            // the sequence the palette was built from.
            for (i in 0 until totalFrames) {
                val ratio = i * 1f / totalFrames
                val bitmap = ZoomConstants.defaults.renderFrame(ratio, frameSize, videoLoop, includeFirstImage, gifScale)
                if (bitmap == null) {
                    requireActivity().runOnUiThread(LoadingTask(this, 1))
                    SlotCache.clear()
                    GifAnimator.encoder.end()
                    SlotCache.clear()
                    return
                } else {
                    if (i == 0) {
                        // The encoder is started with the first frame's dimensions, so the GIF's
                        // size follows what renderFrame returns rather than frameSize directly.
                        GifAnimator.encoder.start(bitmap.width, bitmap.height, outputPathStr, frameRate, ditherMode)
                    }
                    GifAnimator.encoder.addFrame(bitmap)
                    val percent = i * 50 / totalFrames + 50
                    if (isPaused) {
                        isCancelled = true
                        GifAnimator.encoder.end()
                        SlotCache.clear()
                        return
                    } else {
                        requireActivity().runOnUiThread(ProgressUpdater(this, percent, 0))
                    }
                }
            }

            // Ending the encoder finishes the file before the preview task is posted to show it.
            GifAnimator.encoder.end()
            requireActivity().runOnUiThread(VideoPreviewTask(this, file, 2))
            SlotCache.clear()
        } catch (e: Exception) {
            // Shown as failed, as a missing frame is, and the partial file goes, since it would
            // pass for a finished one.
            GifAnimator.encoder.end()
            file.delete()
            activity?.runOnUiThread(LoadingTask(this, 1))
        } catch (e: OutOfMemoryError) {
            requireActivity().runOnUiThread(LoadingTask(this, 1))
        }
    }

    /**
     * Builds an H.264 MP4 by handing a FrameSnapshot renderer to VideoWithAudioWriter. It first
     * clears lastvideogood, so needsRegeneration rejects the file until that flag is set true
     * again. The audio source is ZoomConstants.defaults.title. An empty title means no audio, a
     * path under the default directory is read from disk, and anything else is opened as an asset
     * under Audio/.
     */
    fun generateMp4() {
        // Returns quietly when the fragment is detached, since every later step needs the context.
        if (activity == null) return
        Log.d("Video Fragment", "generateMp4: start")
        val file = AppUtils.getOutputFile(requireContext())
        Log.d("Video Fragment", "generateMp4: file $file")
        outputPath = file.path
        if (file.exists()) {
            if (!needsRegeneration(file)) {
                requireActivity().runOnUiThread(VideoPreviewTask(this, file, 1))
                return
            } else {
                file.delete()
            }
        }
        val prefsEditor = PreferenceUtils.getPrefs(requireContext()).edit()
        prefsEditor.putBoolean("lastvideogood", false)
        prefsEditor.apply()
        val audioFile = ZoomConstants.defaults.title
        val configHolder = Ref.ObjectRef<EncoderConfig>()
        val frameRateFloat = DisplayUtils.getFrameRate(requireContext()).toFloat()
        val mp4Path = file.absolutePath
        val lastPtsMicro = Ref.LongRef()
        TimeUnit.SECONDS.toMicros(1L)
        // Constructing a muxer on the path creates the output file; it is released without any
        // tracks added.
        MediaMuxer(mp4Path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).release()
        val initialDummyWidth = 320
        val initialDummyHeight = 240
        val config = EncoderConfig().apply {
            this.file = file
            this.frameRate = frameRateFloat
            this.width = initialDummyWidth
            this.height = initialDummyHeight
            this.mimeType = "video/avc"
            this.iFrameInterval = 1
            this.bitRate = 6_500_000
            this.lastPtsMicro = lastPtsMicro
            this.quality = 10
        }
        // FrameSnapshot receives the holder rather than the config, and the fields set below land
        // on the same object it reads.
        configHolder.element = config
        // Height comes from getFrameSize and width from getScaledFrameSize, replacing the 320 ×
        // 240 start values.
        config.height = ZoomConstants.defaults.getFrameSize(requireContext())
        config.width = ZoomConstants.defaults.getScaledFrameSize(requireContext())
        config.iFrameInterval = 1
        config.frameRate = DisplayUtils.getFrameRate(requireContext()).toFloat()
        // Bitrate scales a per-height base against 30 fps. For example, 1080 lines gives 4,000,000
        // at 30 fps and 2,000,000 at 15 fps, while 720 lines at 24 fps gives 2,000,000 × 24 / 30 =
        // 1,600,000.
        val baseBitrate = when {
            config.height >= 2160 -> 8_000_000
            config.height >= 1080 -> 4_000_000
            else -> 2_000_000
        }
        config.bitRate = (baseBitrate.toDouble() * config.frameRate / 30).toInt()
        val imageDuration = PreferenceUtils.getPrefs(requireContext()).getInt("Videoduration", 4)
        val videoLoop = PreferenceUtils.getPrefs(requireContext()).getBoolean("Videoloop", false)
        val includeFirstImage = PreferenceUtils.getPrefs(requireContext()).getBoolean("include_initial", false)
        // A shared float holder, so FrameSnapshot reads the same frame count used here. Example: 5
        // images, no loop, 4 s each: 4 × 4 = 16 seconds, × 15 fps = 240 frames, plus 1 with
        // include_initial = 241.
        val totalFramesHolder = Ref.FloatRef()
        totalFramesHolder.element = if (videoLoop) {
            (ZoomConstants.defaults.images.size * imageDuration).toFloat()
        } else {
            ((ZoomConstants.defaults.images.size - 1) * imageDuration).toFloat()
        }
        totalFramesHolder.element *= config.frameRate
        if (includeFirstImage) {
            totalFramesHolder.element = totalFramesHolder.element + 1f
        }
        // Output length in seconds, used to trim extracted audio; 241 frames at 15 fps is about
        // 16.07 s.
        val durationSec = totalFramesHolder.element / config.frameRate
        val frameRenderer = FrameSnapshot(totalFramesHolder, configHolder, videoLoop, includeFirstImage, this)
        SlotCache.clear()
        val progressListener = FragmentHolder(this)
        Log.d("Video Fragment", "generateMp4: audio file $audioFile")
        // An empty title gives the writer an empty audio path.
        if (audioFile.isEmpty()) {
            Log.d("Video Fragment", "generateMp4: before create video1")
            val frameRateValue = DisplayUtils.getFrameRate(requireContext())
            VideoWithAudioWriter.writeVideoWithAudioPath(
                frameRenderer,
                outputPath,
                "",
                frameRateValue,
                totalFramesHolder.element.toInt(),
                ZoomConstants.defaults.getScaledFrameSize(requireContext()),
                ZoomConstants.defaults.getFrameSize(requireContext()),
                progressListener
            )
        } else if (audioFile.indexOf(ZoomConstants.defaults.directory!!) == 0) {
            // A title starting with the default directory is treated as a file path and opened
            // through the content resolver so it can be probed for a video track.
            val audioUri = Uri.fromFile(File(audioFile))
            val pfd = requireContext().contentResolver.openFileDescriptor(audioUri, "r")!!
            val fd: FileDescriptor = pfd.fileDescriptor
            val audioFileHasVideo = MediaProbe.hasVideoTrack(fd)
            // A file that has a video track is passed to the writer by its own path.
            if (audioFileHasVideo) {
                Log.d("Video Fragment", "generateMp4: before create video2")
                val frameRateValue = DisplayUtils.getFrameRate(requireContext())
                VideoWithAudioWriter.writeVideoWithAudioPath(
                    frameRenderer,
                    outputPath,
                    audioFile,
                    frameRateValue,
                    totalFramesHolder.element.toInt(),
                    ZoomConstants.defaults.getScaledFrameSize(requireContext()),
                    ZoomConstants.defaults.getFrameSize(requireContext()),
                    progressListener
                )
            } else {
                // Otherwise the file's audio is re-encoded to an .m4a in the external cache,
                // trimmed to durationSec. In this case the frame rate comes from the Videofps
                // preference (default 15) instead of DisplayUtils.
                val cacheDir = requireContext().externalCacheDir
                val extractedAudioFile = File(cacheDir, File(audioFile).nameWithoutExtension + ".m4a")
                extractAudio(fd, extractedAudioFile.path, durationSec)
                Log.d("Video Fragment", "generateMp4: before create video3")
                val frameRateValue = PreferenceUtils.getPrefs(requireContext()).getInt("Videofps", 15)
                VideoWithAudioWriter.writeVideoWithAudioPath(
                    frameRenderer,
                    outputPath,
                    extractedAudioFile.path,
                    frameRateValue,
                    totalFramesHolder.element.toInt(),
                    ZoomConstants.defaults.getScaledFrameSize(requireContext()),
                    ZoomConstants.defaults.getFrameSize(requireContext()),
                    progressListener
                )
            }
            // Closed only after both inner branches are done with fd.
            pfd.close()
        } else {
            // Any other title names a bundled asset under Audio/, which is given to the writer as
            // a MediaExtractor instead of a path.
            val audioAsset = requireContext().assets.openFd("Audio/" + audioFile)
            val audioExtractor = MediaExtractor()
            audioExtractor.setDataSource(audioAsset)
            val frameRateValue = DisplayUtils.getFrameRate(requireContext())
            VideoWithAudioWriter.writeVideoWithAudio(
                frameRenderer,
                outputPath,
                audioExtractor,
                frameRateValue,
                totalFramesHolder.element.toInt(),
                ZoomConstants.defaults.getScaledFrameSize(requireContext()),
                ZoomConstants.defaults.getFrameSize(requireContext()),
                progressListener
            )
            audioAsset.close()
        }
        // Clears the frame cache that rendering filled.
        SlotCache.clear()
    }

    // Re-encodes the first audio track to AAC, cut to the given length in seconds
    private fun extractAudio(inputFd: FileDescriptor, outFilePath: String, maxDurationSec: Float) {
        try {
            val extractor = MediaExtractor()
            extractor.setDataSource(inputFd)
            val trackCount = extractor.trackCount
            // Only the first track whose MIME starts with audio/ is converted, and the method
            // returns after it. With no audio track, no codec or muxer is created and nothing is
            // written.
            for (trackIndex in 0 until trackCount) {
                val trackFormat = extractor.getTrackFormat(trackIndex)
                val mime = trackFormat.getString(MediaFormat.KEY_MIME)
                if (mime != null && mime.startsWith("audio/")) {
                    extractor.selectTrack(trackIndex)
                    val decoder = MediaCodec.createDecoderByType(trackFormat.getString(MediaFormat.KEY_MIME)!!)
                    decoder.configure(trackFormat, null, null, 0)
                    decoder.start()
                    // The AAC-LC output keeps the source track's sample rate, bit rate and channel
                    // count.
                    val outputFormat = MediaFormat()
                    outputFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm")
                    outputFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    outputFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE))
                    // getInteger throws when the source format lacks a key; the outer catch then
                    // hands the exception on, so the export fails instead of using no audio.
                    outputFormat.setInteger(MediaFormat.KEY_BIT_RATE, trackFormat.getInteger(MediaFormat.KEY_BIT_RATE))
                    outputFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT))
                    // Input buffers of 1 MiB give encInBuffer.put below room for a decoded buffer
                    // of up to that size.
                    outputFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 1048576)
                    val encoder = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME)!!)
                    encoder.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    encoder.start()
                    val muxer = MediaMuxer(outFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                    val info = MediaCodec.BufferInfo()
                    var inputDone = false
                    var decoderDone = false
                    var allDone = false
                    var muxerTrack = -1
                    // Each pass sends at most one compressed sample to the decoder, then drains
                    // the encoder. Only when the encoder has nothing ready does it move one
                    // decoded buffer across.
                    while (!allDone) {
                        if (!inputDone) {
                            val inIndex = decoder.dequeueInputBuffer(10000L)
                            if (inIndex >= 0) {
                                val inBuffer = decoder.getInputBuffer(inIndex)!!
                                var sampleSize = extractor.readSampleData(inBuffer, 0)
                                // Samples past the cut end the input. With maxDurationSec at 16.07
                                // the limit is about 16,070,000 µs, and any later sample is
                                // replaced by end of stream.
                                if (extractor.sampleTime > 1000000 * maxDurationSec) {
                                    sampleSize = -1
                                }
                                if (sampleSize >= 0) {
                                    decoder.queueInputBuffer(inIndex, 0, sampleSize, extractor.sampleTime, extractor.sampleFlags)
                                    extractor.advance()
                                } else {
                                    // End of stream goes in as an empty buffer; the decoder passes
                                    // the flag on, and it reaches the encoder through the copy
                                    // below.
                                    decoder.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputDone = true
                                }
                            }
                        }
                        var decoderOutputAvailable = !decoderDone
                        var encoderOutputAvailable = true
                        // Keeps looping while either codec may still have output; a
                        // TRY_AGAIN_LATER from each clears its flag.
                        while (encoderOutputAvailable || decoderOutputAvailable) {
                            val outIndex = encoder.dequeueOutputBuffer(info, 10000L)
                            if (outIndex >= 0) {
                                val outBuffer = encoder.getOutputBuffer(outIndex)
                                try {
                                    // A failed write returns the buffer and ends the whole
                                    // conversion.
                                    muxer.writeSampleData(muxerTrack, outBuffer!!, info)
                                } catch (e: Throwable) {
                                    encoder.releaseOutputBuffer(outIndex, false)
                                    allDone = true
                                    break
                                }
                                encoder.releaseOutputBuffer(outIndex, false)
                                // The encoder's end-of-stream buffer means the file is complete.
                                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    allDone = true
                                    break
                                }
                            } else if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                encoderOutputAvailable = false
                            } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                // The track is added and the muxer started on the encoder's format
                                // change, which MediaCodec reports before its first data buffer.
                                muxerTrack = muxer.addTrack(encoder.outputFormat)
                                muxer.start()
                            }
                            // Decoded data is moved only when the encoder had nothing to give, so
                            // pending encoder output is always drained first.
                            if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER && !decoderDone) {
                                val decIndex = decoder.dequeueOutputBuffer(info, 10000L)
                                if (decIndex >= 0) {
                                    val decodedBuffer = decoder.getOutputBuffer(decIndex)
                                    // Waits for a free input buffer, so no decoded data is dropped.
                                    val encInIndex = encoder.dequeueInputBuffer(-1L)
                                    val encInBuffer = encoder.getInputBuffer(encInIndex)!!
                                    encInBuffer.put(decodedBuffer)
                                    // Timestamp and flags, including end of stream, carry over
                                    // from the decoded buffer to the encoder.
                                    encoder.queueInputBuffer(encInIndex, info.offset, info.size, info.presentationTimeUs, info.flags)
                                    decoder.releaseOutputBuffer(decIndex, false)
                                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                        decoderDone = true
                                    }
                                } else if (decIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                                    decoderOutputAvailable = false
                                }
                            }
                        }
                    }
                    extractor.release()
                    decoder.stop()
                    decoder.release()
                    encoder.stop()
                    encoder.release()
                    // A stop failure is ignored so that release still runs.
                    try {
                        muxer.stop()
                    } catch (e: Throwable) {
                    }
                    muxer.release()
                    return
                }
            }
            extractor.release()
        } catch (e: Throwable) {
            throw e
        }
    }

    /**
     * Picks the format, hides both preview views, marks the fragment busy and runs LoadingTask
     * with code 0 on a new thread.
     */
    fun startLoading() {
        val ctx = requireContext()
        // The screen aspect ratio times 640, truncated; for example, 0.5 gives 320.
        val gifResMax640 = (DisplayUtils.getScreenAspectRatio(ctx) * 640).toInt()
        val noGifRequested = PreferenceUtils.getPrefs(ctx).getInt("file_format", 0) != 1
        // GIF is chosen when file_format is 1, or when isWithin rejects the scaled 640 value.
        isGifFormat = !RangeUtils.isWithin(gifResMax640, 640, 15) || !noGifRequested
        videoView?.visibility = View.INVISIBLE
        imageView?.visibility = View.INVISIBLE
        isBusy = true
        Thread(LoadingTask(this, 0)).start()
    }

    /**
     * Loads the file into imageView, starts the animation and then switches the views to preview.
     */
    fun showGif(file: File) {
        if (supportsAnimatedDrawable) {
            gifDrawable = AnimatedImageDrawable.createFromPath(file.path)
            imageView!!.setImageDrawable(gifDrawable)
            imageView!!.invalidate()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                (gifDrawable as AnimatedImageDrawable).start()
            }
        } else {
            gifDrawable = GifDrawable(file)
            imageView!!.setImageDrawable(gifDrawable)
            imageView!!.invalidate()
            (gifDrawable as GifDrawable).start()
        }
        showPreview()
    }

    /**
     * view is null before onCreateView and after onDestroyView, so the check keeps these updates
     * away from a layout that does not exist.
     */
    fun showPreview() {
        if (view != null) {
            progressBar?.visibility = View.INVISIBLE
            imageView?.visibility = View.VISIBLE
            statusText?.visibility = View.INVISIBLE
            actionButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Uses !! on progressBar and imageView, so it must run after onViewCreated. The long-time
     * notice appears only for GIF output with a non-empty audio title.
     */
    fun showProgress() {
        progressBar!!.visibility = View.VISIBLE
        imageView!!.visibility = View.INVISIBLE
        if (isGifFormat && ZoomConstants.defaults.title.isNotEmpty()) {
            statusText?.visibility = View.VISIBLE
            statusText?.setText(R.string.video_generation_may_take_a_long_time)
        }
        actionButton?.visibility = View.INVISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 1311 is the save request started from the menu.
        if (resultCode == Activity.RESULT_OK && requestCode == 1311 && data != null && data.data != null) {
            try {
                // Copies the generated file to the chosen document in 1 KiB chunks; a read of 0 or
                // -1 ends the loop.
                val input = FileInputStream(File(outputPath))
                val out = requireContext().contentResolver.openOutputStream(data.data!!)
                val buffer = ByteArray(1024)
                var bytesRead: Int
                try {
                    while (input.read(buffer).also { bytesRead = it } > 0) {
                        out?.write(buffer, 0, bytesRead)
                    }
                    out?.flush()
                } finally {
                    // Both streams close even when a write throws; the outer catch turns any
                    // failure, including opening either stream, into a toast.
                    input.close()
                    out?.close()
                }
            } catch (e: Throwable) {
                Toast.makeText(requireContext(), R.string.save_failed, Toast.LENGTH_SHORT).show()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}

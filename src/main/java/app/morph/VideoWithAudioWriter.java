/*
 * Encodes rendered frames into an H.264 MP4 file and, when audio is given, appends it looped to
 * cover the video's length. writeVideoWithAudioPath opens the audio file if its path is non-empty,
 * then writeVideoWithAudio draws each frame onto the encoder's input surface, writes encoded
 * buffers to a MediaMuxer with its own evenly spaced timestamps, drains the encoder and copies
 * audio samples. Progress and finishing steps are posted to the fragment's activity on the UI
 * thread.
 */
package app.morph;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import app.face.features.FragmentHolder;
import app.face.features.FrameSnapshot;
import app.face.features.ProgressUpdater;
import app.face.features.VideoFragmentAction;
import app.face.features.VideoPreviewTask;
import kotlin.jvm.internal.Intrinsics;

import com.calroren.facemorphing.VideoFragment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public abstract class VideoWithAudioWriter {

    /**
     * An empty audio path means a video-only file; otherwise setDataSource reads the audio file
     * first, so a bad audio path throws before the output file is created.
     */
    public static final void writeVideoWithAudioPath(final FrameSnapshot frames, final String outputFilePath, final String audioFilePath, final int frameRate, final int frameCount, int width, final int height, FragmentHolder fragmentHolder) throws IOException, InterruptedException {
        Intrinsics.checkNotNullParameter(outputFilePath, "outputFilePath");
        Intrinsics.checkNotNullParameter(audioFilePath, "audioFilePath");
        MediaExtractor audioExtractor = null;
        if (!(audioFilePath.length() == 0)) {
            audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioFilePath);
        }
        writeVideoWithAudio(frames, outputFilePath, audioExtractor, frameRate, frameCount, width, height, fragmentHolder);
    }

    /**
     * frameRate and frameCount must be nonzero, as both are divisors; a frameCount of 1 writes
     * only the first frame. Any audio comes from extractor track 0, and the extractor is released
     * here whether encoding succeeds or throws.
     */
    public static final void writeVideoWithAudio(final FrameSnapshot frames, final String outputFilePath, MediaExtractor audioExtractor, final int frameRate, final int frameCount, final int width, final int height, final FragmentHolder fragmentHolder) throws IOException, InterruptedException {
        // Set when a format-changed code has already registered the video track and started the
        // muxer, so neither happens twice.
        boolean isTrackStarted = false;
        Intrinsics.checkNotNullParameter(outputFilePath, "outputFilePath");

        Log.d("New Video", "createVideoWithAudio: output".concat(outputFilePath));

        File outputFile = new File(outputFilePath);
        // Creating the muxer creates or truncates the output file.
        MediaMuxer mediaMuxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        VideoFragment videoFragment = fragmentHolder.fragment;
        videoFragment.requireActivity().runOnUiThread(new VideoFragmentAction(videoFragment, 3));
        int audioTrackIndex = 0;
        MediaCodec videoEncoder = null;
        try {

            MediaFormat videoFormat =  MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            Intrinsics.checkNotNullExpressionValue(videoFormat, "createVideoFormat(\"video/avc\", width, height)");
            // Surface color format is needed because frames come through createInputSurface, not
            // input buffers. Bit rate and key-frame interval come from the export's EncoderConfig.
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface); //OMX_COLOR_FormatAndroidOpaque 2130708361
            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, frames.config.element.bitRate);
            // frameRate is used twice: as this format hint and, below, as the spacing of the
            // written timestamps.
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, frames.config.element.iFrameInterval);
            Log.d("New Video", "createVideoWithAudio: try to create avc encoder");
            videoEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            Intrinsics.checkNotNullExpressionValue(videoEncoder, "createEncoderByType(\"video/avc\")");
            Log.d("New Video", "createVideoWithAudio: avc encoder created");
            // MediaCodec requires this order: configure, then createInputSurface, then start; the
            // surface is the only input, so no input buffers are queued.
            videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            Surface surface = videoEncoder.createInputSurface();
            Intrinsics.checkNotNullExpressionValue(surface, "videoEncoder.createInputSurface()");
            videoEncoder.start();
            Log.d("New Video", "createVideoWithAudio: avc encoder started");
            // Added before the muxer starts, since MediaMuxer takes new tracks only before start.
            if (audioExtractor != null) {
                audioTrackIndex = mediaMuxer.addTrack(audioExtractor.getTrackFormat(0));
            }
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // Frame 0 is drawn before the first poll so the encoder has input to produce a buffer
            // from.
            Bitmap firstFrame = frames.renderFrame(0);
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(firstFrame, 0.0f, 0.0f, null);
            surface.unlockCanvasAndPost(canvas);
            // Microseconds between written frames, by integer division, e.g. 1000000 / 30 = 33333
            // at 30 fps.
            long frameDuration = TimeUnit.SECONDS.toMicros(1L) / frameRate;
            int outputBufferIndex;
            long presentationTimeOfLastAudioFrame;

            int trackIndex = 0;

            // wait for the first encoded buffer, registering the video track when the format is known
            while (true) {
                // Timeout 0 polls without blocking; on try-again-later the thread sleeps a full
                // second before polling again.
                outputBufferIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, 0);
                if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    Log.d("FrameBuilder", "createVideoWithAudio:FORMAT_CHANGED");
                    MediaFormat newFormat = videoEncoder.getOutputFormat();
                    Intrinsics.checkNotNullExpressionValue(newFormat, "videoEncoder.getOutputFormat()");
                    // The video track is added and the muxer started once the encoder reports its
                    // output format; audio was added earlier because no track can follow start.
                    trackIndex = mediaMuxer.addTrack(newFormat);
                    mediaMuxer.start();
                    isTrackStarted = true;
                } else if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Log.d("FrameBuilder", "createVideoWithAudio:index = " + outputBufferIndex);
                    Thread.sleep(1000L);
                } else {
                    // Leaves the loop on a buffer index of 0 or more, or on any other negative
                    // code.
                    break;
                }
            }
            if (outputBufferIndex < 0) {
                return;
            }
            // The first result was already a buffer, so the track is registered from the encoder's
            // current output format instead.
            if (!isTrackStarted) {
                MediaFormat outputFormat = videoEncoder.getOutputFormat();
                Intrinsics.checkNotNullExpressionValue(outputFormat, "videoEncoder.getOutputFormat()");
                trackIndex = mediaMuxer.addTrack(outputFormat);
                mediaMuxer.start();
            }
            ByteBuffer firstFrameBuffer = videoEncoder.getOutputBuffer(outputBufferIndex);
            long presentationTimeOfLastFrame = 0;
            // The first written buffer is stamped 0 whatever time the encoder gave it, and later
            // ones count up from here.
            bufferInfo.presentationTimeUs = 0;
            Intrinsics.checkNotNull(firstFrameBuffer);
            mediaMuxer.writeSampleData(trackIndex, firstFrameBuffer, bufferInfo);
            videoEncoder.releaseOutputBuffer(outputBufferIndex, false);


            // Integer percent per frame, e.g. 100 / 30 = 3 for 30 frames, and 0 for more than 100
            // frames.
            int firstProgress = 100 / frameCount;
            // A paused fragment is marked cancelled rather than updated; this method never reads
            // isCancelled, so encoding goes on.
            if (videoFragment.isPaused) {
                videoFragment.isCancelled = true;
            } else {
                videoFragment.requireActivity().runOnUiThread(new ProgressUpdater(videoFragment, firstProgress, 1));
            }
            // Frames 1 to frameCount-1 are drawn in order; lockCanvas(null) locks the whole
            // surface and unlockCanvasAndPost queues the frame for the encoder.
            for (int i = 1; i < frameCount; i++) {
                Bitmap frame = frames.renderFrame(i);
                Canvas frameCanvas = surface.lockCanvas(null);
                frameCanvas.drawBitmap(frame, 0.0f, 0.0f, null);
                surface.unlockCanvasAndPost(frameCanvas);
                // Non-blocking: at most one output buffer is written per drawn frame. If none is
                // ready, nothing is written for this frame, and the drain after the loop writes it.
                final int frameBufferIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, 0);
                if (frameBufferIndex >= 0) {
                    ByteBuffer frameBuffer = videoEncoder.getOutputBuffer(frameBufferIndex);
                    // Each written buffer takes the next frame's time, not the encoder's, e.g. the
                    // 46th at 30 fps gives 1499985 µs.
                    presentationTimeOfLastFrame += frameDuration;
                    bufferInfo.presentationTimeUs = presentationTimeOfLastFrame;
                    Intrinsics.checkNotNull(frameBuffer);
                    mediaMuxer.writeSampleData(trackIndex, frameBuffer, bufferInfo);
                    videoEncoder.releaseOutputBuffer(frameBufferIndex, false);
                }
                // Reaches at most (frameCount-1)*100/frameCount, e.g. 96 with 30 frames, so 100 is
                // never posted from this loop.
                int progress = i * 100 / frameCount;
                if (videoFragment.isPaused) {
                    videoFragment.isCancelled = true;
                } else {
                    videoFragment.requireActivity().runOnUiThread(new ProgressUpdater(videoFragment, progress, 1));
                }
            }
            // The end of input is signalled and the encoder drained, so the frames it still holds
            // are written too.
            videoEncoder.signalEndOfInputStream();
            while (true) {
                // Each poll waits up to 10 ms; every negative code, format changes included, is
                // polled again, so only a buffer flagged end-of-stream ends the loop.
                final int drainBufferIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, 10000L);
                if (drainBufferIndex < 0) {
                    continue;
                }
                // An empty buffer, such as a bare end-of-stream marker, is released unwritten and
                // does not advance the timestamp.
                if (bufferInfo.size > 0) {
                    ByteBuffer drainBuffer = videoEncoder.getOutputBuffer(drainBufferIndex);
                    presentationTimeOfLastFrame += frameDuration;
                    bufferInfo.presentationTimeUs = presentationTimeOfLastFrame;
                    Intrinsics.checkNotNull(drainBuffer);
                    mediaMuxer.writeSampleData(trackIndex, drainBuffer, bufferInfo);
                }
                videoEncoder.releaseOutputBuffer(drainBufferIndex, false);
                // bufferInfo still holds this buffer's flags after release, so the check can
                // follow it.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
            // Time of the latest audio sample written; on rewind it becomes the offset for the
            // replay.
            long audioFrameTimeUs = 0L;
            if (audioExtractor != null) {
                ByteBuffer audioBuffer = ByteBuffer.allocate(2048);
                audioExtractor.selectTrack(0);
                presentationTimeOfLastAudioFrame = 0L;
                // loop the audio track until it covers the video duration
                while (true) {
                    if (audioExtractor.readSampleData(audioBuffer, 0) >= 0) {
                        // Output time is source time plus the offset from earlier passes, e.g. on
                        // a 4 s clip's second pass a 1 s sample lands near 5 s.
                        audioFrameTimeUs = audioExtractor.getSampleTime() + presentationTimeOfLastAudioFrame;
                        bufferInfo.presentationTimeUs = audioFrameTimeUs;

                        // bufferInfo is shared with the video path, so size, offset and flags
                        // are reset for this sample.
                        bufferInfo.size = audioBuffer.limit();
                        bufferInfo.offset = 0;
                        bufferInfo.flags = audioExtractor.getSampleFlags();
                        mediaMuxer.writeSampleData(audioTrackIndex, audioBuffer, bufferInfo);
                        audioExtractor.advance();
                        // Stops once the next sample's shifted time reaches the last video
                        // timestamp, so audio ends close to where video ends.
                        if (audioExtractor.getSampleTime() + presentationTimeOfLastAudioFrame >= presentationTimeOfLastFrame) {
                            break;
                        }
                    } else {
                        // End of the audio data: the track is reselected and rewound to replay from
                        // the start, and later samples are offset.
                        audioExtractor.unselectTrack(audioTrackIndex);
                        audioExtractor.selectTrack(audioTrackIndex);
                        audioExtractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        presentationTimeOfLastAudioFrame = audioFrameTimeUs;
                    }
                }
            }

            // Encoder, extractor and muxer are torn down in that order; stopping the muxer
            // finalises the MP4, and only then is the preview posted with the file.
            videoEncoder.stop();
            videoEncoder.release();
            if (audioExtractor != null) {
                audioExtractor.release();
            }
            mediaMuxer.stop();
            mediaMuxer.release();

            File videoFile = new File(outputFilePath);
            videoFragment.requireActivity().runOnUiThread(new VideoPreviewTask(videoFragment, videoFile,3));
        } catch (Exception e) {
            e.printStackTrace();
            // What was opened is released, then the exception is rethrown unchanged, so the final
            // fragment callback below does not run.
            if (videoEncoder != null) {
                videoEncoder.release();
            }
            if (audioExtractor != null) {
                audioExtractor.release();
            }
            mediaMuxer.release();
            throw e;
        }
        // Runs only after success; any Throwable from posting is ignored, so a finished file is
        // never reported to the caller as a failure.
        try {
            videoFragment.requireActivity().runOnUiThread(new VideoFragmentAction(videoFragment,2));
        } catch (Throwable unused) {
        }
    }
}

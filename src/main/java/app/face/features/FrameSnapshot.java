package app.face.features;

import android.graphics.Bitmap;

import com.calroren.facemorphing.VideoFragment;

import app.morph.DisplayUtils;
import encoder.EncoderConfig;
import kotlin.jvm.internal.Ref;

/**
 * Renders frame i of an MP4 export of totalFrames frames, at the configured height and the
 * output's aspect, so every frame is exactly width x height.
 */
public class FrameSnapshot {
    public final Ref.FloatRef totalFrames;
    public final Ref.ObjectRef<EncoderConfig> config;
    private final boolean videoLoop;
    private final boolean includeFirstImage;
    private final VideoFragment fragment;

    public FrameSnapshot(Ref.FloatRef totalFrames, Ref.ObjectRef<EncoderConfig> config, boolean videoLoop,
                         boolean includeFirstImage, VideoFragment fragment) {
        this.totalFrames = totalFrames;
        this.config = config;
        this.videoLoop = videoLoop;
        this.includeFirstImage = includeFirstImage;
        this.fragment = fragment;
    }

    public Bitmap renderFrame(int index) {
        return ZoomConstants.defaults.renderFrame(index / totalFrames.element, config.element.height, videoLoop,
                includeFirstImage, DisplayUtils.getScreenAspectRatio(fragment.requireContext()));
    }
}

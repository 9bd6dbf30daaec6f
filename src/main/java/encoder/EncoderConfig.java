package encoder;

import java.io.File;

import kotlin.jvm.internal.Ref;

/**
 * Settings of one MP4 export: the frames are rendered at width x height, and the writer's encoder
 * takes its bit rate and key-frame interval from here.
 */
public class EncoderConfig {
    public File file;
    public float frameRate;
    public int width;
    public int height;
    public String mimeType;
    public int iFrameInterval;
    public int bitRate;
    public Ref.LongRef lastPtsMicro;
    public int quality;
}

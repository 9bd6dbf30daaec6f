package app.morph;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

public abstract class RangeUtils {
    /**
     * True when one of the device's H.264 encoders can encode width x height at fps. A device
     * without a video encoder answers false, and the app then makes GIFs.
     */
    public static final boolean isWithin(int width, int height, int fps) {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_AVC)) {
                    MediaCodecInfo.VideoCapabilities caps = info.getCapabilitiesForType(type).getVideoCapabilities();
                    if (caps != null && caps.areSizeAndRateSupported(width, height, fps)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

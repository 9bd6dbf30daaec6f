package morph;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.FileDescriptor;
import java.io.IOException;

public abstract class MediaProbe {
    /**
     * True when any track of the file is video, so the file can go to the writer as it is.
     */
    public static final boolean hasVideoTrack(FileDescriptor fd) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(fd);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) return true;
            }
            return false;
        } finally {
            extractor.release();
        }
    }
}

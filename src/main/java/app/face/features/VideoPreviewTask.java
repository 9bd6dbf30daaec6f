package app.face.features;

import android.view.View;
import android.widget.VideoView;

import com.calroren.facemorphing.VideoFragment;

import java.io.File;

import app.morph.PreferenceUtils;

/**
 * Shows a finished export: modes 0 and 2 a GIF, 1 and 3 an MP4. Modes 2 and 3 are new files, which
 * are marked good (lastvideogood) so that a later visit shows them without making them again.
 */
public class VideoPreviewTask implements Runnable {
    private final VideoFragment fragment;
    private final File file;
    private final int mode;

    public VideoPreviewTask(VideoFragment fragment, File file, int mode) {
        this.fragment = fragment;
        this.file = file;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode >= 2) {
            PreferenceUtils.getPrefs(fragment.requireContext()).edit().putBoolean("lastvideogood", true).apply();
        }
        fragment.setBusy(false);
        if (mode == 0 || mode == 2) {
            fragment.showGif(file);
        } else {
            VideoView videoView = fragment.getVideoView();
            videoView.setVideoPath(file.getPath());
            videoView.setVisibility(View.VISIBLE);
            fragment.showPreview();
            videoView.start();
        }
    }
}

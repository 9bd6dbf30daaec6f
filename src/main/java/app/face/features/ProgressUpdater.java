package app.face.features;

import com.calroren.facemorphing.VideoFragment;

/**
 * Shows the export's progress in percent. For a GIF (mode 0) it also brings up the progress view,
 * which for an MP4 (mode 1) VideoFragmentAction does once at the start.
 */
public class ProgressUpdater implements Runnable {
    private final VideoFragment fragment;
    private final int percent;
    private final int mode;

    public ProgressUpdater(VideoFragment fragment, int percent, int mode) {
        this.fragment = fragment;
        this.percent = percent;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) fragment.showProgress();
        fragment.getProgressBar().setProgress(percent);
    }
}

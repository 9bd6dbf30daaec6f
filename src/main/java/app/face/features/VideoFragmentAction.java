package app.face.features;

import com.calroren.facemorphing.VideoFragment;

/**
 * Steps of the MP4 writer on the UI thread: 3 shows the progress when encoding starts, 2 ends the
 * busy state when it is done.
 */
public class VideoFragmentAction implements Runnable {
    private final VideoFragment fragment;
    private final int mode;

    public VideoFragmentAction(VideoFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 3) {
            fragment.showProgress();
        } else if (mode == 2) {
            fragment.setBusy(false);
        }
    }
}

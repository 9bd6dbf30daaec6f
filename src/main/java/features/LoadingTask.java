package features;

import android.view.View;

import com.calroren.facemorphing.R;
import com.calroren.facemorphing.VideoFragment;

/**
 * Mode 0 makes the export on a worker thread, as a GIF or an MP4 as the fragment chose; mode 1
 * reports on the UI thread that it failed.
 */
public class LoadingTask implements Runnable {
    private final VideoFragment fragment;
    private final int mode;

    public LoadingTask(VideoFragment fragment, int mode) {
        this.fragment = fragment;
        this.mode = mode;
    }

    @Override
    public void run() {
        if (mode == 0) {
            try {
                if (fragment.isGifFormat()) {
                    fragment.generateGif();
                } else {
                    fragment.generateMp4();
                }
            } catch (Throwable e) {
                if (fragment.getActivity() != null) {
                    fragment.getActivity().runOnUiThread(new LoadingTask(fragment, 1));
                }
            }
        } else {
            fragment.setBusy(false);
            fragment.getProgressBar().setVisibility(View.INVISIBLE);
            if (fragment.getStatusText() != null) {
                fragment.getStatusText().setVisibility(View.VISIBLE);
                fragment.getStatusText().setText(R.string.export_failed);
            }
        }
    }
}

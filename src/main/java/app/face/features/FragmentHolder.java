package app.face.features;

import com.calroren.facemorphing.VideoFragment;

import morph.VideoParamsTarget;

/**
 * Hands the export screen to the MP4 writer and to the video parameters dialog, which makes the
 * export again after new parameters (unless an export is still running).
 */
public class FragmentHolder implements VideoParamsTarget {
    public final VideoFragment fragment;

    public FragmentHolder(VideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void paramsChanged() {
        if (!fragment.isBusy()) {
            fragment.startLoading();
        }
    }
}

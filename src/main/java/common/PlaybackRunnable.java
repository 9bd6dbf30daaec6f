package common;

import app.face.features.ZoomConstants;

import com.calroren.facemorphing.FirstFragment;

/**
 * One step of the morph playback: shows the next frame, wrapping at the end, and posts itself
 * again while the fragment's handler is set (stopPlayback clears it).
 */
public final class PlaybackRunnable implements Runnable {
    /**
     * Milliseconds between two frames, so one face morphs into the next in a second.
     */
    public static final long FRAME_DELAY = 50;

    public final int kind;
    public final FirstFragment fragment;

    public PlaybackRunnable(int kind, FirstFragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.handler == null || fragment.getView() == null) {
            return;
        }
        fragment.currentFrame++;
        if (fragment.currentFrame >= (ZoomConstants.defaults.images.size() - 1) * fragment.frameStep) {
            fragment.currentFrame = 0;
        }
        fragment.updatePreview();
        fragment.handler.postDelayed(this, FRAME_DELAY);
    }
}

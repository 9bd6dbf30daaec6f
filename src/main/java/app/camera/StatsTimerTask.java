package app.camera;

import java.util.TimerTask;

/**
 * Runs once a second: starts a new count of the frames FaceFrameProcessor handles in one second.
 */
public final class StatsTimerTask extends TimerTask {
    public final int mode;
    public final FaceFrameProcessor processor;

    public StatsTimerTask(int mode, FaceFrameProcessor processor) {
        this.mode = mode;
        this.processor = processor;
    }

    @Override
    public void run() {
        processor.framesThisSecond = 0;
    }
}

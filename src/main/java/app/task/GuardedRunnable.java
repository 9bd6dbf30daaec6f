package app.task;

import app.camera.GuardedExecutor;

/**
 * Runs a command handed to a GuardedExecutor, unless the executor was closed meanwhile.
 */
public final class GuardedRunnable implements Runnable {
    public final GuardedExecutor executor;
    public final int tag;
    public final Runnable command;

    public GuardedRunnable(GuardedExecutor executor, int tag, Runnable command) {
        this.executor = executor;
        this.tag = tag;
        this.command = command;
    }

    @Override
    public void run() {
        if (!executor.closed.get()) {
            command.run();
        }
    }
}

/*
 * Executor that forwards each command to the delegate wrapped in a GuardedRunnable tagged 1 for
 * mode 0 and 2 for any other mode.
 */
package app.camera;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import app.task.GuardedRunnable;

public final class GuardedExecutor implements Executor {
    public final int mode;
    /**
     * Once this is true, execute drops new commands without running them or throwing.
     */
    public final AtomicBoolean closed = new AtomicBoolean();
    public final Executor delegate;
    public GuardedExecutor(Executor delegate, int mode) {
        this.mode = mode;
        this.delegate = delegate;
    }

    @Override
    public void execute(Runnable command) {
        switch (mode) {
            case 0 -> {
                if (!closed.get()) {
                    delegate.execute(new GuardedRunnable(this, 1, command));
                }
            }
            default -> {
                if (!closed.get()) {
                    delegate.execute(new GuardedRunnable(this, 2, command));
                }
            }
        }
    }
}

// Stand-in for GMS Tasks.await as the detection code uses it: blocks until the task is complete; a failed task is left for the caller to check.
package app.morph;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;

public final class TaskWaiter {
    private TaskWaiter() {
    }

    public static <T> T await(Task<T> task) {
        try {
            return Tasks.await(task);
        } catch (ExecutionException | InterruptedException e) {
            return null;
        }
    }
}

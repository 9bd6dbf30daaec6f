package ui.listener;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlin.jvm.functions.Function1;

/**
 * Completion listener that hands the finished task to a Kotlin function.
 */
public final class CompleteListenerAdapter<T> implements OnCompleteListener<T> {
    public final Function1<Object, Object> function;

    public CompleteListenerAdapter(Function1<Object, Object> function) {
        this.function = function;
    }

    @Override
    public void onComplete(Task<T> task) {
        function.invoke(task);
    }
}

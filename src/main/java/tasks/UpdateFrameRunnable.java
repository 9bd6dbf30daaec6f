package tasks;

import androidx.recyclerview.widget.RecyclerView;

import app.face.features.ZoomConstants;

import com.calroren.facemorphing.FirstFragment;

/**
 * Runs when the preview reaches another face: the strip redraws the old and the new current item,
 * so the highlight moves, and scrolls to the new one.
 */
public final class UpdateFrameRunnable implements Runnable {
    public final int previousIndex;
    public final int kind;
    public final FirstFragment fragment;

    public UpdateFrameRunnable(int previousIndex, int kind, FirstFragment fragment) {
        this.previousIndex = previousIndex;
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        RecyclerView strip = fragment.getStripView();
        RecyclerView.Adapter adapter = strip != null ? strip.getAdapter() : null;
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        if (previousIndex >= 0 && previousIndex < count) {
            adapter.notifyItemChanged(previousIndex);
        }
        int current = ZoomConstants.defaults.currentIndex;
        if (current >= 0 && current < count) {
            adapter.notifyItemChanged(current);
            strip.scrollToPosition(current);
        }
    }
}

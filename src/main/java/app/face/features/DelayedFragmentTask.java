package app.face.features;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import com.calroren.facemorphing.FirstFragment;

/**
 * Deferred step for a FirstFragment. The kind value selects the step.
 */
public final class DelayedFragmentTask implements Runnable {
    public final int kind;
    public final FirstFragment fragment;

    public DelayedFragmentTask(FirstFragment target, int i) {
        this.kind = i;
        this.fragment = target;
    }

    @Override
    public final void run() {
        // Kinds 1, 3 and any value above 3 only dismiss the progress display. Kind 0 hides the
        // overlay and reopens the face menu.
        switch (this.kind) {
            case 0:
                FirstFragment fragment2 = this.fragment;
                Intrinsics.checkNotNullParameter(fragment2, "$progress");
                fragment2.hideOverlay();
                ZoomConstants.defaults.showFaceMenu(fragment2.requireContext(), fragment2);
                return;
            case 1:
                FirstFragment fragment3 = this.fragment;
                Intrinsics.checkNotNullParameter(fragment3, "$progress");
                fragment3.dismissProgress();
                return;
            case 2:
                FirstFragment fragment4 = this.fragment;
                Intrinsics.checkNotNullParameter(fragment4, "$progress");
                RecyclerView.Adapter adapter = fragment4.getStripView().getAdapter();
                if (adapter != null) {
                    // The whole strip is refreshed before the progress display closes.
                    adapter.notifyDataSetChanged();
                }
                fragment4.dismissProgress();
                return;
            case 3:
                FirstFragment fragment5 = this.fragment;
                Intrinsics.checkNotNullParameter(fragment5, "$progress");
                fragment5.dismissProgress();
                return;
            default:
                FirstFragment fragment = this.fragment;
                Intrinsics.checkNotNullParameter(fragment, "$progress");
                fragment.dismissProgress();
                return;
        }
    }
}

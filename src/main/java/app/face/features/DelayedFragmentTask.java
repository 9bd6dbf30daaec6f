/*
 * Runnable that performs one deferred UI step on a FirstFragment, picked by the kind fixed at
 * construction. Kind 0 hides the overlay and reopens the face menu of the shared document in
 * ZoomConstants.defaults. Kind 2 refreshes the strip adapter and then dismisses progress. Every
 * other kind only dismisses progress.
 */
package app.face.features;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import com.calroren.facemorphing.FirstFragment;

public final class DelayedFragmentTask implements Runnable {
    public final int kind;
    public final FirstFragment fragment;

    public DelayedFragmentTask(FirstFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Kinds 1, 3 and any unlisted value all do the same thing.
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(this.fragment, "$progress");
                this.fragment.hideOverlay();
                ZoomConstants.defaults.showFaceMenu(this.fragment.requireContext(), this.fragment);
                return;
            case 1:
                Intrinsics.checkNotNullParameter(this.fragment, "$progress");
                this.fragment.dismissProgress();
                return;
            case 2:
                Intrinsics.checkNotNullParameter(this.fragment, "$progress");
                // The strip may have no adapter yet, so the refresh is skipped instead of failing;
                // progress is dismissed either way.
                RecyclerView.Adapter adapter = this.fragment.getStripView().getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                this.fragment.dismissProgress();
                return;
            case 3:
                Intrinsics.checkNotNullParameter(this.fragment, "$progress");
                this.fragment.dismissProgress();
                return;
            default:
                Intrinsics.checkNotNullParameter(this.fragment, "$progress");
                this.fragment.dismissProgress();
                return;
        }
    }
}

/*
 * Two-argument callback that takes a request key and a Bundle and returns Unit, with its behavior
 * chosen by kind. Kind 0 opens the project named by the bundle's projectPath: it saves the current
 * shared document and loads a fresh one from that path. It then resets the selection and frame and
 * refreshes the strip, preview and controls. Any other kind ignores the bundle and reopens the
 * face menu of the shared document.
 */
package app.face.features;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import com.calroren.facemorphing.FirstFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class ProjectResultListener extends Lambda implements Function2 {
    public final int kind;
    public final FirstFragment fragment;

    public ProjectResultListener(FirstFragment fragment, int kind) {
        // 2 is the arity Lambda needs for a Function2.
        super(2);
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final Object invoke(Object key, Object data) {
        switch (this.kind) {
            case 0:
                String requestKey = (String) key;
                Bundle bundle = (Bundle) data;
                Intrinsics.checkNotNullParameter(requestKey, "requestKey");
                Intrinsics.checkNotNullParameter(bundle, "bundle");
                String projectPath = bundle.getString("projectPath");
                FirstFragment firstFragment = this.fragment;
                // Without projectPath the call does nothing, and the current project stays open.
                if (projectPath != null) {
                    ZoomConstants.defaults.save();
                    ZoomConstants.defaults = new MorphDocument();
                    ZoomConstants.defaults.load(projectPath);
                    RecyclerView.Adapter adapter = firstFragment.getStripView().getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    // A non-empty project selects its first image; an empty one uses -1 for no
                    // selection. The frame restarts at 0 either way.
                    if (ZoomConstants.defaults.images.size() > 0) {
                        ZoomConstants.defaults.currentIndex = 0;
                        firstFragment.currentFrame = 0;
                    } else {
                        ZoomConstants.defaults.currentIndex = -1;
                        firstFragment.currentFrame = 0;
                    }
                    firstFragment.updatePreview();
                    firstFragment.updateControls();
                }
                return Unit.INSTANCE;
            default:
                String requestKey2 = (String) key;
                Bundle bundle2 = (Bundle) data;
                Intrinsics.checkNotNullParameter(requestKey2, "requestKey");
                Intrinsics.checkNotNullParameter(bundle2, "bundle");
                ZoomConstants.defaults.showFaceMenu(this.fragment.requireContext(), this.fragment);
                return Unit.INSTANCE;
        }
    }
}

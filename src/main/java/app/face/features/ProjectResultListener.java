package app.face.features;

import android.os.Bundle;

import com.calroren.facemorphing.FirstFragment;

/**
 * Fragment result callback. Kind 0 opens the project named in the bundle; any other kind reopens
 * the face menu.
 */
public final class ProjectResultListener extends m2.d_2 implements l2.p_2 {
    public final int kind;
    public final FirstFragment fragment;

    public ProjectResultListener(FirstFragment firstFragment, int i) {
        super(2);
        this.kind = i;
        this.fragment = firstFragment;
    }

    @Override
    public final Object b(Object key, Object data) {
        switch (this.kind) {
            case 0:
                String requestKey = (String) key;
                Bundle bundle = (Bundle) data;
                m2.c.e("requestKey", requestKey);
                m2.c.e("bundle", bundle);
                String projectPath = bundle.getString("projectPath");
                FirstFragment firstFragment = this.fragment;
                // A missing projectPath leaves the open project untouched.
                if (projectPath != null) {
                    // The open project is saved first, then a fresh document is loaded so no state
                    // carries over.
                    ZoomConstants.defaults.save();
                    ZoomConstants.defaults = new MorphDocument();
                    ZoomConstants.defaults.load(projectPath);
                    l0.D_2 adapter = firstFragment.getStripView().getAdapter();
                    if (adapter != null) {
                        adapter.a.b();
                    }
                    // The first image is selected after loading. An empty project gets -1, meaning
                    // no selection. The frame restarts at 0 in both cases.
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
                return d2.e_2.c;
            default:
                String requestKey2 = (String) key;
                Bundle bundle2 = (Bundle) data;
                m2.c.e("requestKey", requestKey2);
                m2.c.e("bundle", bundle2);
                MorphDocument current = ZoomConstants.defaults;
                FirstFragment target = this.fragment;
                current.showFaceMenu(target.L(), target);
                return d2.e_2.c;
        }
    }
}

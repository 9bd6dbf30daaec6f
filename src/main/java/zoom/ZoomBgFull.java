package zoom;

import ui.zoom.OnZoomUpdateListener;

/**
 * The listener EditFragment puts into the zoom attacher; kind tells the uses of the class apart.
 */
public final class ZoomBgFull implements OnZoomUpdateListener {

    public final int kind;

    public ZoomBgFull(int kind) {
        this.kind = kind;
    }

}

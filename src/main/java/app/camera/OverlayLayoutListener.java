/*
 * Layout listener that marks the stored view's GraphicOverlay as changed on every layout pass,
 * whatever the mode.
 */
package app.camera;

import android.view.View;

public final class OverlayLayoutListener implements View.OnLayoutChangeListener {
    /**
     * Both modes flag a {@code com.calroren.facecamerax.GraphicOverlay}, the one overlay built.
     */
    public final int mode;
    public final View view;
    public OverlayLayoutListener(View view, int mode) {
        this.mode = mode;
        this.view = view;
    }
    @Override
    public void onLayoutChange(View view,
                                      int left, int top, int right, int bottom,
                                      int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (mode) {
            // The stored view is cast, not the callback's view argument. The new and old bounds
            // are ignored.
            case 0 -> ((com.calroren.facecamerax.GraphicOverlay) this.view).layoutChanged = true;
            default -> ((com.calroren.facecamerax.GraphicOverlay) this.view).layoutChanged = true;
        }
    }
}

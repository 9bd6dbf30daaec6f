package ui.listener;

import com.calroren.facecamerax.FaceCameraActivityX;

/**
 * Holds the camera screen that a taken picture is saved for.
 */
public final class PictureHolder {
    public final Object activity;

    public PictureHolder(FaceCameraActivityX activity) {
        this.activity = activity;
    }
}

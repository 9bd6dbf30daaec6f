/*
 * Handles clicks on the camera screen's buttons. Mode 0 passes the click to the activity's
 * onButtonClick. Any other mode flips the shared static cameraFacing, stops the preview's running
 * source, writes the new facing into the activity's camera source under that object's lock, and
 * then restarts the camera.
 */
package app.camera;

import android.view.View;

import com.calroren.facecamerax.FaceCameraActivityX;

public final class CameraSwitchListener implements View.OnClickListener {
    public final FaceCameraActivityX activity;
    /**
     * 0 → {@code FaceCameraActivityX.onButtonClick()};
     * otherwise → switches between the two cameras.
     */
    public final int mode;
    public CameraSwitchListener(FaceCameraActivityX activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0 -> {
                activity.onButtonClick();
            }
            default -> {
                var currentId = FaceCameraActivityX.cameraFacing;

                // Any value other than 0 becomes 0, so 0 turns into 1 and 1 turns into 0.
                if (currentId == 0)
                    currentId = 1;
                else
                    currentId = 0;
                FaceCameraActivityX.cameraFacing = currentId;

                var runningSource = activity.preview.cameraSource;
                if (runningSource != null) {
                    // The running source is stopped before the restart, so the restart opens the
                    // newly chosen camera.
                    runningSource.stop();
                }
                var cameraSource = activity.cameraSource;
                int id = FaceCameraActivityX.cameraFacing;
                synchronized (cameraSource) {
                    if (id != 0 && id != 1)
                        throw new IllegalArgumentException("Invalid camera: " + id);
                    cameraSource.facing = id;
                }
                activity.startCameraSource();
            }
        }
    }
}

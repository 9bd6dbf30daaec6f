/*
 * Handles a click either by taking a still picture or by switching camera facing, chosen by the
 * mode fixed at construction. Mode 0 captures: under the controller's processorLock it hands the
 * camera a shutter callback and a save callback that carries a new PictureHolder. If anything
 * throws, it shows a dialog whose OK button finishes the activity. Any other mode flips the
 * facing, stores the new value under camerax_facing in the default shared preferences, stops the
 * source the preview is running and restarts the camera through the activity.
 */
package app.facedetect;

import ui.listener.PictureHolder;

import app.camera.CameraController;
import app.camera.PictureSaveCallback;
import app.camera.ShutterCallbackImpl;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.View;

import com.calroren.facecamerax.CameraSourcePreview;
import com.calroren.facecamerax.FaceCameraActivityX;
import com.calroren.facemorphing.R;

public final class CaptureOrToggleListener implements View.OnClickListener {
    public final FaceCameraActivityX activity;
    /**
     * 0 means capture; every other value means toggle facing.
     */
    public final int mode;

    public CaptureOrToggleListener(FaceCameraActivityX activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                try {
                    CameraController cameraController = this.activity.cameraSource;
                    // With no camera controller the click does nothing.
                    if (cameraController != null) {
                        PictureHolder pictureHolder = new PictureHolder(this.activity);
                        // Reading the camera field and calling takePicture both happen while
                        // holding processorLock, so this step does not overlap other code that
                        // holds the same lock.
                        synchronized (cameraController.processorLock) {
                            Camera camera = cameraController.camera;
                            // If the controller has no open camera, nothing is taken and no error
                            // is shown.
                            if (camera != null) {
                                ShutterCallbackImpl shutterCallback = new ShutterCallbackImpl(1);
                                PictureSaveCallback pictureCallback = new PictureSaveCallback(1, cameraController);
                                pictureCallback.holder = pictureHolder;
                                camera.takePicture(shutterCallback, null, null, pictureCallback);
                            }
                        }
                        return;
                    }
                    return;
                } catch (Throwable th) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
                    builder.setMessage("Camera ERROR!\n" + th.getLocalizedMessage() + "\nPlease switch on \n" + this.activity.getString(R.string.camera_permission) + "\n in the menu.");
                    builder.setPositiveButton(android.R.string.ok, new DialogClickListener(0, this.activity));
                    builder.show();
                    return;
                }
            default:
                CameraController cameraSource = this.activity.cameraSource;
                if (cameraSource != null) {
                    // Facing 0 becomes 1 and any other value becomes 0, and the new value is
                    // written under the same key in both branches.
                    if (cameraSource.facing == 0) {
                        cameraSource.setFacing(1);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
                        editor.putInt("camerax_facing", 1);
                        editor.apply();
                    } else {
                        cameraSource.setFacing(0);
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.activity).edit();
                        editor.putInt("camerax_facing", 0);
                        editor.apply();
                    }
                }
                // This stop and restart run even when activity.cameraSource was null, and the
                // source stopped is the one the preview holds, not the activity's field.
                CameraSourcePreview cameraSourcePreview = this.activity.preview;
                if (cameraSourcePreview != null) {
                    CameraController runningSource = cameraSourcePreview.cameraSource;
                    if (runningSource != null) {
                        runningSource.stop();
                    }
                }
                this.activity.startCameraSource();
                return;
        }
    }
}

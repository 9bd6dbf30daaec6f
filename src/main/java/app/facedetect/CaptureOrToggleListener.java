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

/**
 * Mode 0 takes a picture. Any other mode switches the camera facing between 0 and 1 and restarts
 * the camera source.
 */
public final class CaptureOrToggleListener implements View.OnClickListener {
    public final FaceCameraActivityX activity;
    public final int mode;

    public CaptureOrToggleListener(FaceCameraActivityX faceCameraActivityX, int i) {
        this.activity = faceCameraActivityX;
        this.mode = i;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                try {
                    CameraController cameraController = this.activity.cameraSource;
                    if (cameraController != null) {
                        PictureHolder pictureHolder = new PictureHolder(this.activity);
                        // The camera is read and takePicture is called under processorLock, so
                        // code that changes camera under the same lock cannot run in between.
                        synchronized (cameraController.processorLock) {
                            Camera camera = cameraController.camera;
                            // With no open camera the click does nothing.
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
                    builder.setMessage("Camera ERROR!\n" + th.getLocalizedMessage() + "\nPlease switch on \n" + this.activity.getString(2131820789) + "\n in the menu.");
                    builder.setPositiveButton(17039370, new DialogClickListener(0, this.activity));
                    builder.show();
                    return;
                }
            default:
                FaceCameraActivityX faceCameraActivityX = this.activity;
                CameraController cameraController2 = faceCameraActivityX.cameraSource;
                if (cameraController2 != null) {
                    // Facing 0 becomes 1 and any other value becomes 0. The new facing is saved
                    // under "camerax_facing" so the choice persists.
                    if (cameraController2.facing == 0) {
                        cameraController2.setFacing(1);
                        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(faceCameraActivityX).edit();
                        edit.putInt("camerax_facing", 1);
                        edit.apply();
                    } else {
                        cameraController2.setFacing(0);
                        SharedPreferences.Editor edit2 = PreferenceManager.getDefaultSharedPreferences(faceCameraActivityX).edit();
                        edit2.putInt("camerax_facing", 0);
                        edit2.apply();
                    }
                }
                // The preview's current source is stopped before startCameraSource, so the facing
                // change applies to a fresh start.
                CameraSourcePreview cameraSourcePreview = faceCameraActivityX.preview;
                if (cameraSourcePreview != null) {
                    CameraController cameraController3 = cameraSourcePreview.cameraSource;
                    if (cameraController3 != null) {
                        cameraController3.stop();
                    }
                }
                faceCameraActivityX.startCameraSource();
                return;
        }
    }
}

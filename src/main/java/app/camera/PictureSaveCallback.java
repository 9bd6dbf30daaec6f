/*
 * Receives the captured picture bytes from the camera, writes them to the activity's outputPath,
 * sets the activity result, finishes the activity and then restarts the preview. The holder field
 * must be set before the callback fires. While it is null, the bytes are not written and only the
 * preview is restarted. Both mode values run the same steps, and the default branch also checks
 * the activity for null.
 */
package app.camera;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.calroren.facecamerax.FaceCameraActivityX;

import java.io.File;
import java.io.FileOutputStream;

import ui.listener.PictureHolder;

import kotlin.jvm.internal.Intrinsics;

public final class PictureSaveCallback implements Camera.PictureCallback {
    /**
     * Set from outside after construction; this is the PictureHolder whose activity receives the
     * picture and the result.
     */
    public Object holder;
    public final int mode;
    public final Object owner;

    public PictureSaveCallback(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onPictureTaken(byte[] data, Camera camera) {
        switch (mode) {
            case 0:
                PictureHolder handler = (PictureHolder) holder;
                // A picture that fails to be written still finishes the activity, but with result
                // RESULT_CANCELED.
                if (handler != null) {
                    FaceCameraActivityX faceCameraActivity = (FaceCameraActivityX) handler.activity;
                    Intent intent = new Intent();
                    // FileOutputStream creates or overwrites the file at outputPath; any exception
                    // from opening or writing is caught and mapped to RESULT_CANCELED with an
                    // empty intent.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(new File(faceCameraActivity.outputPath))) {
                        fileOutputStream.write(data);
                        fileOutputStream.close();
                        faceCameraActivity.setResult(Activity.RESULT_OK, intent);
                    } catch (Exception e) {
                        faceCameraActivity.setResult(Activity.RESULT_CANCELED, intent);
                    }
                    // finish runs whether or not the write succeeded, so the caller sees whichever
                    // result was set just above.
                    faceCameraActivity.finish();
                }
                // Taking a picture stops the preview in android.hardware.Camera, so it is
                // restarted here under processorLock, the lock that frame processing also holds.
                synchronized (((CameraController) owner).processorLock) {
                    if (camera != null) {
                        camera.startPreview();
                    }
                }
                return;
            default:
                PictureHolder listener = (PictureHolder) holder;
                if (listener != null) {
                    listener.getClass();
                    FaceCameraActivityX faceCameraActivityX = (FaceCameraActivityX) listener.activity;
                    // Throws before any file is opened if the holder has no activity.
                    Intrinsics.checkNotNull(faceCameraActivityX, "this$0");
                    Intent resultIntent = new Intent();
                    try (FileOutputStream outputStream = new FileOutputStream(new File(faceCameraActivityX.outputPath))) {
                        outputStream.write(data);
                        outputStream.close();
                        faceCameraActivityX.setResult(Activity.RESULT_OK, resultIntent);
                    } catch (Exception e) {
                        faceCameraActivityX.setResult(Activity.RESULT_CANCELED, resultIntent);
                    }
                    faceCameraActivityX.finish();
                }
                // Same preview restart as in mode 0.
                synchronized (((CameraController) owner).processorLock) {
                    if (camera != null) {
                        camera.startPreview();
                    }
                }
                return;
        }
    }
}

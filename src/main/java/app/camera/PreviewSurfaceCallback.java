/*
 * Surface callback for a CameraSourcePreview. It records whether the preview's drawing surface
 * exists and tries to start the camera once the surface appears. The two modes behave the same
 * apart from the log tag.
 */
package app.camera;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.io.IOException;

public final class PreviewSurfaceCallback implements SurfaceHolder.Callback {
    public final ViewGroup container;
    /**
     * Both modes serve a {@code com.calroren.facecamerax.CameraSourcePreview}, the one preview built.
     */
    public final int mode;
    public PreviewSurfaceCallback(ViewGroup container, int mode) {
        this.mode = mode;
        this.container = container;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        switch (mode) {
            case 0 -> {
                var preview = (com.calroren.facecamerax.CameraSourcePreview) container;
                // The flag is set before startIfReady runs, so that call sees the surface as
                // available.
                preview.surfaceAvailable = true;
                try {
                    preview.startIfReady();
                } catch (IOException e) {
                    // The IOException is logged and not rethrown, so a failed start leaves the
                    // camera stopped without crashing the callback.
                    Log.e("CameraSourcePreview", "Could not start camera source.", e);
                }
            }
            default -> {
                var preview = (com.calroren.facecamerax.CameraSourcePreview) container;
                preview.surfaceAvailable = true;
                try {
                    preview.startIfReady();
                } catch (IOException e) {
                    Log.e("MIDemoApp:Preview", "Could not start camera source.", e);
                }
            }
        }
    }

    /**
     * Both surfaceChanged handlers have empty bodies, so size and format changes trigger nothing.
     */
    private void onSurfaceReset(SurfaceHolder holder, int format, int width, int height) {}
    private void onSurfaceUpdate(SurfaceHolder holder, int format, int width, int height) {}
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        switch (mode) {
            case 0 -> onSurfaceUpdate(holder, format, width, height);
            default -> onSurfaceReset(holder, format, width, height);
        }
    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        switch (mode) {
            // Clearing the flag lets later start attempts see that no surface exists.
            case 0 -> ((com.calroren.facecamerax.CameraSourcePreview) container).surfaceAvailable = false;
            default -> ((com.calroren.facecamerax.CameraSourcePreview) container).surfaceAvailable = false;
        }
    }
}

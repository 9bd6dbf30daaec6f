package com.calroren.facecamerax;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

import app.camera.CameraController;
import app.camera.PreviewSurfaceCallback;

/**
 * Shows the camera preview on a SurfaceView and starts the camera source once its surface exists.
 * Its other children (the GraphicOverlay) are laid over the preview.
 */
public final class CameraSourcePreview extends ViewGroup {
    public final SurfaceView surfaceView;
    public boolean startRequested;
    public boolean surfaceAvailable;
    public CameraController cameraSource;
    public GraphicOverlay overlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new PreviewSurfaceCallback(this, 1));
        addView(surfaceView);
    }

    /** Opens the camera at once, so that a camera that cannot be opened is reported here. */
    public void start(CameraController cameraSource, GraphicOverlay overlay) throws IOException {
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        cameraSource.open();
        startRequested = true;
        startIfReady();
    }

    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    public void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            // The detector sees the frames turned upright, so a quarter turn swaps their sides.
            int width = cameraSource.previewSize.getWidth();
            int height = cameraSource.previewSize.getHeight();
            if (cameraSource.rotationDegrees % 180 != 0) {
                width = cameraSource.previewSize.getHeight();
                height = cameraSource.previewSize.getWidth();
            }
            overlay.setImageSourceInfo(width, height, cameraSource.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            overlay.clear();
            startRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}

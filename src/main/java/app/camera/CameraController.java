/*
 * Opens one android.hardware.Camera of the requested facing, sets its preview and picture sizes,
 * NV21 format, rotation and focus mode, and gives it four preview buffers. start then shows the
 * preview on a surface and runs the shared FrameProcessor on a new thread. stop undoes this in
 * reverse order: it ends and joins the thread first, then releases the camera. processorLock
 * guards the camera field and the buffer map during open, start and the release part of stop.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.common.images.Size;

/**
 * The camera source over android.hardware.Camera: opens the camera of the chosen facing, runs the
 * preview into callback buffers whose frames a FrameProcessor thread hands to the face processor,
 * and gives the camera to the shutter.
 */
public final class CameraController {
    /** Preview size asked for; the supported size nearest to it is used. */
    private static final int PREVIEW_WIDTH = 640;
    private static final int PREVIEW_HEIGHT = 480;

    /**
     * Held by open, start and the release part of stop. Because it is reentrant, start can call
     * open while already holding it.
     */
    public final Object processorLock = new Object();
    public final Activity activity;
    public Camera camera;
    public Object frameProcessor;
    public Size previewSize;
    /**
     * Set by open to 0, 90, 180 or 270. It is used as the JPEG rotation, and CameraSourcePreview
     * uses it to swap the frame sides it reports to the overlay.
     */
    public int rotationDegrees;
    public Object graphicOverlay;
    /**
     * Keyed by array identity, so the byte[] the camera hands back finds the ByteBuffer that wraps
     * it. createPreviewBuffer fills it, and stop clears it.
     */
    public final Map<byte[], ByteBuffer> bytesToByteBuffer = new IdentityHashMap<>();
    public Object processingRunnable;
    public Thread processingThread;
    /** 0 = back, 1 = front, as Camera.CameraInfo.CAMERA_FACING_BACK/FRONT. */
    public int facing;

    public CameraController(Activity activity, Object graphicOverlay) {
        this.activity = activity;
        this.graphicOverlay = graphicOverlay;
        // Built once and reused by every start, each of which runs it on a fresh thread.
        this.processingRunnable = new FrameProcessor(this, (byte) 0);
    }

    /**
     * Read only by open, which returns early while a camera is open. A new facing therefore takes
     * effect only after stop and the next open.
     */
    public synchronized void setFacing(int facing) {
        this.facing = facing;
    }

    /** Opens the camera of the current facing, unless one is open. */
    public void open() throws IOException {
        synchronized (processorLock) {
            if (camera != null) {
                return;
            }
            int id = -1;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                // The first camera with the matching facing is taken; id stays -1 when none
                // matches.
                if (info.facing == facing) {
                    id = i;
                    break;
                }
            }
            if (id == -1) {
                throw new IOException("Could not find requested camera.");
            }
            Camera opened;
            try {
                opened = Camera.open(id);
            } catch (RuntimeException e) {
                throw new IOException(e.getMessage(), e);
            }
            Camera.Parameters parameters = opened.getParameters();
            Camera.Size preview = nearest(parameters.getSupportedPreviewSizes(), PREVIEW_WIDTH, PREVIEW_HEIGHT);
            // The picture target is four times the chosen preview on each side, so a 640x480
            // preview aims at 2560x1920.
            Camera.Size picture = nearest(parameters.getSupportedPictureSizes(), preview.width * 4, preview.height * 4);
            CameraSizes sizes = new CameraSizes(preview, picture);
            previewSize = sizes.previewSize;
            parameters.setPreviewSize(previewSize.getWidth(), previewSize.getHeight());
            if (sizes.pictureSize != null) {
                parameters.setPictureSize(sizes.pictureSize.getWidth(), sizes.pictureSize.getHeight());
            }
            parameters.setPreviewFormat(ImageFormat.NV21);

            // The frames come as the sensor sees them; rotationDegrees turns them upright for the
            // current display rotation, and the JPEG gets the same rotation.
            int degrees = 90 * rotationIndex();
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                rotationDegrees = (info.orientation + degrees) % 360;
                opened.setDisplayOrientation((360 - rotationDegrees) % 360);
            } else {
                rotationDegrees = (info.orientation - degrees + 360) % 360;
                opened.setDisplayOrientation(rotationDegrees);
            }
            parameters.setRotation(rotationDegrees);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            opened.setParameters(parameters);

            // Buffers are sized from previewSize, so they are added only after the parameters are
            // set. When all four are held, the camera drops new frames until a buffer is returned.
            opened.setPreviewCallbackWithBuffer(new PreviewFrameCallback(1, this));
            for (int i = 0; i < 4; i++) {
                opened.addCallbackBuffer(createPreviewBuffer());
            }
            // Assigned only after setup, so the early return at the top never sees a
            // half-configured camera.
            camera = opened;
        }
    }

    /** Starts the preview on the holder's surface and the frame processing thread. */
    public void start(SurfaceHolder holder) throws IOException {
        synchronized (processorLock) {
            open();
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            FrameProcessor processor = (FrameProcessor) processingRunnable;
            // Set under processor.lock, the same lock stop uses to clear it and wake the thread.
            synchronized (processor.lock) {
                processor.running = true;
            }
            processingThread = new Thread(processor);
            processingThread.start();
        }
    }

    /**
     * The thread is stopped and joined outside processorLock, so it has ended before the camera
     * below is stopped and released.
     */
    public void stop() {
        FrameProcessor processor = (FrameProcessor) processingRunnable;
        synchronized (processor.lock) {
            processor.running = false;
            processor.pendingFrame = null;
            processor.lock.notifyAll();
        }
        if (processingThread != null) {
            try {
                processingThread.join();
            } catch (InterruptedException e) {
                Log.d("MIDemoApp:CameraSource", "Frame processing thread interrupted on release.");
            }
            processingThread = null;
        }
        synchronized (processorLock) {
            if (camera != null) {
                camera.stopPreview();
                // The buffer callback is removed before release, so no further frames reach it.
                camera.setPreviewCallbackWithBuffer(null);
                try {
                    camera.setPreviewDisplay(null);
                } catch (Exception e) {
                    Log.e("MIDemoApp:CameraSource", "Failed to clear camera preview: " + e);
                }
                camera.release();
                camera = null;
            }
            // The old buffers are dropped; the next open registers four new ones.
            bytesToByteBuffer.clear();
        }
    }

    /**
     * Gives the display rotation as quarter turns from 0 to 3; open multiplies this by 90.
     */
    private int rotationIndex() {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                return 1;
            case Surface.ROTATION_180:
                return 2;
            case Surface.ROTATION_270:
                return 3;
            default:
                return 0;
        }
    }

    /** One NV21 frame buffer, registered so that PreviewFrameCallback finds its ByteBuffer. */
    private byte[] createPreviewBuffer() {
        // NV21 uses 12 bits per pixel, so 640x480 gives 3,686,400 bits, or 460,800 bytes plus one.
        int bits = previewSize.getWidth() * previewSize.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.NV21);
        byte[] bytes = new byte[(int) Math.ceil(bits / 8.0d) + 1];
        bytesToByteBuffer.put(bytes, ByteBuffer.wrap(bytes));
        return bytes;
    }

    /**
     * Scores each size by the sum of its width and height differences; the first size with the
     * lowest score wins. Example: for a 2560x1920 target, 2592x1944 scores 56 and 1920x1080 scores
     * 1480. An empty list gives null.
     */
    private static Camera.Size nearest(List<Camera.Size> sizes, int width, int height) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}

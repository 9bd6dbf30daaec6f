/*
 * Runs on a worker thread and feeds camera preview frames, one at a time, to the controller's face
 * frame processor. The preview callback stores the newest frame in pendingFrame under lock and
 * calls notifyAll; the loop waits for it, takes it and clears the slot. Each frame is passed on
 * with the preview width, height and rotation under the controller's processorLock. Afterwards its
 * byte array goes back to the camera through addCallbackBuffer so it can be filled again. The loop
 * ends when running is false at a check or when the wait is interrupted, and mode picks which
 * processing method is called.
 */
package app.camera;

import android.util.Log;

import com.calroren.facecamerax.GraphicOverlay;

import java.nio.ByteBuffer;

import com.google.android.gms.common.images.Size;

import kotlin.jvm.internal.Intrinsics;

import frames.FrameMetadata;

public final class FrameProcessor implements Runnable {
    /**
     * Guards pendingFrame and running; the worker waits on it, and the preview callback calls
     * notifyAll on it after storing a frame.
     */
    public final Object lock;
    /**
     * 0 runs processPendingFrames, which calls processPendingFrame; any other value runs the loop
     * in run, which calls processPendingFrameWithBitmap.
     */
    public final int mode;
    public final Object owner;
    /**
     * Holds at most one frame that the worker has not taken yet; a newer frame from the callback
     * replaces it after the older buffer is returned to the camera.
     */
    public ByteBuffer pendingFrame;
    /**
     * Read under lock; once it is false, the loop returns at its next check even if a frame is
     * still pending.
     */
    public boolean running;

    /**
     * The byte argument only selects mode 1, which uses the facecamerax overlay and
     * processPendingFrameWithBitmap; its value is ignored.
     */
    public FrameProcessor(CameraController controller, byte b) {
        this.mode = 1;
        this.owner = controller;
        this.lock = new Object();
        this.running = true;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                processPendingFrames();
                return;
            default:
                while (true) {
                    ByteBuffer frame;
                    synchronized (lock) {
                        // Wait until a frame is pending or processing has stopped.
                        while (true) {
                            boolean isRunning = this.running;
                            // Leave the wait when stopped or when a frame is ready; stopping wins,
                            // so a pending frame is not taken once running is false.
                            if (!isRunning || this.pendingFrame != null) {
                                if (isRunning) {
                                    frame = this.pendingFrame;
                                    // Clearing the slot lets the callback store the next frame and
                                    // keeps it from recycling this buffer while it is processed,
                                    // because the callback only returns the buffer it finds in
                                    // pendingFrame.
                                    this.pendingFrame = null;
                                    break;
                                }
                                return;
                            }
                            try {
                                // wait releases lock so the callback can store a frame and call
                                // notifyAll.
                                lock.wait();
                            } catch (InterruptedException e) {
                                Log.d("MIDemoApp:CameraSource", "Frame processing loop terminated.", e);
                                return;
                            }
                        }
                    }
                    // The finally block hands the buffer back to the camera even when processing
                    // throws, so each taken buffer is returned once.
                    try {
                        // processorLock is also held when the picture callback restarts the
                        // preview; here it keeps the processor, the preview size and the rotation
                        // read together.
                        synchronized (((CameraController) owner).processorLock) {
                            CameraController cameraController = (CameraController) owner;
                            FaceFrameProcessor faceFrameProcessor = (FaceFrameProcessor) cameraController.frameProcessor;
                            Size size = cameraController.previewSize;
                            int width = size.getWidth();
                            int height = size.getHeight();
                            int rotation = cameraController.rotationDegrees;
                            // For a 640x480 preview at rotation 90 this builds FrameMetadata(640,
                            // 480, 90); the size comes from the controller's preview size, not
                            // from the frame bytes.
                            FrameMetadata frameMetadata = new FrameMetadata(width, height, rotation);
                            com.calroren.facecamerax.GraphicOverlay overlay = (com.calroren.facecamerax.GraphicOverlay) cameraController.graphicOverlay;
                            // The in-flight check and the writes to the pending fields happen
                            // under the face processor's own monitor.
                            synchronized (faceFrameProcessor) {
                                Intrinsics.checkNotNull(overlay, "graphicOverlay");
                                faceFrameProcessor.pendingData = frame;
                                faceFrameProcessor.pendingFrameInfo = frameMetadata;
                                // Processing starts only when nothing is in flight. Otherwise the
                                // new frame just replaces pendingData, and older unprocessed
                                // frames are dropped.
                                if (faceFrameProcessor.processingData == null && faceFrameProcessor.processingFrameInfo == null) {
                                    faceFrameProcessor.processPendingFrameWithBitmap(overlay);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("MIDemoApp:CameraSource", "Exception thrown from receiver.", e);
                    } finally {
                        ((CameraController) owner).camera.addCallbackBuffer(frame.array());
                    }
                }
        }
    }

    /**
     * Mode 0 uses processPendingFrame.
     */
    public FrameProcessor(CameraController controller) {
        this.mode = 0;
        this.owner = controller;
        this.lock = new Object();
        this.running = true;
    }

    /**
     * Same hand-off as the mode 1 loop in run, but it calls processPendingFrame and has no overlay
     * null check.
     */
    private final void processPendingFrames() {
        while (true) {
            ByteBuffer frame;
            synchronized (lock) {
                // Wait until a frame is pending or processing has stopped.
                while (true) {
                    boolean isRunning = this.running;
                    if (isRunning) {
                        if (this.pendingFrame != null) {
                            break;
                        }
                    }
                    if (!isRunning) {
                        return;
                    }
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        Log.d("MIDemoApp:CameraSource", "Frame processing loop terminated.", e);
                        return;
                    }
                }
                // As in run, the frame is taken and the slot cleared before lock is released.
                frame = this.pendingFrame;
                this.pendingFrame = null;
            }
            try {
                synchronized (((CameraController) owner).processorLock) {
                    CameraController cameraController = (CameraController) owner;
                    FaceFrameProcessor faceFrameProcessor = (FaceFrameProcessor) cameraController.frameProcessor;
                    Size size = cameraController.previewSize;
                    int width = size.getWidth();
                    int height = size.getHeight();
                    int rotation = cameraController.rotationDegrees;
                    FrameMetadata frameMetadata = new FrameMetadata(width, height, rotation);
                    GraphicOverlay overlay = (GraphicOverlay) cameraController.graphicOverlay;
                    synchronized (faceFrameProcessor) {
                        faceFrameProcessor.pendingData = frame;
                        faceFrameProcessor.pendingFrameInfo = frameMetadata;
                        if (faceFrameProcessor.processingData == null && faceFrameProcessor.processingFrameInfo == null) {
                            faceFrameProcessor.processPendingFrame(overlay);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("MIDemoApp:CameraSource", "Exception thrown from receiver.", e);
            } finally {
                ((CameraController) owner).camera.addCallbackBuffer(frame.array());
            }
        }
    }
}

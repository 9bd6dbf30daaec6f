/*
 * Receives each preview frame from the camera and leaves it in the FrameProcessor's pendingFrame
 * for the worker thread, waking the worker with notifyAll. Only the newest frame is kept, because
 * an earlier frame that was not taken has its buffer given back to the camera first. Both mode
 * values do the same thing.
 */
package app.camera;

import android.hardware.Camera;
import android.util.Log;

public final class PreviewFrameCallback implements Camera.PreviewCallback {
    public final int mode;
    public final Object owner;

    public PreviewFrameCallback(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera mCamera) {
        switch (mode) {
            case 0:
                FrameProcessor processor = (FrameProcessor) ((CameraController) owner).processingRunnable;
                synchronized (processor.lock) {
                    // An earlier frame that the worker has not taken is dropped, and its array
                    // goes back to the camera so it can be filled again.
                    if (processor.pendingFrame != null) {
                        mCamera.addCallbackBuffer(processor.pendingFrame.array());
                        processor.pendingFrame = null;
                    }
                    // data must be one of the arrays registered in bytesToByteBuffer, and the
                    // matching ByteBuffer is stored rather than a new wrapper; an unknown array is
                    // logged and skipped.
                    if (!((CameraController) processor.owner).bytesToByteBuffer.containsKey(data)) {
                        Log.d("MIDemoApp:CameraSource", "Skipping frame. Could not find ByteBuffer associated with the image data from the camera.");
                    } else {
                        processor.pendingFrame = ((CameraController) processor.owner).bytesToByteBuffer.get(data);
                        // Wakes the worker that is waiting on lock in FrameProcessor.
                        processor.lock.notifyAll();
                    }
                }
                return;
            default:
                FrameProcessor frameProcessor = (FrameProcessor) ((CameraController) owner).processingRunnable;
                synchronized (frameProcessor.lock) {
                    if (frameProcessor.pendingFrame != null) {
                        mCamera.addCallbackBuffer(frameProcessor.pendingFrame.array());
                        frameProcessor.pendingFrame = null;
                    }
                    if (!((CameraController) frameProcessor.owner).bytesToByteBuffer.containsKey(data)) {
                        Log.d("MIDemoApp:CameraSource", "Skipping frame. Could not find ByteBuffer associated with the image data from the camera.");
                    } else {
                        frameProcessor.pendingFrame = ((CameraController) frameProcessor.owner).bytesToByteBuffer.get(data);
                        frameProcessor.lock.notifyAll();
                    }
                }
                return;
        }
    }
}

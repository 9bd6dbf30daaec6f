// Stand-in for the camera device: Robolectric's ShadowCamera plus the picture of the 4-argument takePicture and the preview frames, both from the image file that the system property camera.scene names (what is in front of the lens).
package camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowSceneCamera extends ShadowCamera {
    public static final String SCENE = "camera.scene";
    /** A new preview frame every 100 ms while previewing. */
    private static final long FRAME_MS = 100;

    @RealObject private Camera camera;
    private int cameraId;
    private Camera.PreviewCallback frameCallback;
    private final ArrayDeque<byte[]> freeBuffers = new ArrayDeque<>();
    private Handler handler;
    private final Runnable nextFrame = this::deliverFrame;

    @Implementation
    protected static Camera open(int id) {
        Camera opened = ShadowCamera.open(id);
        ((ShadowSceneCamera) Shadow.extract(opened)).cameraId = id;
        return opened;
    }

    @Implementation
    protected void setPreviewCallbackWithBuffer(Camera.PreviewCallback callback) {
        super.setPreviewCallbackWithBuffer(callback);
        frameCallback = callback;
    }

    @Implementation
    protected void addCallbackBuffer(byte[] buffer) {
        super.addCallbackBuffer(buffer);
        freeBuffers.add(buffer);
    }

    @Implementation
    protected void startPreview() {
        super.startPreview();
        if (handler == null) handler = new Handler(Looper.myLooper());
        handler.removeCallbacks(nextFrame);
        handler.post(nextFrame);
    }

    @Implementation
    protected void stopPreview() {
        super.stopPreview();
        if (handler != null) handler.removeCallbacks(nextFrame);
    }

    @Implementation
    protected void release() {
        stopPreview();
        super.release();
    }

    /** The shutter, then (like a device, on the camera's looper) the JPEG of the scene; the preview stops. */
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                               Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
        // as on a device, a camera that is not previewing takes no picture
        if (!isPreviewing()) throw new RuntimeException("takePicture failed");
        if (shutter != null) shutter.onShutter();
        stopPreview();
        byte[] picture = sceneJpeg();
        if (jpeg != null) handler.post(() -> jpeg.onPictureTaken(picture, camera));
    }

    /** Fills the next free buffer with the scene as the sensor sees it, in NV21, and hands it on. */
    private void deliverFrame() {
        if (!isPreviewing()) return;
        handler.postDelayed(nextFrame, FRAME_MS);
        Bitmap scene = scene();
        if (scene == null || frameCallback == null || freeBuffers.isEmpty()) return;
        byte[] buffer = freeBuffers.poll();
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        Matrix matrix = new Matrix();
        matrix.postRotate((360 - info.orientation) % 360);
        Bitmap turned = Bitmap.createBitmap(scene, 0, 0, scene.getWidth(), scene.getHeight(), matrix, true);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        int[] argb = new int[w * h];
        Bitmap.createScaledBitmap(turned, w, h, true).getPixels(argb, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[y * w + x], r = Color.red(c), g = Color.green(c), b = Color.blue(c);
                buffer[y * w + x] = (byte) clamp(0.299f * r + 0.587f * g + 0.114f * b);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int uv = w * h + (y >> 1) * w + x;
                    buffer[uv] = (byte) clamp(0.5f * r - 0.4187f * g - 0.0813f * b + 128);
                    buffer[uv + 1] = (byte) clamp(-0.1687f * r - 0.3313f * g + 0.5f * b + 128);
                }
            }
        }
        frameCallback.onPreviewFrame(buffer, camera);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    private static Bitmap scene() {
        String path = System.getProperty(SCENE);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    /** The scene file itself when it is a JPEG, else its picture as JPEG; black when no scene is set. */
    private byte[] sceneJpeg() {
        String path = System.getProperty(SCENE);
        try {
            if (path != null) {
                byte[] bytes = Files.readAllBytes(new File(path).toPath());
                if (bytes.length > 1 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xd8) return bytes;
            }
        } catch (IOException e) {
            path = null;
        }
        Bitmap picture = path != null ? scene() : null;
        if (picture == null) {
            Camera.Size size = camera.getParameters().getPictureSize();
            picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}

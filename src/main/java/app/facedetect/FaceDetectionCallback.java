package app.facedetect;

import app.camera.FaceFrameProcessor;
import app.graphic.FaceGraphic;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.app.ActivityManager;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.OnSuccessListener;

import com.calroren.facecamerax.GraphicOverlay;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * On a detection result, this updates the latency stats, rebuilds the overlay from the frame
 * bitmap and one FaceGraphic per face, and logs each face.
 */
public final class FaceDetectionCallback implements OnSuccessListener<Object> {
    public final Bitmap bitmap;
    public final long detectStartTime;
    public final GraphicOverlay overlay;
    public final FaceFrameProcessor stats;
    public final long startTime;

    public FaceDetectionCallback(long startTime, long detectStartTime, FaceFrameProcessor faceFrameProcessor, GraphicOverlay graphicOverlay, Bitmap bitmap) {
        this.startTime = startTime;
        this.detectStartTime = detectStartTime;
        this.stats = faceFrameProcessor;
        this.overlay = graphicOverlay;
        this.bitmap = bitmap;
    }

    @Override
    public final void onSuccess(Object obj) {

        GraphicOverlay graphicOverlay = this.overlay;
        {
            FaceFrameProcessor faceFrameProcessor = this.stats;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Both latencies are measured against the same elapsedRealtime reading: frame latency
            // from startTime, detector latency from detectStartTime.
            long frameLatency = elapsedRealtime - startTime;
            long detectorLatency = elapsedRealtime - detectStartTime;
            // After 500 runs the stats start over. The minimum fields are reset to Long.MAX_VALUE
            // so the next sample becomes the new minimum.
            if (faceFrameProcessor.detectCount >= 500) {
                faceFrameProcessor.detectCount = 0;
                faceFrameProcessor.lastStartTime = 0;
                faceFrameProcessor.lastEndTime = 0;
                faceFrameProcessor.minLatency = Long.MAX_VALUE;
                faceFrameProcessor.lastDetectTime = 0;
                faceFrameProcessor.totalLatency = 0;
                faceFrameProcessor.minLatencyRecord = Long.MAX_VALUE;
            }
            faceFrameProcessor.detectCount++;
            faceFrameProcessor.skippedFrames++;
            // lastStartTime and lastDetectTime are running sums, and lastEndTime and totalLatency
            // hold maxima. Average equals sum divided by detectCount, for example 1200 ms over 4
            // runs gives 300. detectCount is at least 1 here.
            faceFrameProcessor.lastStartTime += frameLatency;
            faceFrameProcessor.lastEndTime = Math.max(frameLatency, faceFrameProcessor.lastEndTime);
            faceFrameProcessor.minLatency = Math.min(frameLatency, faceFrameProcessor.minLatency);
            faceFrameProcessor.lastDetectTime += detectorLatency;
            faceFrameProcessor.totalLatency = Math.max(detectorLatency, faceFrameProcessor.totalLatency);
            faceFrameProcessor.minLatencyRecord = Math.min(detectorLatency, faceFrameProcessor.minLatencyRecord);
            // The summary is logged only when skippedFrames has just reached 1.
            if (faceFrameProcessor.skippedFrames == 1) {
                Log.d("VisionProcessorBase", "Num of Runs: " + faceFrameProcessor.detectCount);
                Log.d("VisionProcessorBase", "Frame latency: max=" + faceFrameProcessor.lastEndTime + ", min=" + faceFrameProcessor.minLatency + ", avg=" + (faceFrameProcessor.lastStartTime / faceFrameProcessor.detectCount));
                Log.d("VisionProcessorBase", "Detector latency: max=" + faceFrameProcessor.totalLatency + ", min=" + faceFrameProcessor.minLatencyRecord + ", avg=" + (faceFrameProcessor.lastDetectTime / faceFrameProcessor.detectCount));
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                faceFrameProcessor.activityManager.getMemoryInfo(memoryInfo);
                // availMem is in bytes, so dividing by 1048576 gives whole megabytes.
                Log.d("VisionProcessorBase", "Memory available in system: " + (memoryInfo.availMem / 1048576) + " MB");
            }
            // The overlay is cleared first so only this result is drawn. Each add is made under
            // overlay.lock.
            graphicOverlay.clear();
            Bitmap bitmap = this.bitmap;
            // Without a bitmap, only the face graphics are drawn.
            if (bitmap != null) {
                BitmapGraphic graph = new BitmapGraphic(graphicOverlay, bitmap);
                synchronized (graphicOverlay.lock) {
                    graphicOverlay.graphics.add(graph);
                }
            }
            // obj must be a List of faces, or the cast throws.
            List list = (List) obj;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                U1.a_2 face = (U1.a_2) it.next();
                FaceGraphic faceGraphic = new FaceGraphic(graphicOverlay, face);
                synchronized (graphicOverlay.lock) {
                    graphicOverlay.graphics.add(faceGraphic);
                }
                Log.v("LogTagForTest", "face bounding box: ".concat(face.a.flattenToString()));
                Log.v("LogTagForTest", "face Euler Angle X: " + face.f);
                Log.v("LogTagForTest", "face Euler Angle Y: " + face.g);
                Log.v("LogTagForTest", "face Euler Angle Z: " + face.h);
                // landmarkTypes and landmarkNames are parallel arrays. Both must stay 10 long and
                // in matching order.
                int[] landmarkTypes = {0, 11, 5, 10, 4, 9, 3, 7, 1, 6};
                String[] landmarkNames = {"MOUTH_BOTTOM", "MOUTH_RIGHT", "MOUTH_LEFT", "RIGHT_EYE", "LEFT_EYE", "RIGHT_EAR", "LEFT_EAR", "RIGHT_CHEEK", "LEFT_CHEEK", "NOSE_BASE"};
                for (int i = 0; i < 10; i++) {
                    U1.e_2 faceLandmark = (U1.e_2) face.i.get(landmarkTypes[i]);
                    // A missing landmark is logged rather than skipped.
                    if (faceLandmark == null) {
                        Log.v("LogTagForTest", "No landmark of type: " + landmarkNames[i] + " has been detected");
                    } else {
                        PointF pointF = faceLandmark.b;
                        float x = pointF.x;
                        float y = pointF.y;
                        String format = String.format(Locale.US, "x: %f , y: %f", Arrays.copyOf(new Object[]{Float.valueOf(x), Float.valueOf(y)}, 2));
                        Log.v("LogTagForTest", "Position for face landmark: " + landmarkNames[i] + " is :" + format);
                    }
                }
                // Any probability outside 0 to 1 is logged as "null".
                StringBuilder sb = new StringBuilder("face left eye open probability: ");
                float leftEyeCheck = face.d;
                sb.append((leftEyeCheck < 0.0f || leftEyeCheck > 1.0f) ? null : Float.valueOf(face.d));
                Log.v("LogTagForTest", sb.toString());
                StringBuilder sb2 = new StringBuilder("face right eye open probability: ");
                float rightEyeOpen = face.c;
                sb2.append((rightEyeOpen < 0.0f || rightEyeOpen > 1.0f) ? null : Float.valueOf(rightEyeOpen));
                Log.v("LogTagForTest", sb2.toString());
                StringBuilder sb3 = new StringBuilder("face smiling probability: ");
                float smiling = face.e;
                sb3.append((smiling < 0.0f || smiling > 1.0f) ? null : Float.valueOf(smiling));
                Log.v("LogTagForTest", sb3.toString());
                StringBuilder sb4 = new StringBuilder("face tracking id: ");
                int trackingId = face.b;
                // A tracking id of -1 is logged as "null".
                sb4.append(trackingId != -1 ? Integer.valueOf(trackingId) : null);
                Log.v("LogTagForTest", sb4.toString());
            }
            // postInvalidate schedules a redraw even when this runs off the UI thread.
            graphicOverlay.postInvalidate();
        }
    }
}

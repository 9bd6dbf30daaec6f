/*
 * Runs when face detection succeeds on a frame. It first updates running latency statistics on the
 * shared FaceFrameProcessor. It then rebuilds the overlay's graphics: the source bitmap first,
 * then one FaceGraphic for each detected face, all added under the overlay's lock. Each face's
 * box, angles, landmarks, probabilities and tracking id are logged at verbose level, and
 * postInvalidate at the end asks the view to redraw.
 */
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
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class FaceDetectionCallback implements OnSuccessListener<Object> {
    public final Bitmap bitmap;
    /**
     * Both times are compared with SystemClock.elapsedRealtime at success, so they must be
     * readings from that clock, in milliseconds.
     */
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
    public final void onSuccess(Object result) {

        GraphicOverlay graphicOverlay = this.overlay;
        {
            FaceFrameProcessor faceFrameProcessor = this.stats;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Example: frame start at 1000, detector start at 1040 and success at 1100 give a
            // frame latency of 100 and a detector latency of 60.
            long frameLatency = elapsedRealtime - startTime;
            long detectorLatency = elapsedRealtime - detectStartTime;
            // After 500 counted runs the totals, maxima and minima all restart; the minima restart
            // at Long.MAX_VALUE so the first new latency replaces them.
            if (faceFrameProcessor.detectCount >= 500) {
                faceFrameProcessor.detectCount = 0;
                faceFrameProcessor.totalFrameLatency = 0;
                faceFrameProcessor.maxFrameLatency = 0;
                faceFrameProcessor.minFrameLatency = Long.MAX_VALUE;
                faceFrameProcessor.totalDetectorLatency = 0;
                faceFrameProcessor.maxDetectorLatency = 0;
                faceFrameProcessor.minDetectorLatency = Long.MAX_VALUE;
            }
            // After the reset check the count runs from 1 to 500, so the 501st detection begins a
            // new window at 1.
            faceFrameProcessor.detectCount++;
            faceFrameProcessor.framesThisSecond++;
            // Average equals the total divided by detectCount, for example 1200 ms over 4
            // runs gives 300. detectCount is at least 1 here.
            faceFrameProcessor.totalFrameLatency += frameLatency;
            faceFrameProcessor.maxFrameLatency = Math.max(frameLatency, faceFrameProcessor.maxFrameLatency);
            faceFrameProcessor.minFrameLatency = Math.min(frameLatency, faceFrameProcessor.minFrameLatency);
            faceFrameProcessor.totalDetectorLatency += detectorLatency;
            faceFrameProcessor.maxDetectorLatency = Math.max(detectorLatency, faceFrameProcessor.maxDetectorLatency);
            faceFrameProcessor.minDetectorLatency = Math.min(detectorLatency, faceFrameProcessor.minDetectorLatency);
            // The summary is logged only when framesThisSecond has just reached 1.
            if (faceFrameProcessor.framesThisSecond == 1) {
                Log.d("VisionProcessorBase", "Num of Runs: " + faceFrameProcessor.detectCount);
                Log.d("VisionProcessorBase", "Frame latency: max=" + faceFrameProcessor.maxFrameLatency + ", min=" + faceFrameProcessor.minFrameLatency + ", avg=" + (faceFrameProcessor.totalFrameLatency / faceFrameProcessor.detectCount));
                Log.d("VisionProcessorBase", "Detector latency: max=" + faceFrameProcessor.maxDetectorLatency + ", min=" + faceFrameProcessor.minDetectorLatency + ", avg=" + (faceFrameProcessor.totalDetectorLatency / faceFrameProcessor.detectCount));
                // availMem is in bytes, and dividing by 1048576 (1024 × 1024) gives whole
                // megabytes; for example, 2147483648 bytes logs 2048 MB.
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                faceFrameProcessor.activityManager.getMemoryInfo(memoryInfo);
                Log.d("VisionProcessorBase", "Memory available in system: " + (memoryInfo.availMem / 1048576) + " MB");
            }
            // Clearing first removes the previous frame's graphics, and adding the bitmap next
            // puts it at the front of the list, ahead of every face graphic.
            graphicOverlay.clear();
            // A null bitmap just leaves out the background graphic.
            if (bitmap != null) {
                BitmapGraphic graph = new BitmapGraphic(graphicOverlay, bitmap);
                synchronized (graphicOverlay.lock) {
                    graphicOverlay.graphics.add(graph);
                }
            }
            // result must be a List of faces, or the cast throws.
            List list = (List) result;
            Iterator it = list.iterator();
            while (it.hasNext()) {
                Face face = (Face) it.next();
                FaceGraphic faceGraphic = new FaceGraphic(graphicOverlay, face);
                synchronized (graphicOverlay.lock) {
                    graphicOverlay.graphics.add(faceGraphic);
                }
                Log.v("LogTagForTest", "face bounding box: ".concat(face.boundingBox.flattenToString()));
                Log.v("LogTagForTest", "face Euler Angle X: " + face.headEulerAngleX);
                Log.v("LogTagForTest", "face Euler Angle Y: " + face.headEulerAngleY);
                Log.v("LogTagForTest", "face Euler Angle Z: " + face.headEulerAngleZ);
                // Each type code pairs with the name at the same position in landmarkNames, and
                // the loop bound of 10 matches the length of both arrays.
                int[] landmarkTypes = {0, 11, 5, 10, 4, 9, 3, 7, 1, 6};
                String[] landmarkNames = {"MOUTH_BOTTOM", "MOUTH_RIGHT", "MOUTH_LEFT", "RIGHT_EYE", "LEFT_EYE", "RIGHT_EAR", "LEFT_EAR", "RIGHT_CHEEK", "LEFT_CHEEK", "NOSE_BASE"};
                for (int i = 0; i < 10; i++) {
                    FaceLandmark faceLandmark = face.landmarks.get(landmarkTypes[i]);
                    // A missing landmark is still logged, by name, instead of being skipped.
                    if (faceLandmark == null) {
                        Log.v("LogTagForTest", "No landmark of type: " + landmarkNames[i] + " has been detected");
                    } else {
                        PointF position = faceLandmark.position;
                        float x = position.x;
                        float y = position.y;
                        String format = String.format(Locale.US, "x: %f , y: %f", Arrays.copyOf(new Object[]{Float.valueOf(x), Float.valueOf(y)}, 2));
                        Log.v("LogTagForTest", "Position for face landmark: " + landmarkNames[i] + " is :" + format);
                    }
                }
                StringBuilder leftEyeLine = new StringBuilder("face left eye open probability: ");
                float leftEyeOpen = face.leftEyeOpenProbability;
                // A probability outside 0 to 1 is logged as null rather than as a number; the same
                // rule applies to the two lines below.
                leftEyeLine.append((leftEyeOpen < 0.0f || leftEyeOpen > 1.0f) ? null : Float.valueOf(leftEyeOpen));
                Log.v("LogTagForTest", leftEyeLine.toString());
                StringBuilder rightEyeLine = new StringBuilder("face right eye open probability: ");
                float rightEyeOpen = face.rightEyeOpenProbability;
                rightEyeLine.append((rightEyeOpen < 0.0f || rightEyeOpen > 1.0f) ? null : Float.valueOf(rightEyeOpen));
                Log.v("LogTagForTest", rightEyeLine.toString());
                StringBuilder smilingLine = new StringBuilder("face smiling probability: ");
                float smiling = face.smilingProbability;
                smilingLine.append((smiling < 0.0f || smiling > 1.0f) ? null : Float.valueOf(smiling));
                Log.v("LogTagForTest", smilingLine.toString());
                StringBuilder trackingIdLine = new StringBuilder("face tracking id: ");
                int trackingId = face.trackingId;
                // A tracking id of -1 is logged as null.
                trackingIdLine.append(trackingId != -1 ? Integer.valueOf(trackingId) : null);
                Log.v("LogTagForTest", trackingIdLine.toString());
            }
            // One redraw request is posted after all graphics are in place, not one for each face.
            graphicOverlay.postInvalidate();
        }
    }
}

/*
 * Runs face detection on camera frames held as NV21 byte buffers and delivers the results to
 * callbacks on the main thread. Each frame is wrapped in an InputFrame, logged and passed to the
 * detector, and the returned task gets success, failure and completion listeners through a
 * GuardedExecutor around the main-thread executor. In processFrame the completion listener calls
 * processPendingFrame, which moves the pending buffer and metadata into the processing slots and
 * starts detection on them, so frames form a chain. The bitmap variant also builds a rotated
 * Bitmap of the frame for the success callback. A Timer runs a StatsTimerTask each second until
 * shutdown, which also closes the executor and the detector.
 */
package app.camera

import app.facedetect.DetectionFailureHandler
import app.facedetect.FaceDetectionCallback
import common.DetectorFactory
import app.facedetect.NavigationAction as DetectionFinishedAction
import facedetection.DetectorOptions as DetectorSettings
import frames.FrameMetadata
import com.google.android.gms.tasks.TaskExecutors
import ui.listener.CompleteListenerAdapter
import vision.InputFrame

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.os.SystemClock
import android.util.Log

import com.google.mlkit.vision.face.internal.FaceDetectorImpl
import com.calroren.facecamerax.GraphicOverlay
import com.calroren.facecamerax.FaceCameraActivityX

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.Timer
import java.util.concurrent.Executor

class FaceFrameProcessor {
    @JvmField val executor: Executor
    @JvmField val detector: FaceDetectorImpl
    @JvmField var paused: Boolean
    /**
     * The pending pair holds a frame waiting for the next processPendingFrame call; the processing
     * pair holds the frame that call started.
     */
    @JvmField var pendingData: ByteBuffer?
    @JvmField var pendingFrameInfo: Any?
    @JvmField var processingData: ByteBuffer?
    @JvmField var processingFrameInfo: Any?
    @JvmField val timer: Timer
    @JvmField val activityManager: ActivityManager
    @JvmField var detectCount = 0
    @JvmField var totalFrameLatency: Long = 0
    @JvmField var maxFrameLatency: Long = 0
    /**
     * The minimum latencies start at Long.MAX_VALUE, above any real latency, so they keep that
     * value until a smaller one is stored.
     */
    @JvmField var minFrameLatency: Long = Long.MAX_VALUE
    @JvmField var totalDetectorLatency: Long = 0
    @JvmField var maxDetectorLatency: Long = 0
    @JvmField var minDetectorLatency: Long = Long.MAX_VALUE
    @JvmField var framesThisSecond = 0

    constructor(activity: Activity, options: DetectorSettings) {
        activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The two constructors differ in the int passed to GuardedExecutor and StatsTimerTask (0
        // here, 1 in the FaceCameraActivityX one) and in whether the options are logged before or
        // after the detector is built.
        executor = GuardedExecutor(TaskExecutors.MAIN_THREAD, 0)
        timer = Timer()
        // Runs StatsTimerTask at once and then every 1000 ms on the Timer's own thread, not on the
        // main thread.
        timer.scheduleAtFixedRate(StatsTimerTask(0, this), 0, 1000)
        Log.v("LogTagForTest", "Face detector options: " + options)
        detector = DetectorFactory.create(
            options
        )
        paused = false
        pendingData = null
        processingData = null
        pendingFrameInfo = null
        processingFrameInfo = null
    }

    constructor(activity: FaceCameraActivityX, options: DetectorSettings) {
        activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        executor = GuardedExecutor(TaskExecutors.MAIN_THREAD, 1)
        timer = Timer()
        timer.scheduleAtFixedRate(StatsTimerTask(1, this), 0, 1000)
        detector = DetectorFactory.create(
            options
        )
        Log.v("LogTagForTest", "Face detector options: " + options)
        paused = false
        pendingData = null
        processingData = null
        pendingFrameInfo = null
        processingFrameInfo = null
    }

    fun processFrame(
        data: ByteBuffer,
        frame: FrameMetadata,
        graphicOverlay: GraphicOverlay
    ) {
        // startTime to endTime covers only building and logging the InputFrame, because endTime is
        // read before detector.process is called.
        val startTime = SystemClock.elapsedRealtime()
        val width = frame.width
        val logTime = SystemClock.elapsedRealtime()
        // InputFrame takes width first, then height, while logFrame takes height first.
        val height = frame.height
        val rotationDegree = frame.rotation
        val image = InputFrame(data, width, height, rotationDegree)
        InputFrame.logFrame(ImageFormat.NV21, 3, logTime, height, width, data.limit(), rotationDegree)
        val endTime = SystemClock.elapsedRealtime()
        val task = detector.process(image)
        task.addOnSuccessListener(executor, FaceDetectionCallback(startTime, endTime, this, graphicOverlay, null))
        task.addOnFailureListener(executor, DetectionFailureHandler(graphicOverlay, this))
        // Completing a detection, whether it succeeded or failed, is what pulls the next pending
        // frame through processPendingFrame.
        task.addOnCompleteListener(executor, CompleteListenerAdapter { processPendingFrame(graphicOverlay) })
    }

    fun processFrameWithBitmap(
        data: ByteBuffer,
        frame: FrameMetadata,
        graphicOverlay: com.calroren.facecamerax.GraphicOverlay
    ) {
        val startTime = SystemClock.elapsedRealtime()

        // Convert image to bitmap first
        data.rewind()
        // The buffer is rewound first so the copy holds all bytes from 0 to limit.
        val bytes = ByteArray(data.limit())
        data.get(bytes, 0, bytes.size)
        val bitmap: Bitmap? = try {
            val yuvImage = YuvImage(bytes, ImageFormat.NV21, frame.width, frame.height, null)
            val out = ByteArrayOutputStream()
            yuvImage.compressToJpeg(Rect(0, 0, frame.width, frame.height), 80, out)
            val tempBitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
            out.close()

            // Apply rotation if needed
            val rotationDegree = frame.rotation
            val matrix = Matrix()
            matrix.postRotate(rotationDegree.toFloat())
            matrix.postScale(1f, 1f)
            // createBitmap may return the source bitmap itself when the transform changes nothing
            // (for example rotation 0), so tempBitmap is recycled only when a new bitmap was made;
            // otherwise the returned bitmap would be freed.
            val rotatedBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.width, tempBitmap.height, matrix, true)

            if (rotatedBitmap !== tempBitmap) {
                tempBitmap.recycle()
            }
            rotatedBitmap
        } catch (e: Exception) {
            Log.e("VisionProcessorBase", "Error: " + e.message)
            null
        }

        // Run face detection on the frame data
        val width = frame.width
        val logTime = SystemClock.elapsedRealtime()
        val height = frame.height
        val rotationDegree = frame.rotation
        val image = InputFrame(data, width, height, rotationDegree)
        InputFrame.logFrame(ImageFormat.NV21, 3, logTime, height, width, data.limit(), rotationDegree)
        val task = detector.process(image)
        // Here endTime is read after detector.process, so this interval also includes submitting
        // the frame to the detector.
        val endTime = SystemClock.elapsedRealtime()
        task.addOnSuccessListener(executor, FaceDetectionCallback(startTime, endTime, this, graphicOverlay, bitmap))
        task.addOnFailureListener(executor, DetectionFailureHandler(graphicOverlay, this))
        val finishedAction = DetectionFinishedAction(this, 0, graphicOverlay)
        // Completion runs DetectionFinishedAction instead of the lambda processFrame uses.
        task.addOnCompleteListener(executor, CompleteListenerAdapter(finishedAction))
    }

    @Synchronized
    fun processPendingFrame(graphicOverlay: GraphicOverlay) {
        processingData = pendingData
        // The cast throws ClassCastException if pendingFrameInfo holds anything other than
        // FrameMetadata or null.
        processingFrameInfo = pendingFrameInfo as FrameMetadata?
        pendingData = null
        pendingFrameInfo = null
        // The pending slots are cleared even when paused, so a frame left waiting at that point is
        // dropped, not kept.
        if (processingData != null && processingFrameInfo != null && !paused) {
            processFrame(processingData!!, processingFrameInfo as FrameMetadata, graphicOverlay)
        }
    }

    @Synchronized
    fun processPendingFrameWithBitmap(graphicOverlay: com.calroren.facecamerax.GraphicOverlay) {
        processingData = pendingData
        processingFrameInfo = pendingFrameInfo as FrameMetadata?
        pendingData = null
        pendingFrameInfo = null
        if (processingData != null && processingFrameInfo != null && !paused) {
            processFrameWithBitmap(processingData!!, processingFrameInfo as FrameMetadata, graphicOverlay)
        }
    }

    /**
     * Only detectCount, totalFrameLatency and totalDetectorLatency are reset. The latency maxima
     * and minimums keep their values.
     */
    fun shutdown() {
        (executor as GuardedExecutor).closed.set(true)
        // Setting paused stops processPendingFrame from starting further frames; a cancelled Timer
        // can't be rescheduled, so this instance can't resume its stats.
        paused = true
        detectCount = 0
        totalFrameLatency = 0
        totalDetectorLatency = 0
        timer.cancel()
        detector.close()
    }
}

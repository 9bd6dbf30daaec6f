/*
 * Holds an ordered list of detected faces for a morph sequence, stores it as a serialized doc.dat
 * in the document's directory, and renders morph frames between neighbouring faces. Import methods
 * start a ContentImporter on a new thread. addFacesFromBitmap runs face detection, builds
 * FaceFeatures, appends them under lock, saves, and posts fragment updates to the UI thread.
 * renderFrame maps a 0–1 position to a pair of neighbouring faces and a blend amount, then calls
 * blend. blend warps both faces triangle by triangle onto interpolated landmark positions, using a
 * triangulation cached in EncoderSettings that removeImage clears. load and save must read and
 * write the same three values in the same order.
 */
package app.face.features

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.net.Uri
import android.os.SystemClock
import android.view.View
import app.facedetect.DialogClickListener
import app.morph.AppUtils
import app.morph.BitmapCropper
import app.morph.DisplayUtils
import app.morph.EncoderSettings
import app.morph.FaceDetectorProvider
import app.morph.PreferenceUtils
import app.morph.TaskWaiter
import com.calroren.facemorphing.FirstFragment
import com.calroren.facemorphing.MorphLib
import com.calroren.facemorphing.R
import facedetection.DetectedFace
import facedetection.DetectorOptions
import androidx.fragment.app.FragmentActivity
import vision.VisionImage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * renderFrame, getImage and save hold lock for all of their work, while addFacesFromBitmap holds
 * it only around each append, so a frame is not rendered in the middle of an append.
 */
class MorphDocument {
    // In-memory list of faces stored in this document
    @JvmField
    var images = java.util.ArrayList<FaceFeatures>()

    // Index of the currently selected face image
    @JvmField
    var currentIndex: Int = -1

    // Directory where this document is stored on disk
    @JvmField
    var directory: String? = null

    // Checked item of the face options dialog
    @JvmField
    var selectedIndex: Int = 0

    // Extra string saved after the index in doc.dat
    @JvmField
    var title: String = ""

    // Lock used to ensure thread-safe morphing operations
    val lock = Any()

    /**
     * Shows the fragment's progress view and returns at once, while detection for the single uri
     * runs in a ContentImporter on a new thread. If the fragment has no view, the progress step is
     * skipped but the import still starts.
     */
    fun detectFacesFromUri(target: FragmentActivity, uri: Uri, fragment: FirstFragment) {
        val view = fragment.view
        val progressView = view?.findViewById<View>(R.id.progressView)
        progressView?.visibility = View.VISIBLE
        val thread = Thread(ContentImporter(target, uri, this, fragment))
        thread.start()
    }

    /**
     * Works like detectFacesFromUri for a list of uris; this ContentImporter constructor takes the
     * list and the document before the activity.
     */
    fun detectFacesFromList(target: FragmentActivity, uriList: java.util.ArrayList<Uri>, fragment: FirstFragment) {
        val view = fragment.view
        val progressView = view?.findViewById<View>(R.id.progressView)
        progressView?.visibility = View.VISIBLE
        val importer = ContentImporter(uriList, this, target, fragment)
        val thread = Thread(importer)
        thread.start()
    }

    /**
     * Looks for the first face flagged hasMissingPoints and does nothing if there is none.
     * Otherwise it moves the preview to that face, then shows a single-choice dialog (edit or
     * remove) whose checked row is selectedIndex; the choice listener and the OK handler both
     * receive this document.
     */
    fun showFaceMenu(context: Context, fragment: FirstFragment) {
        val imagesList = images
        val size = imagesList.size

        var foundIndex = -1
        var i = 0
        // Setting i past size ends the loop at the first match, so foundIndex is the lowest
        // flagged index.
        while (i < size) {
            val fi = imagesList[i]
            if (fi.hasMissingPoints) {
                foundIndex = i
                i = size + 1
            } else {
                i++
            }
        }

        if (foundIndex != -1) {
            val previewView = fragment.previewView
            if (previewView != null) {
                val step = fragment.frameStep
                // Each face owns frameStep frames, so face 2 with a step of 10 starts at frame 20.
                val targetFrame = foundIndex * step
                fragment.currentFrame = targetFrame
                fragment.updatePreview()

                // The selection tracked here is ZoomConstants.defaults.currentIndex, not this
                // document's currentIndex; the old and the new strip items are both notified so
                // each redraws.
                val prevIndex = ZoomConstants.defaults.currentIndex
                ZoomConstants.defaults.currentIndex = foundIndex

                if (prevIndex != -1) {
                    val stripViewAdapter = fragment.stripView.adapter
                    if (stripViewAdapter != null) {
                        stripViewAdapter.notifyItemChanged(prevIndex)
                    }
                }
                val stripViewAdapter = fragment.stripView.adapter
                if (stripViewAdapter != null) {
                    stripViewAdapter.notifyItemChanged(foundIndex)
                }
            }
        } else {
            return
        }

        // The dialog is still built when previewView is null, as long as a flagged face was found.
        val builder = AlertDialog.Builder(context)
        val titleString = context.getString(R.string.not_recognized)
        builder.setTitle(titleString)

        val editLabel = context.getString(R.string.edit_face)
        val removeLabel = context.getString(R.string.remove_face)
        val items = arrayOf<CharSequence>(editLabel, removeLabel)

        builder.setSingleChoiceItems(items, selectedIndex, DialogClickListener(1, this))

        builder.setPositiveButton(context.getString(android.R.string.ok), DialogClickHandler(this, 0, fragment))
        builder.show()
    }

    /**
     * Position runs from 0 to 1 across the whole sequence. images must hold at least one
     * image, since image 0 is read without a size check.
     */
    fun renderFrame(
        position: Float,
        targetSidePx: Int,
        closedLoop: Boolean,
        isSquare: Boolean,
        displayScale: Float
    ): Bitmap? {
        synchronized(lock) {
            // At the end point an open loop shows the last face, and a closed loop returns to face
            // 0, cropped with blend 0 when isSquare.
            if (position >= 1.0f) {
                if (!closedLoop) {
                    return images[images.size - 1].loadScaledBitmap(targetSidePx, displayScale)
                }
                if (isSquare) {
                    return BitmapCropper.cropToAspect(images[0], 0.0f, targetSidePx, displayScale)
                }
                return images[0].loadScaledBitmap(targetSidePx, displayScale)
            }
            if (images.size > 1) {
                var segmentCount: Int
                // A closed loop adds a segment that runs from the last face back to face 0.
                if (closedLoop) {
                    segmentCount = images.size
                } else {
                    segmentCount = images.size - 1
                }

                var totalSegments: Float
                // Square output adds a leading segment that crops face 0, plus a trailing one for
                // a closed loop, so three faces in a closed loop give 3 + 2 = 5 segments.
                if (isSquare) {
                    var additional: Int
                    if (closedLoop) {
                        additional = 2
                    } else {
                        additional = 1
                    }
                    totalSegments = (segmentCount + additional).toFloat()
                } else {
                    totalSegments = segmentCount.toFloat()
                }

                // Example for non-square, open loop, three faces: 2 segments, so position 0.75
                // gives curImage 1, segPosition 0.5 and blend 0.5.
                val curImage = (position * totalSegments).toInt()
                val segPosition = (1.0f / totalSegments) * curImage
                // This is the fraction inside the current segment, from 0 up to just below 1.
                val blendPositionFloat = (position - segPosition) * totalSegments

                if (isSquare) {
                    var next: Int
                    // Square indices are shifted by one for the leading crop segment. Segment k
                    // blends face k-1 into face k, and the segment that ends past the last face
                    // blends into face 0.
                    if (curImage >= images.size) {
                        next = 0
                    } else {
                        next = curImage
                    }

                    // With five square segments over three faces in a closed loop, segment 0 crops
                    // face 0 forward, segments 1 to 3 blend 0→1, 1→2 and 2→0, and segment 4 runs
                    // the crop backwards.
                    if (curImage == 0) {
                        return BitmapCropper.cropToAspect(images[0], blendPositionFloat, targetSidePx, displayScale)
                    }
                    if (curImage >= images.size + 1) {
                        return BitmapCropper.cropToAspect(images[0], 1.0f - blendPositionFloat, targetSidePx, displayScale)
                    }
                    val firstImg = images[curImage - 1]
                    val secondImg = images[next]
                    return blend(firstImg, secondImg, blendPositionFloat, targetSidePx, displayScale)
                } else {
                    var next: Int
                    // Segment k blends face k into k+1 and wraps to face 0 after the last face. In
                    // a closed loop of three, position 0.9 gives curImage 2, blend 0.7 and next 0;
                    // in an open loop curImage stays below size - 1, so the wrap is not reached.
                    if (curImage < images.size - 1) {
                        next = curImage + 1
                    } else {
                        next = 0
                    }
                    val firstImg = images[curImage]
                    val secondImg = images[next]
                    return blend(firstImg, secondImg, blendPositionFloat, targetSidePx, displayScale)
                }
            } else {
                // A single face has no partner to morph with, so it is returned scaled for any
                // position below 1.
                return images[0].loadScaledBitmap(targetSidePx, displayScale)
            }
        }
    }

    /**
     * Returns null for an index outside the list instead of throwing.
     */
    fun getImage(index: Int): FaceFeatures? {
        synchronized(lock) {
            if (index >= 0 && index < images.size) {
                return images[index]
            }
            return null
        }
    }

    /**
     * Returns the first "MorphImage N.jpg" in directory that does not exist yet, counting N up
     * from 1. It only checks existence and creates no file.
     */
    fun nextImagePath(): String? {
        var index = 1
        while (true) {
            val file = File(directory, "MorphImage ${index}.jpg")
            if (!file.exists()) {
                return file.path
            }
            index++
        }
    }

    /**
     * directory is set even when doc.dat is missing, and in that case images, currentIndex and
     * title keep their current values. Reads must follow save's order: the face list, the index
     * int, then the title.
     */
    fun load(path: String) {
        directory = path
        try {
            val docFile = File(directory, "doc.dat")
            if (!docFile.exists()) return

            // Any exception while opening or reading is swallowed by the outer catch, and the
            // caller gets no sign of it.
            val fis = FileInputStream(docFile)
            try {
                val ois = ObjectInputStream(fis)

                // images is replaced before the index is read, so a failure later in the file
                // still leaves the new list in place.
                images = ois.readObject() as java.util.ArrayList<FaceFeatures>
                currentIndex = ois.readInt()

                // The title has its own catch, so a file that ends after the index still loads,
                // with an empty title.
                try {
                    title = ois.readObject() as String
                } catch (ignored: Throwable) {
                    title = ""
                }

                ois.close()
            } finally {
                fis.close()
            }
        } catch (ignored: java.lang.Exception) {
        }
    }

    /**
     * Runs face detection on bitmap and appends a FaceFeatures for each usable face, returning how
     * many were added. Every append is followed by save() and a DelayedFragmentTask posted through
     * runOnUiThread, so the fragment sees faces as they arrive. A final task is posted after the
     * loop only when detection succeeded, and a failed detection adds nothing and returns 0.
     */
    fun addFacesFromBitmap(
        activity: Activity,
        path: String,
        bitmap: Bitmap,
        scale: Float,
        frag: FirstFragment
    ): Int {
        var foundCount = 0

        val options = DetectorOptions(2, 1, 1, 1, false, scale)

        val time = SystemClock.elapsedRealtime()
        val image = VisionImage(bitmap)
        VisionImage.logCreation(-1, 1, time, bitmap.height, bitmap.width, bitmap.allocationByteCount, 0)

        val detector = FaceDetectorProvider.getClient(options)
        val task = detector.process(image)
        TaskWaiter.await(task)

        if (task.isSuccessful) {
            var result = task.result as java.util.List<DetectedFace?>
            for (face in result) {
                if (face == null) continue

                val box = face.boundingBox
                val landmarks = face.landmarks()

                // A face found without landmarks gets a second detection pass on its own cropped
                // area, with different detector options.
                if (landmarks.size == 0) {
                    // The box is cut to the bitmap, since Bitmap.createBitmap throws otherwise and
                    // ends the whole call.
                    box.intersect(0, 0, bitmap.width, bitmap.height)
                    val faceBitmap = Bitmap.createBitmap(
                        bitmap,
                        box.left,
                        box.top,
                        box.width(),
                        box.height()
                    )
                    val fbOptions = DetectorOptions(1, 2, 1, 2, false, 0.1f)

                    val fbTime = SystemClock.elapsedRealtime()
                    val fbInputImage = VisionImage(faceBitmap)
                    VisionImage.logCreation(-1, 1, fbTime, faceBitmap.height, faceBitmap.width, faceBitmap.allocationByteCount, 0)

                    val fbDetector = FaceDetectorProvider.getClient(fbOptions)
                    val fbTask = fbDetector.process(fbInputImage)
                    TaskWaiter.await(fbTask)

                    if (fbTask.isSuccessful) {
                        val fbResult = fbTask.result
                        // Only the first face of the second pass is used, and an empty or failed
                        // result drops this face.
                        if (fbResult != null && fbResult.size != 0) {
                            val fbDface = fbResult[0]
                            val fbLandmarks = fbDface.landmarks()

                            val pairCount = ParentLinkTable.pairCount
                            // A full set of landmarks yields points. Any other count falls back to
                            // the FaceFeatures constructor without points.
                            if (fbLandmarks.size == pairCount) {
                                val featurePoints = arrayOfNulls<Array<PointF?>?>(pairCount)
                                for (landmark in fbLandmarks) {
                                    // Landmark types missing from pairTable are skipped, which
                                    // leaves their slot null.
                                    val typeIndex = ParentLinkTable.pairTable[landmark.type]
                                        ?: continue

                                    val lmPoints = landmark.points
                                    featurePoints[typeIndex] = arrayOfNulls<PointF>(lmPoints.size)

                                    var idx = 0
                                    for (pt in lmPoints) {
                                        val boxLeftFloat = box.left.toFloat()
                                        val pointArray = featurePoints[typeIndex]
                                        if (pointArray != null) {
                                            // Points from the crop are shifted back into
                                            // whole-bitmap coordinates: with a box at (100, 50), a
                                            // crop point (10, 20) becomes (110, 70).
                                            val offsetX = pt.x + boxLeftFloat
                                            val offsetY = pt.y + box.top.toFloat()
                                            pointArray[idx] = PointF(offsetX, offsetY)
                                        }
                                        idx++
                                    }
                                }

                                val w = box.width()
                                val h = box.height()
                                // Faces 20 px or less on either side are dropped. This size test
                                // applies only to faces from the second pass.
                                if (w > 20 && h > 20) {
                                    val features = FaceFeatures(activity, this, path, featurePoints, box, bitmap)
                                    synchronized(lock) { images.add(features) }
                                    save()
                                    val task = DelayedFragmentTask(frag, 3)
                                    activity.runOnUiThread(task)
                                    foundCount++
                                }
                            } else {
                                val w = box.width()
                                val h = box.height()
                                if (w > 20 && h > 20) {
                                    val features = FaceFeatures(activity, this, path, box, bitmap)
                                    synchronized(lock) { images.add(features) }
                                    save()
                                    val task = DelayedFragmentTask(frag, 4)
                                    activity.runOnUiThread(task)
                                    foundCount++
                                }
                            }
                        }
                    }
                } else {
                    val pairCount = ParentLinkTable.pairCount
                    val featurePoints = arrayOfNulls<Array<PointF?>?>(pairCount)

                    // First-pass landmarks are already in bitmap coordinates, so their points are
                    // stored as given.
                    if (landmarks.size == pairCount) {
                        for (landmark in landmarks) {
                            val typeIndex = ParentLinkTable.pairTable[landmark.type]
                                ?: continue
                            featurePoints[typeIndex] = arrayOfNulls<PointF>(landmark.points.size)

                            var idx = 0
                            for (pt in landmark.points) {
                                val pointArray = featurePoints[typeIndex]
                                if (pointArray != null) {
                                    pointArray[idx] = pt
                                }
                                idx++
                            }
                        }

                        val features = FaceFeatures(activity, this, path, featurePoints, box, bitmap)
                        synchronized(lock) { images.add(features) }
                    } else {
                        val features = FaceFeatures(activity, this, path, box, bitmap)
                        synchronized(lock) { images.add(features) }
                    }

                    save()
                    val task = DelayedFragmentTask(frag, 1)
                    activity.runOnUiThread(task)
                    foundCount++
                }
            }

            // Posted once after all faces, even when none was added.
            val finalTask = DelayedFragmentTask(frag, 2)
            activity.runOnUiThread(finalTask)
        }

        return foundCount
    }

    /**
     * Does nothing for an empty list or an out-of-range index. Removal deletes the face's output
     * file and clears the cached triangulation. It also clears any of SlotCache slots 0 to 2 that
     * point at that file, then saves.
     */
    fun removeImage(index: Int) {
        if (images.size == 0) return
        if (images.size == 1 && index != 0) return
        if (index >= images.size || index < 0) return

        // The face after a removed current one takes its place; the last one passes it back.
        if (index < currentIndex || index == currentIndex && index == images.size - 1) {
            // With three faces and currentIndex 2, removing index 0 or index 2 leaves currentIndex
            // 1. Removing index 1 when currentIndex is 1 keeps 1, which now names the former face
            // 2.
            currentIndex--
        }

        val removed = images.removeAt(index)
        val outputPath = removed.outputPath

        val thumbFile = File(outputPath)
        // The result of delete is not checked, so a file that is already missing is passed over.
        thumbFile.delete()
        // A new face may take its name, so the triangulation cached for it goes too.
        EncoderSettings.triangles = null

        val cacheSlots = SlotCache.slots
        for (i in 0..2) {
            val slot = cacheSlots[i]
            if (slot != null) {
                val slotPath = slot.path as String
                // Slots are matched by path, and every matching slot is cleared, not just the
                // first.
                if (outputPath.compareTo(slotPath) == 0) {
                    cacheSlots[i] = null
                }
            }
        }

        save()
    }

    /**
     * Writes nothing when directory is null, the directory does not exist, or the list is empty,
     * so an empty list never reaches doc.dat. Otherwise it overwrites doc.dat with the list,
     * currentIndex and title, in the order load reads them. I/O errors are not caught here and
     * reach the caller.
     */
    fun save() {
        val dirPath = directory ?: return

        val dir = File(dirPath)
        if (!dir.exists() || images.size == 0) return

        // Holding lock keeps images from being appended to while it is serialized.
        synchronized(lock) {
            val docFile = File(dirPath, "doc.dat")
            val fos = FileOutputStream(docFile)
            try {
                val oos = ObjectOutputStream(fos)

                oos.writeObject(images)
                oos.writeInt(currentIndex)
                oos.writeObject(title)

                oos.close()
            } finally {
                fos.close()
            }
        }
    }

    /**
     * blend needs no document instance; its triangulation cache is the shared EncoderSettings
     * state, which renderFrame reaches only while holding lock.
     */
    companion object {
        /**
         * Morphs imageA toward imageB at position 0–1 on a copy of imageA's bitmap. It returns
         * null if imageA cannot be loaded, and imageA's bitmap unchanged if imageB cannot. With a
         * triangulation, each triangle of A and of B is warped onto the interpolated triangle,
         * with A drawn opaque and B over it at alpha 255 × position. Without one, B is simply
         * faded over A.
         */
        fun blend(
            imageA: FaceFeatures,
            imageB: FaceFeatures,
            position: Float,
            targetSidePx: Int,
            displayScale: Float
        ): Bitmap? {
            val from = imageA.loadScaledBitmap(targetSidePx, displayScale) ?: return null
            val sourceB = imageB.loadScaledBitmap(targetSidePx, displayScale) ?: return from

            var to = AppUtils.ensureMutable(sourceB)
            val toConfig: Bitmap.Config? = to.config
            imageA.ensureValidFeatures()
            imageB.ensureValidFeatures()

            // Areas outside every triangle keep imageA's pixels, since drawing starts from a copy
            // of it.
            var outputBitmap = Bitmap.createBitmap(from)
            outputBitmap = AppUtils.ensureMutable(outputBitmap)

            val canvasOutput = Canvas(outputBitmap)
            // Scratch space that holds one warped triangle at a time.
            val tempBitmap = Bitmap.createBitmap(
                from.width,
                from.height,
                Bitmap.Config.ARGB_8888
            )
            val canvasTemp = Canvas(tempBitmap)
            canvasOutput.drawColor(Color.TRANSPARENT)

            val savedSize = EncoderSettings.frameSize
            var triIndices = EncoderSettings.triangles

            val pathA = imageA.outputPath
            val pathB = imageB.outputPath

            // The cached triangulation is reused only for the same size and the same pair of images
            val sizeChanged = savedSize != targetSidePx
            // Either order of the pair matches, so a triangulation made for A→B also serves B→A.
            val pathMismatch = savedSize == targetSidePx &&
                    ((pathA.compareTo(EncoderSettings.firstPath) != 0 || pathB.compareTo(EncoderSettings.secondPath) != 0) &&
                            (pathA.compareTo(EncoderSettings.secondPath) != 0 || pathB.compareTo(EncoderSettings.firstPath) != 0))
            if (sizeChanged || pathMismatch) {
                triIndices = null
            }

            if (triIndices == null) {
                // The mesh is built on the midpoints of matching landmark points, so one
                // triangulation fits both faces. A pair with a null on either side is left out.
                val pointsA = imageA.getScaledFeaturePoints(targetSidePx, displayScale)
                val pointsB = imageB.getScaledFeaturePoints(targetSidePx, displayScale)

                if (pointsA != null &&
                    pointsB != null &&
                    pointsA.size == pointsB.size
                ) {
                    val averagedPoly = java.util.ArrayList<PointF>()
                    val size = pointsA.size

                    // Walks idx from 0 to size - 1, and does not run at all for an empty list.
                    if (size - 1 >= 0) {
                        var idx = 0
                        while (true) {
                            val ptA = pointsA[idx]
                            val ptB = pointsB[idx]
                            if (ptA != null && ptB != null) {
                                averagedPoly.add(
                                    PointF(
                                        (ptA.x + ptB.x) / 2.0f,
                                        (ptA.y + ptB.y) / 2.0f
                                    )
                                )
                            }
                            if (idx == size - 1) break
                            idx++
                        }
                    }

                    // The cache key is stored only when a new triangulation is made. If the point
                    // lists are missing or differ in length, nothing is cached and the plain fade
                    // below is used.
                    EncoderSettings.firstPath = pathA
                    EncoderSettings.secondPath = pathB
                    EncoderSettings.frameSize = targetSidePx

                    triIndices = MorphLib.triangulatePoints(averagedPoly.toTypedArray())
                    EncoderSettings.triangles = triIndices
                }
            }

            // Position 0.25 gives alpha 63 after truncation.
            val alpha = (255 * position).toInt()
            val paintOut = Paint()
            paintOut.setAlpha(alpha)

            if (triIndices == null) {
                // When no triangulation exists, the full imageB bitmap is cross-faded straight
                // over imageA.
                canvasOutput.drawBitmap(to, 0.0f, 0.0f, paintOut)
            } else {
                // triIndices holds three point indices per triangle, and each index addresses both
                // pointsA and pointsB.
                val triangleCount = triIndices.size / 3
                val pointsA = imageA.getScaledFeaturePoints(targetSidePx, displayScale)!!
                val pointsB = imageB.getScaledFeaturePoints(targetSidePx, displayScale)!!

                val paintTemp = Paint()

                for (triIdx in 0 until triangleCount) {
                    val baseIdx = triIdx * 3
                    val indexA1 = triIndices[baseIdx]

                    val pointA1 = pointsA[indexA1]
                    var pAx1 = pointA1.x
                    val pAy1 = pointA1.y

                    val indexA2 = triIndices[baseIdx + 1]
                    val pointA2 = pointsA[indexA2]
                    val pAx2 = pointA2.x
                    val pAy2 = pointA2.y

                    val indexA3 = triIndices[baseIdx + 2]
                    val pointA3 = pointsA[indexA3]
                    val pAx3 = pointA3.x
                    val pAy3 = pointA3.y

                    val triA = floatArrayOf(pAx1, pAy1, pAx2, pAy2, pointA3.x, pointA3.y)

                    val pointB1 = pointsB[indexA1]
                    val pBx1 = pointB1.x
                    val pBy1 = pointB1.y

                    val pointB2 = pointsB[indexA2]
                    val pBx2 = pointB2.x
                    val pBy2 = pointB2.y

                    val pointB3 = pointsB[indexA3]
                    val triB = floatArrayOf(
                        pBx1,
                        pBy1,
                        pBx2,
                        pBy2,
                        pointB3.x,
                        pointB3.y
                    )

                    val triMid = FloatArray(6)
                    for (i in 0..5) {
                        // Each vertex moves linearly from A to B: x 100 in A and 140 in B gives
                        // 110 at position 0.25.
                        triMid[i] = triA[i] * (1.0f - position) + triB[i] * position
                    }

                    // Each bounding box is widened by 2 px on every side, so a 10×8 box becomes
                    // 14×12 and edge pixels fall inside the copied and composited rectangles.
                    val pad = 2
                    val bboxMidLeft = minOf(triMid[0], minOf(triMid[2], triMid[4])).toInt()
                    val bboxMidTop = minOf(triMid[1], minOf(triMid[3], triMid[5])).toInt()
                    val bboxMidRight = maxOf(triMid[0], maxOf(triMid[2], triMid[4])).toInt()
                    val bboxMidBottom = maxOf(triMid[1], maxOf(triMid[3], triMid[5])).toInt()

                    val midRect = Rect(bboxMidLeft, bboxMidTop, bboxMidRight, bboxMidBottom)
                    midRect.inset(-pad, -pad)

                    val bboxALeft = minOf(triA[0], minOf(triA[2], triA[4])).toInt()
                    val bboxATop = minOf(triA[1], minOf(triA[3], triA[5])).toInt()
                    val bboxARight = maxOf(triA[0], maxOf(triA[2], triA[4])).toInt()
                    val bboxABottom = maxOf(triA[1], maxOf(triA[3], triA[5])).toInt()

                    val cropRectA = Rect(bboxALeft, bboxATop, bboxARight, bboxABottom)
                    cropRectA.inset(-pad, -pad)

                    val bboxBLeft = minOf(triB[0], minOf(triB[2], triB[4])).toInt()
                    val bboxBTop = minOf(triB[1], minOf(triB[3], triB[5])).toInt()
                    val bboxBRight = maxOf(triB[0], maxOf(triB[2], triB[4])).toInt()
                    val bboxBBottom = maxOf(triB[1], maxOf(triB[3], triB[5])).toInt()

                    val cropRectB = Rect(bboxBLeft, bboxBTop, bboxBRight, bboxBBottom)
                    cropRectB.inset(-pad, -pad)

                    val matrixA = Matrix()
                    // With three point pairs, setPolyToPoly builds the affine map that carries
                    // triangle A onto the mid triangle; matrixB does the same for B.
                    matrixA.setPolyToPoly(triA, 0, triMid, 0, 3)

                    val matrixB = Matrix()
                    matrixB.setPolyToPoly(triB, 0, triMid, 0, 3)

                    canvasTemp.save()
                    // SRC mode with a transparent colour clears the temp bitmap fully, so nothing
                    // from the previous triangle carries into this one.
                    canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC)
                    canvasTemp.setMatrix(matrixA)

                    val pathDraw = Path()
                    pathDraw.moveTo(triA[0], triA[1])
                    pathDraw.lineTo(triA[2], triA[3])
                    pathDraw.lineTo(triA[4], triA[5])
                    pathDraw.lineTo(triA[0], triA[1])

                    paintOut.setColor(Color.BLACK)
                    paintOut.setStrokeWidth(0.5f)
                    paintOut.setStyle(Paint.Style.FILL)

                    // Source and destination rectangles are the same, so pixels keep their
                    // coordinates and only the canvas matrix moves them onto triMid.
                    canvasTemp.drawBitmap(from, cropRectA, cropRectA, paintTemp)

                    // Everything outside the mid triangle is cleared within midRect, so only this
                    // triangle is composited.
                    BitmapCropper.clearOutsideTriangle(tempBitmap, triMid, midRect)

                    // paintOut is shared with the fallback path, so on every triangle its alpha is
                    // reset to opaque for A and set back to alpha for B.
                    paintOut.setAlpha(255)
                    canvasOutput.drawBitmap(tempBitmap, midRect, midRect, paintOut)

                    // restore drops matrixA before B's pass, and the SRC clear empties the scratch
                    // bitmap again.
                    canvasTemp.restore()
                    canvasTemp.save()
                    canvasTemp.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC)
                    canvasTemp.setMatrix(matrixB)

                    val pathDrawB = Path()
                    pathDrawB.moveTo(triB[0], triB[1])
                    pathDrawB.lineTo(triB[2], triB[3])
                    pathDrawB.lineTo(triB[4], triB[5])
                    pathDrawB.lineTo(triB[0], triB[1])

                    canvasTemp.drawBitmap(to, cropRectB, cropRectB, paintTemp)
                    BitmapCropper.clearOutsideTriangle(tempBitmap, triMid, midRect)

                    paintOut.setAlpha(alpha)
                    // B lands over the opaque A at alpha, which gives a cross-dissolve inside each
                    // triangle.
                    canvasOutput.drawBitmap(tempBitmap, midRect, midRect, paintOut)

                    canvasTemp.restore()
                }
            }

            return outputBitmap
        }
    }

    /**
     * Maps the framesize preference to a side length: 1 gives 1080, 2 gives 2160, and 0, a missing
     * key or any other value gives 640.
     */
    fun getFrameSize(context: Context?): Int {
        val prefs = PreferenceUtils.getPrefs(context)
        val sizeOption = prefs.getInt("framesize", 0)

        return when (sizeOption) {
            1 -> 1080
            2 -> 2160
            else -> 640
        }
    }

    /**
     * Uses the same size mapping as getFrameSize, then scales it by
     * DisplayUtils.getScreenAspectRatio.
     */
    fun getScaledFrameSize(context: Context?): Int {
        val aspect = DisplayUtils.getScreenAspectRatio(context)
        val prefs = PreferenceUtils.getPrefs(context)
        val sizeOption = prefs.getInt("framesize", 0)

        val baseSize = when (sizeOption) {
            1 -> 1080.0f
            2 -> 2160.0f
            else -> 640.0f
        }
        // Scaled by the width/height aspect factor and truncated: 1080 at 0.5 gives 540.
        return (baseSize * aspect).toInt()
    }
}

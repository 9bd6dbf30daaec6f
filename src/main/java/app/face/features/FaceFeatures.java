/*
 * Builds and edits a face region for a morphing document: a face rectangle in source-image pixels
 * plus rows of landmark points. Both constructors enlarge the detected box, fit it to the screen
 * aspect ratio, clamp it to the image and save the crop as a JPEG at the document's next image
 * path. The first constructor copies detected points; the second fills rows from a built-in
 * template through resetFeatures. After that, buildFeaturePaths turns the rows into one Path per
 * FacePart, and the rotate/scale methods move points in place, each setting modified.
 * getScaledFeaturePoints and loadScaledBitmap read that saved JPEG back, through a three-entry
 * cache in SlotCache.slots.
 */
package app.face.features;

import app.morph.AppUtils;
import app.morph.DisplayUtils;
import kotlin.jvm.internal.Intrinsics;
import ui.params.SlotEntry;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Non-transient fields are serialized, so the rectangle, points, paths and flags persist while
 * selectedFeature and needsUpdate do not.
 */
public final class FaceFeatures implements Serializable {
    /**
     * Region of the source image in pixels; featurePoints use the same coordinates, and paths
     * subtract its left/top to become crop-relative.
     */
    public MorphRect faceRect;

    /**
     * Currently selected / edited face part.
     */
    public transient FacePart selectedFeature;
    /**
     * File the crop JPEG is written to; loadScaledBitmap uses it both as the file to decode and as
     * the cache key.
     */
    public String outputPath;
    /**
     * One row per feature, indexed through ParentLinkTable.pairTable; a row or a single point may
     * be null.
     */
    public MorphPoint[][] featurePoints;
    /**
     * True when a detected row was null or the template was used; transformFeatures then rescales
     * the rectangle and all rows together in full mode.
     */
    public boolean hasMissingPoints;
    public String imagePath;

    /**
     * Set by every mutating method below and never cleared in this class.
     */
    public boolean modified;

    /**
     * Read by transformFeatures to allow full-mode rescaling of the face rectangle.
     */
    public transient boolean needsUpdate;

    /**
     * Takes detected landmark rows and a face box, both in source pixels; the source bitmap
     * supplies only the image bounds, since the crop is decoded from imagePath.
     */
    public FaceFeatures(Activity activity, MorphDocument doc, String imagePath, PointF[][] features,
                        Rect faceBox, Bitmap source) throws IOException {
        super();

        this.faceRect = new MorphRect(new Rect());
        this.outputPath = "";
        this.featurePoints = new MorphPoint[0][];

        this.imagePath = imagePath;

        // er and faceRect are the same object, so the inset below grows faceRect by a quarter of
        // its size on each side: a 200x200 box at (100,100) becomes 300x300 at (50,50).
        RectF er = this.faceRect = new MorphRect(faceBox);

        // The array keeps the detected row count even if it differs from
        // ParentLinkTable.pairCount; ensureValidFeatures handles that mismatch later.
        featurePoints = new MorphPoint[features.length][];
        for (int i = 0, featuresLength = features.length; i < featuresLength; i++) {
            PointF[] poi = features[i];
            // Only a whole null row sets the flag; its slot stays null and later loops skip it.
            if (poi == null) {
                hasMissingPoints = true;
                continue;
            }
            featurePoints[i] = new MorphPoint[poi.length];

            for (int j = 0, poiLength = poi.length; j < poiLength; j++) {
                // A null point inside a present row is kept as null and does not set
                // hasMissingPoints.
                featurePoints[i][j] = features[i][j] == null ? null :
                    new MorphPoint(features[i][j].x, features[i][j].y);
            }
        }

        // enlarge location rect
        er.inset(-er.width() / 4, -er.height() / 4);

        // restrict rect to image rect
        int w = source.getWidth();
        int h = source.getHeight();
        RectF rct = this.faceRect;
        if (rct.left < 0) rct.left = 0;
        // The w > 0 and h > 0 guards leave right/bottom untouched for a zero-sized source, while
        // left/top are still raised to 0.
        if (w > 0 && rct.right > w) rct.right = w;
        if (rct.top < 0) rct.top = 0;
        if (h > 0 && rct.bottom > h) rct.bottom = h;

        // Grows the short side until width/height equals ar. Example: 300x300 with ar 0.5 takes
        // the first branch, dy = (600 - 300) / 2 = 150, giving 300x600.
        final float ar = DisplayUtils.getScreenAspectRatio(activity);
        final float dx, dy;
        if (this.faceRect.width() > this.faceRect.height() * ar) {
            dx = 0;
            dy = (this.faceRect.width() / ar - this.faceRect.height()) / 2;
        } else {
            dy = 0;
            dx = (this.faceRect.height() * ar - this.faceRect.width()) / 2;
        }
        this.faceRect.inset(-dx, -dy);

        rct = this.faceRect;
        // Growing can push the rectangle past an edge; this shifts it back without resizing, so
        // one edge stays outside only if it is larger than the image.
        if (rct.left < 0) rct.offset(-rct.left, 0);
        else if (rct.right > w) rct.offset(w - rct.right, 0);
        if (rct.top < 0) rct.offset(0, -rct.top);
        else if (rct.bottom > h) rct.offset(0, h - rct.bottom);

        // Second pass that also clips edges still outside; it takes the ar computed above.
        clampFaceRect(w, h, ar);

        // Crops from the file at imagePath, not from source; null means decode or bitmap creation
        // failed.
        Bitmap image = this.loadCroppedBitmap();
        // outputPath is set even when the crop failed, in which case no file is written to it
        // here.
        this.outputPath = doc.nextImagePath();
        // cropping can fail
        if (image != null)
            try (FileOutputStream out = new FileOutputStream(new File(this.outputPath))) {
                // JPEG at quality 85; a write error leaves the constructor as an IOException.
                image.compress(Bitmap.CompressFormat.JPEG, 85, out);
            }
        final RectF fr = this.faceRect;
        RectF rr = new RectF(fr.left, fr.top, fr.right, fr.bottom);

        StringBuilder sb = new StringBuilder();
        // Setup
        sb.append(Intrinsics.stringPlus("RectF face = new RectF( 0f, 0f, " +
            Float.toString((rr.right - rr.left) / rr.height()) + "f, ", "1f);\n\n"));
        // Feature Points
        final int numFeatures = this.featurePoints.length;
        sb.append("PointF [][] features = new PointF[][" +
            Integer.toString(numFeatures) + "];\n\n");
        for (int i = 0; i < numFeatures; i++) {
            if (this.featurePoints[i] == null)
                continue;
            final int length = this.featurePoints[i].length;
            sb.append("\n\nfeatures[");
            sb.append(Integer.toString(i));
            sb.append("] = new PointF[");
            sb.append(Integer.toString(length));
            sb.append("];\n");
            for (int j = 0; j < length; j++) {
                if (this.featurePoints[i][j] == null)
                    continue;
                sb.append("features[");
                sb.append(Integer.toString(i));
                sb.append("][");
                sb.append(Integer.toString(j));
                sb.append("] = new PointF(");
                sb.append(Float.toString((this.featurePoints[i][j].x - rr.left)
                    / rr.height()));
                sb.append("f, ");
                sb.append(Float.toString((this.featurePoints[i][j].y - rr.top)
                    / rr.height()));
                sb.append("f);\n");
            }
        }

    }

    /**
     * Resets the feature points to the default template if the number of features
     * does not match or any feature or point is missing.
     */
    public final void ensureValidFeatures() {
        boolean removeFeatures = false;
        // The row count must equal ParentLinkTable.pairCount, since paths and scaling index rows
        // through that table.
        if (this.featurePoints.length != ParentLinkTable.pairCount) {
            removeFeatures = true;
        } else {
            for (MorphPoint[] morphPoints : featurePoints) {
                if (morphPoints == null) {
                    removeFeatures = true;
                    // This break only leaves the scan of the current row, but once the flag is set
                    // the outcome is the same.
                    break;
                }
                for (MorphPoint morphPoint : morphPoints) {
                    if (morphPoint == null) {
                        removeFeatures = true;
                        break;
                    }
                }
            }
        }
        // Resetting reuses the current rectangle, so the template is placed over the existing crop
        // area.
        if (removeFeatures)
            resetFeatures(this.faceRect);
    }

    /**
     * Shifts faceRect inside a w x h image first, then clips any edge still outside, so the result
     * lies within [0, w-1] x [0, h-1].
     */
    public final void clampFaceRect(float w, float h, float ar) {
        RectF rct;
        float dx;
        float dy;
        rct = this.faceRect;
        // Shifting keeps the size; only a rectangle larger than the image still overhangs after
        // this step.
        if (rct.left < 0) rct.offset(-rct.left, 0);
        else if (rct.right > w) rct.offset(w - rct.right, 0);
        if (rct.top < 0) rct.offset(0, -rct.top);
        else if (rct.bottom > h) rct.offset(0, h - rct.bottom);
        rct = this.faceRect;
        boolean clamped = false;
        // Right and bottom are clamped to w-1 and h-1, one pixel inside, while left and top stop
        // at 0.
        if (rct.left < 0) {
            rct.left = 0;
            clamped = true;
        }
        if (rct.right >= w) {
            rct.right = w - 1;
            clamped = true;
        }
        if (rct.top < 0) {
            rct.top = 0;
            clamped = true;
        } else if (rct.bottom >= h) {
            rct.bottom = h - 1;
            clamped = true;
        }
        if (clamped) {
            // shrink to keep aspect ratio
            if (rct.width() < this.faceRect.height() * ar) {
                dx = 0;
                dy = (this.faceRect.width() / ar - this.faceRect.height()) / 2;
            } else {
                dy = 0;
                dx = (this.faceRect.height() * ar - this.faceRect.width()) / 2;
            }
            this.faceRect.inset(-dx, -dy);
        }
    }

    /**
     * targetHeight and factorX are passed on to loadScaledBitmap. The result holds the 4 bitmap
     * corners clockwise from top-left, then every point of every non-null row in order.
     */
    public final PointF[] getScaledFeaturePoints(int targetHeight, float factorX) {
        // Counts points in the non-null rows, nulls included, to size the result after the four
        // corners.
        int length = 0;
        for (MorphPoint[] poi : featurePoints) {
            if (poi != null) {
                length += poi.length;
            }
        }
        // Without the saved bitmap no scale factor exists, so null is returned.
        Bitmap bmp = loadScaledBitmap(targetHeight, factorX);
        if (bmp == null)
            return null;

        // Maps face-rectangle pixels to bitmap pixels: a 400-pixel-high rectangle and an 800-pixel
        // bitmap give factor 2, so a point 10 px right of faceRect.left gets x = 20.
        float factor = (float) bmp.getHeight() / faceRect.height();

        PointF[] result = new PointF[4 + length];
        // Pre-filling keeps a null feature point as (0,0) instead of a null entry.
        for (int i = 0, resultLength = result.length; i < resultLength; i++)
            result[i] = new PointF();

        result[0] = new PointF(0, 0);
        result[1] = new PointF(faceRect.width() * factor, 0);
        result[2] = new PointF(faceRect.width() * factor, faceRect.height() * factor);
        result[3] = new PointF(0, faceRect.height() * factor);

        length = 4;
        for (MorphPoint[] poi : featurePoints) {
            if (poi == null)
                continue;

            for (MorphPoint point : poi) {
                if (point != null) {
                    result[length].x = (point.x - faceRect.left) * factor;
                    result[length].y = (point.y - faceRect.top) * factor;
                }

                // The index advances even for null points, so each point keeps a fixed position in
                // the result.
                length++;
            }
        }

        return result;
    }

    /**
     * Copies the faceRect area of the image file into a new bitmap of the same integer size;
     * returns null on any failure.
     */
    public final Bitmap loadCroppedBitmap() {
        // decodeFile returns null for a missing or unreadable file.
        Bitmap src = BitmapFactory.decodeFile(imagePath);
        if (src == null) {
            return null;
        }
        try {
            // Sizes are truncated to int; a width or height below 1 makes createBitmap throw,
            // which the catch turns into null.
            Bitmap result = Bitmap.createBitmap(
                (int) faceRect.width(),
                (int) faceRect.height(),
                Bitmap.Config.ARGB_8888
            );
            result = AppUtils.ensureMutable(result);
            Canvas canvas = new Canvas(result);
            // Source and destination rectangles have the same integer size, so pixels are copied
            // 1:1 apart from truncation of the float edges.
            canvas.drawBitmap(src,
                new Rect(
                    (int) faceRect.left,
                    (int) faceRect.top,
                    (int) faceRect.right,
                    (int) faceRect.bottom
                ),
                new Rect(0, 0, result.getWidth(), result.getHeight()),
                null
            );

            return result;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns the saved crop at targetHeight x (targetHeight * factorX), using a three-slot cache
     * shared through SlotCache.slots.
     */
    public final Bitmap loadScaledBitmap(int targetHeight, float factorX) {
        Bitmap result = null;
        SlotEntry[] imageSlotRef = SlotCache.slots;
        String targetPath = outputPath;

        // A cache hit is matched by path alone and returned as stored; slots with a null bitmap
        // are passed over.
        for (int i = 0; i < 3; i++)
            if (imageSlotRef[i] != null && ((String) imageSlotRef[i].path).compareTo(targetPath) == 0)
                if ((imageSlotRef[i].bitmap != null))
                    return (Bitmap) imageSlotRef[i].bitmap;

        // On a cache miss the JPEG is decoded again; null when the file cannot be read.
        Bitmap img = BitmapFactory.decodeFile(targetPath);
        if (img == null)
            return null;

        // rescale when the dimensions differ
        int targetWidth = (int) (targetHeight * factorX);
        // Example: targetHeight 800 and factorX 0.75 give targetWidth 600; a 600x800 file is used
        // as is, anything else is redrawn at that size.
        if (img.getHeight() != targetHeight || img.getWidth() != targetWidth) {
            result = Bitmap.createBitmap(targetWidth, targetHeight, img.getConfig());
            result = AppUtils.ensureMutable(result);

            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // Bitmap filtering smooths the scaled copy instead of taking nearest pixels.
            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(img,
                new Rect(0, 0, img.getWidth(), img.getHeight()),
                new Rect(0, 0, targetWidth, targetHeight),
                paint);
            img = result;
        }
        // Both paths go through ensureMutable before the bitmap is cached and returned.
        Bitmap rc = AppUtils.ensureMutable(img);

        // save as image slot
        {
            SlotEntry entry = new SlotEntry(18, false);
            entry.path = targetPath;
            entry.bitmap = rc;

            // Most-recent-first order: the new entry goes into slot 0 and the entry in slot 2 is
            // dropped.
            imageSlotRef[2] = imageSlotRef[1];
            imageSlotRef[1] = imageSlotRef[0];
            imageSlotRef[0] = entry;
        }
        return rc;
    }

    /**
     * Calculate paths for all features of the given rect position
     * (optionally in the origins coordinates)
     */
    public final HashMap<FacePart, Path> buildFeaturePaths(boolean abs) {

        // With abs false, coordinates are relative to faceRect's top-left, matching the crop
        // bitmap; OVAL and the other parts built by addFeatureToPath are always present, possibly
        // as empty paths.
        HashMap<FacePart, Path> map = new HashMap<>();
        // outline
        Path p = new Path();
        // A row with one point is added as a circle rather than a line; see addFeatureToPath.
        addFeatureToPath(p, 1, false, abs);
        p.close();
        map.put(FacePart.OVAL, p);
        // l eyebrow
        p = new Path();
        addFeatureToPath(p, 2, false, abs);
        // The second row is walked backwards so the two rows join into one loop that close()
        // finishes.
        addFeatureToPath(p, 3, true, abs);
        p.close();
        map.put(FacePart.LEFT_EYEBROW, p);
        // r eyebrow
        p = new Path();
        addFeatureToPath(p, 4, false, abs);
        addFeatureToPath(p, 5, true, abs);
        p.close();
        map.put(FacePart.RIGHT_EYEBROW, p);
        // l eye
        p = new Path();
        addFeatureToPath(p, 6, false, abs);
        p.close();
        map.put(FacePart.LEFT_EYE, p);
        // r eye
        p = new Path();
        addFeatureToPath(p, 7, false, abs);
        p.close();
        map.put(FacePart.RIGHT_EYE, p);
        // lips
        p = new Path();
        addFeatureToPath(p, 8, false, abs);
        // Both rows run forward; the second continues from the first row's last point without a
        // moveTo.
        addFeatureToPath(p, 11, false, abs);
        p.close();
        map.put(FacePart.LIP, p);
        // nose
        p = new Path();
        // The nose joins the first point of the row for index 12 with the first three points of
        // the row for index 13, and ends back at that first point.
        Integer pair = ParentLinkTable.pairTable.get(12);
        if (pair != null) {
            MorphPoint[] line = featurePoints[pair];
            if (line != null) {
                PointF t = line[0];
                pair = ParentLinkTable.pairTable.get(13);
                if (pair != null) {
                    line = featurePoints[pair];
                    if (line != null) {
                        float sx = abs ? 0 : faceRect.left;
                        float sy = abs ? 0 : faceRect.top;
                        p.moveTo(t.x - sx, t.y - sy);
                        // Each quadTo uses its start point as control, so every segment here
                        // traces a straight line.
                        p.quadTo(t.x - sx, t.y - sy, line[0].x - sx, line[0].y - sy);
                        p.quadTo(line[0].x - sx, line[0].y - sy, line[1].x - sx, line[1].y - sy);
                        p.quadTo(line[1].x - sx, line[1].y - sy, line[2].x - sx, line[2].y - sy);
                        p.quadTo(line[2].x - sx, line[2].y - sy, t.x - sx, t.y - sy);

                        // NOSE is added only when both rows exist, so callers can get null for it.
                        map.put(FacePart.NOSE, p);
                    }
                }
            }
        }
        // left cheek
        p = new Path();
        // The cheek paths are not closed; a one-point row still yields a closed circle.
        addFeatureToPath(p, 14, false, abs);
        map.put(FacePart.LEFT_CHEEK, p);
        // right cheek
        p = new Path();
        addFeatureToPath(p, 15, false, abs);
        map.put(FacePart.RIGHT_CHEEK, p);

        return map;
    }

    /**
     * Rotates every point of every non-null row by degrees around the centre of the outline's
     * bounds; positive degrees turn clockwise on screen because y grows downward.
     */
    public final void rotateFeatures(float degrees) {
        HashMap<FacePart, Path> paths = buildFeaturePaths(false);
        Path p = paths.get(FacePart.OVAL);
        if (p == null)
            return;

        RectF bounds = new RectF();
        p.computeBounds(bounds, true);
        // Bounds are crop-relative, so faceRect.left/top are added back to get image coordinates.
        PointF center = new PointF(bounds.centerX() + faceRect.left,
            bounds.centerY() + faceRect.top);

        int numFeatures = featurePoints.length;
        for (int i = 0; i < numFeatures; i++) {
            if (featurePoints[i] == null)
                continue;
            Matrix transform = new Matrix();
            // Translate to the origin, rotate, translate back: the matrix rotates about center
            // instead of about (0,0).
            transform.postTranslate(-center.x, -center.y);
            transform.postRotate(degrees);
            transform.postTranslate(center.x, center.y);

            MorphPoint[] poi = featurePoints[i];
            if (poi == null)
                continue;

            float[] pts = new float[poi.length * 2];
            for (int i1 = 0, ptsLength = pts.length; i1 < ptsLength; i1++)
                pts[i1] = 0;

            for (int num = 0, poiLength = poi.length - 1; num <= poiLength; num++) {
                pts[num * 2] = poi[num].x;
                pts[num * 2 + 1] = poi[num].y;
            }
            // Points are mapped in a flat x,y array and written back into the same MorphPoint
            // objects.
            transform.mapPoints(pts);
            for (int num = 0, poiLength = poi.length - 1; num <= poiLength; num++) {
                poi[num].x = pts[num * 2];
                poi[num].y = pts[num * 2 + 1];
            }
        }
        modified = true;
    }

    /**
     * Scales either the face rect (together with all features when points are missing)
     * or only the currently selected feature by the given factor.
     */
    public final boolean transformFeatures(float scale, boolean fullMode, boolean force) {
        // rescale face rect
        if (fullMode) {
            // With missing points, full mode moves the rectangle and all rows together, and only
            // when forced or needsUpdate is set.
            if (hasMissingPoints) {
                if (!force && !needsUpdate)
                    return false;
                // scaleFaceRect keeps the rectangle's centre, so the centre read below is the same
                // before and after scaling.
                scaleFaceRect(scale);
                HashMap<FacePart, Path> paths = buildFeaturePaths(false);
                Path p = paths.get(FacePart.OVAL);
                if (p != null) {
                    PointF center = new PointF(faceRect.centerX(), faceRect.centerY());
                    // scale each feature around the face rect center
                    int numFeatures = featurePoints.length;
                    for (int i = 0; i < numFeatures; i++) {
                        if (featurePoints[i] != null) {
                            scaleFeature(i, scale, center);
                        }
                    }
                    modified = true;
                }
                modified = true;
                return true;
            }

            // Without missing points and no pending update, only force acts, scaling rows around
            // the outline centre and leaving the rectangle alone.
            if (!needsUpdate) {
                if (force) {
                    // scale all features around the outline center
                    scaleAllFeatures(scale);
                    modified = true;
                    return true;
                }
                return false;
            }
            // With needsUpdate set, only the rectangle is scaled here and points keep their image
            // positions; scaleFaceRect sets modified.
            scaleFaceRect(scale);
        } else {
            // Partial mode scales just the selected part; with none selected, force falls back to
            // scaling every row.
            if (this.selectedFeature == null) {
                if (force) {
                    // no selected feature -> scale all features
                    scaleAllFeatures(scale);
                    modified = true;
                    return true;
                }
                return false;
            }

            HashMap<FacePart, Path> paths = buildFeaturePaths(false);
            Path path = paths.get(this.selectedFeature);
            // A part without a path, such as a missing NOSE, still returns true with no points
            // moved.
            if (path == null)
                return true;
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            // The centre of the part's path bounds, converted back to image coordinates, so the
            // part grows or shrinks in place.
            PointF center = new PointF(bounds.centerX() + faceRect.left,
                bounds.centerY() + faceRect.top);

            // A part can own several rows; each listed index is mapped through pairTable to its
            // row.
            Integer[] indices = ShapeIndexTable.featureIndices.get(this.selectedFeature);
            if (indices == null)
                return true;
            int iLength = indices.length;

            for (int num = 0; num < iLength; num++) {
                int i = indices[num];
                Matrix transform = new Matrix();
                transform.postTranslate(-center.x, -center.y);
                transform.postScale(scale, scale);
                transform.postTranslate(center.x, center.y);

                // Indices without a pair and null rows are skipped without stopping the loop.
                Integer pair = ParentLinkTable.pairTable.get(i);
                if (pair == null)
                    continue;
                MorphPoint[] poi = featurePoints[pair];
                if (poi == null)
                    continue;

                float[] pts = new float[poi.length * 2];
                for (int i1 = 0, ptsLength = pts.length; i1 < ptsLength; i1++)
                    pts[i1] = 0;

                for (int num1 = 0, poiLength = poi.length - 1; num1 <= poiLength; num1++) {
                    pts[num1 * 2] = poi[num1].x;
                    pts[num1 * 2 + 1] = poi[num1].y;
                }

                transform.mapPoints(pts);

                for (int num1 = 0, poiLength = poi.length - 1; num1 <= poiLength; num1++) {
                    poi[num1].x = pts[num1 * 2];
                    poi[num1].y = pts[num1 * 2 + 1];
                }
            }

            modified = true;
        }
        return true;
    }

    /**
     * Scale all features around the center of the face outline.
     *
     * @param scale the scaling factor
     */
    public final void scaleAllFeatures(float scale) {
        // The pivot is the centre of the outline's bounds, not the centre of faceRect.
        HashMap<FacePart, Path> paths = buildFeaturePaths(false);
        Path path = paths.get(FacePart.OVAL);
        if (path == null) {
            return;
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // The outline path is crop-relative, so adding faceRect.left/top gives the pivot in image
        // coordinates.
        PointF center = new PointF(bounds.centerX() + faceRect.left, bounds.centerY() + faceRect.top);

        int length = featurePoints.length;
        for (int i = 0; i < length; i++) {
            if (featurePoints[i] == null) {
                continue;
            }
            // Each row is scaled independently by scaleFeature around the shared pivot.
            scaleFeature(i, scale, center);
        }
        modified = true;
    }

    /**
     * Scale a single feature around the given center.
     *
     * @param index  feature point index
     * @param scale  the scaling factor
     * @param center the center
     */
    public final void scaleFeature(int index, float scale, PointF center) {
        // Example: scale 2 around (100,100) moves (110,100) to (120,100) and leaves (100,100)
        // where it is.
        Matrix transform = new Matrix();
        transform.postTranslate(-center.x, -center.y);
        transform.postScale(scale, scale);
        transform.postTranslate(center.x, center.y);

        // A null row returns before any point is touched, though modified is not set in that case.
        MorphPoint[] poi = featurePoints[index];
        if (poi == null) {
            return;
        }
        float[] pts = new float[poi.length * 2];

        for (int i1 = 0, ptsLength = pts.length; i1 < ptsLength; i1++)
            pts[i1] = 0;

        for (int num1 = 0, poiLength = poi.length - 1; num1 <= poiLength; num1++) {
            pts[num1 * 2] = poi[num1].x;
            pts[num1 * 2 + 1] = poi[num1].y;
        }

        transform.mapPoints(pts);

        for (int num1 = 0, poiLength = poi.length - 1; num1 <= poiLength; num1++) {
            poi[num1].x = pts[num1 * 2];
            poi[num1].y = pts[num1 * 2 + 1];
        }

        modified = true;
    }

    /**
     * Scales the rectangle around its own centre. Example: (0,0,200,400) with scale 1.5 becomes
     * (-50,-100,250,500); nothing clamps it to the image afterwards.
     */
    public final void scaleFaceRect(float scale) {
        PointF center = new PointF(faceRect.centerX(), faceRect.centerY());
        Matrix transform = new Matrix();
        transform.postTranslate(-center.x, -center.y);
        transform.postScale(scale, scale);
        transform.postTranslate(center.x, center.y);
        // Only the two opposite corners need mapping, since uniform scaling keeps the rectangle
        // axis-aligned.
        float[] pts = new float[]{faceRect.left, faceRect.top,
            faceRect.right, faceRect.bottom};
        transform.mapPoints(pts);
        faceRect.left = pts[0];
        faceRect.top = pts[1];
        faceRect.right = pts[2];
        faceRect.bottom = pts[3];
        modified = true;
    }

    /**
     * Replaces the feature points with a default face template mapped into the given rect.
     */
    public final void resetFeatures(MorphRect newFaceRect) {
        // faceRect is replaced first, so faceRect.left/top below are newFaceRect's; the object
        // itself becomes the field.
        this.faceRect = newFaceRect;

        // template coordinates relative to this rect
        RectF rr = new RectF(0, 0, 0.75000006f, 1f);

        // Fifteen rows in template units, x from 0 to 0.75 and y from 0 to 1; the mapping below
        // stretches them over the rectangle.
        PointF[][] features = new PointF[][]{
            {new PointF(0.37812793f, 0.26123726f),
                new PointF(0.42052832f, 0.26262745f),
                new PointF(0.49629292f, 0.27374884f),
                new PointF(0.54842454f, 0.2946015f),
                new PointF(0.5824838f, 0.330051f),
                new PointF(0.60681194f, 0.37245136f),
                new PointF(0.6144579f, 0.4162419f),
                new PointF(0.6165432f, 0.46837354f),
                new PointF(0.6137628f, 0.5198101f),
                new PointF(0.60681194f, 0.5719417f),
                new PointF(0.5963856f, 0.62615854f),
                new PointF(0.5797035f, 0.67968035f),
                new PointF(0.5567656f, 0.7262512f),
                new PointF(0.5317424f, 0.7589203f),
                new PointF(0.5032438f, 0.78950423f),
                new PointF(0.47683045f, 0.81035686f),
                new PointF(0.44833183f, 0.82703894f),
                new PointF(0.41010198f, 0.83885545f),
                new PointF(0.37882304f, 0.843026f),
                new PointF(0.34754407f, 0.83955055f),
                new PointF(0.30792403f, 0.82842916f),
                new PointF(0.27873033f, 0.8124421f),
                new PointF(0.25092682f, 0.79228455f),
                new PointF(0.22103803f, 0.7617007f),
                new PointF(0.19531976f, 0.72833645f),
                new PointF(0.17168677f, 0.6810705f),
                new PointF(0.15569974f, 0.62615854f),
                new PointF(0.14596851f, 0.5726367f),
                new PointF(0.1404078f, 0.52050513f),
                new PointF(0.13762745f, 0.46906862f),
                new PointF(0.13901763f, 0.41693702f),
                new PointF(0.14805377f, 0.37245136f),
                new PointF(0.17307694f, 0.33074608f),
                new PointF(0.20713626f, 0.29529658f),
                new PointF(0.25926787f, 0.27444395f),
                new PointF(0.33572757f, 0.26262745f)},
            {new PointF(0.17516221f, 0.4044254f),
                new PointF(0.19531976f, 0.38426787f),
                new PointF(0.23007417f, 0.37245136f),
                new PointF(0.2745598f, 0.37384155f),
                new PointF(0.32530123f, 0.3780121f)},
            {new PointF(0.18836889f, 0.41554683f),
                new PointF(0.20852643f, 0.4002549f),
                new PointF(0.23841523f, 0.39260894f),
                new PointF(0.2794254f, 0.39469418f),
                new PointF(0.33294722f, 0.40929103f)},
            {new PointF(0.58109367f, 0.40234017f),
                new PointF(0.56024104f, 0.38079244f),
                new PointF(0.5261817f, 0.36967102f),
                new PointF(0.48169607f, 0.37245136f),
                new PointF(0.43095464f, 0.3766219f)},
            {new PointF(0.567887f, 0.41346157f),
                new PointF(0.54772943f, 0.39747456f),
                new PointF(0.5178406f, 0.39052367f),
                new PointF(0.47683045f, 0.39260894f),
                new PointF(0.42330867f, 0.40859595f)},
            {new PointF(0.21964784f, 0.45725212f),
                new PointF(0.22451347f, 0.4530816f),
                new PointF(0.23076926f, 0.44891107f),
                new PointF(0.24258575f, 0.44265527f),
                new PointF(0.26065806f, 0.43917984f),
                new PointF(0.2794254f, 0.43987492f),
                new PointF(0.29749772f, 0.44613072f),
                new PointF(0.31070438f, 0.45516685f),
                new PointF(0.3162651f, 0.46211773f),
                new PointF(0.31070438f, 0.46489808f),
                new PointF(0.299583f, 0.46698335f),
                new PointF(0.28290087f, 0.4704588f),
                new PointF(0.26482856f, 0.47184896f),
                new PointF(0.24606119f, 0.4697637f),
                new PointF(0.2342447f, 0.4655932f),
                new PointF(0.22659872f, 0.46211773f)},
            {
                new PointF(0.4399908f, 0.46211773f),
                new PointF(0.44555148f, 0.45516685f),
                new PointF(0.45875818f, 0.4454356f),
                new PointF(0.47683045f, 0.43917984f),
                new PointF(0.49559784f, 0.43778965f),
                new PointF(0.51367015f, 0.4419602f),
                new PointF(0.52548665f, 0.44752088f),
                new PointF(0.5317424f, 0.4523865f),
                new PointF(0.5373031f, 0.45586196f),
                new PointF(0.5296571f, 0.46142265f),
                new PointF(0.52201116f, 0.46489808f),
                new PointF(0.5094996f, 0.46906862f),
                new PointF(0.4914273f, 0.4711539f),
                new PointF(0.4740501f, 0.4704588f),
                new PointF(0.4566729f, 0.46698335f),
                new PointF(0.44555148f, 0.464203f),
            },
            {new PointF(0.2912419f, 0.69636244f),
                new PointF(0.29749772f, 0.69010663f),
                new PointF(0.31070438f, 0.68454593f),
                new PointF(0.3280816f, 0.67689997f),
                new PointF(0.35449493f, 0.67064416f),
                new PointF(0.3802132f, 0.6748147f),
                new PointF(0.40593147f, 0.67064416f),
                new PointF(0.43234482f, 0.67689997f),
                new PointF(0.44972202f, 0.68524104f),
                new PointF(0.46292868f, 0.69080174f),
                new PointF(0.46987957f, 0.69636244f)},
            {new PointF(0.30236334f, 0.692887f),
                new PointF(0.32669142f, 0.6921919f),
                new PointF(0.34267846f, 0.692887f),
                new PointF(0.36075073f, 0.69427717f),
                new PointF(0.37951812f, 0.6949723f),
                new PointF(0.39967567f, 0.69427717f),
                new PointF(0.41774797f, 0.692887f),
                new PointF(0.4330399f, 0.6921919f),
                new PointF(0.45875818f, 0.69358206f)},
            {new PointF(0.44694167f, 0.6956673f),
                new PointF(0.43721044f, 0.69636244f),
                new PointF(0.42052832f, 0.69705755f),
                new PointF(0.40176094f, 0.6984477f),
                new PointF(0.3802132f, 0.6984477f),
                new PointF(0.35936055f, 0.6977526f),
                new PointF(0.33989808f, 0.69636244f),
                new PointF(0.32391107f, 0.6956673f),
                new PointF(0.31348476f, 0.6949723f)},
            {new PointF(0.46014833f, 0.7040084f),
                new PointF(0.44694167f, 0.71165437f),
                new PointF(0.4281743f, 0.72208065f),
                new PointF(0.40523636f, 0.72903156f),
                new PointF(0.3802132f, 0.7304217f),
                new PointF(0.35519004f, 0.72903156f),
                new PointF(0.33225212f, 0.72208065f),
                new PointF(0.31348476f, 0.71165437f),
                new PointF(0.30027807f, 0.7040084f)},
               {new PointF(0.37882304f, 0.43917984f),
                new PointF(0.37882304f, 0.59696484f)},
            {new PointF(0.31904545f, 0.6136469f),
                new PointF(0.37951812f, 0.62059784f),
                new PointF(0.4386006f, 0.6136469f)},
               {new PointF(0.2405005f, 0.6039157f)},
               {new PointF(0.5157554f, 0.6039157f)
            },
        };

        // initialize arrays
        int length = features.length;
        // Example: template x 0.375 on a rectangle with left 100 and width 600 maps to 0.375 /
        // 0.75 * 600 + 100 = 400; y 0.5 with top 50 and height 800 maps to 450.
        float rectWidth = newFaceRect.width();
        float rectHeight = newFaceRect.height();

        // The previous rows are discarded, so the row count afterwards is the template's fifteen.
        featurePoints = new MorphPoint[features.length][];
        for (int i = 0, featuresLength = features.length; i < featuresLength; i++) featurePoints[i] = null;
        for (int i = 0; i < length; i++) {
            if (features[i] == null) {
                continue;
            }
            PointF[] poi = features[i];
            featurePoints[i] = new MorphPoint[poi.length];

            for (int j = 0, poiLength = poi.length; j < poiLength; j++)
                if (features[i][j] == null) featurePoints[i][j] = null;
                else
                    featurePoints[i][j] = new MorphPoint(
                        ((features[i][j].x - rr.left) / rr.width()) * rectWidth + faceRect.left,
                        ((features[i][j].y - rr.top) / rr.height()) * rectHeight + faceRect.top
                    );
        }

    }

    /**
     * Add the given feature to the given path.
     *
     * @param abs keep image coordinates instead of coordinates relative to the face rect
     * @param rev reverse direction
     */
    public final void addFeatureToPath(Path p, int index, boolean rev, boolean abs) {
        // The index is mapped through pairTable; an unmapped index or a null row leaves p
        // unchanged.
        Integer pair = ParentLinkTable.pairTable.get(index);
        if (pair == null)
            return;
        MorphPoint[] line = featurePoints[pair];
        if (line == null) {
            return;
        }
        // abs true keeps image pixels, false makes points relative to faceRect's top-left.
        float sx = abs ? 0 : faceRect.left;
        float sy = abs ? 0 : faceRect.top;

        int numPoints = line.length;
        if (numPoints == 1) {
            // single point -> circle
            float r = faceRect.width() / 20;
            // Radius is a twentieth of the rectangle width: a 600-pixel-wide rectangle gives a
            // circle of radius 30 around the point.
            p.addOval(
                new RectF(
                    line[0].x - sx - r,
                    line[0].y - sy - r,
                    line[0].x - sx + r,
                    line[0].y - sy + r
                ),
                Path.Direction.CW);
        } else if (rev) {
            // reverse order
            if (p.isEmpty()) {
                // moveTo happens only on an empty path; otherwise the row continues from the
                // path's current point.
                p.moveTo(line[line.length - 1].x - sx, line[line.length - 1].y - sy);
            }
            for (int i = 1, lineLength = line.length - 1; i <= lineLength; i++) {
                // num runs from the last index down to 1, drawing last to first: for five points,
                // 4 to 3, 3 to 2, 2 to 1, 1 to 0.
                int num = line.length - i;
                p.quadTo(
                    line[num].x - sx, line[num].y - sy,
                    line[num - 1].x - sx, line[num - 1].y - sy
                );
            }
        } else {
            // regular order -- curve between points
            if (p.isEmpty()) {
                // As in the reverse case, a non-empty path is continued rather than restarted at
                // the row's first point.
                p.moveTo(line[0].x - sx, line[0].y - sy);
            }
            for (int i = 1, lineLength = line.length - 1; i <= lineLength; i++) {
                // Within a row the control point is the segment's start, so segments are straight;
                // only the first segment after a previous row can bend.
                p.quadTo(
                    line[i - 1].x - sx, line[i - 1].y - sy,
                    line[i].x - sx, line[i].y - sy
                );
            }
        }
    }

    /**
     * Used when no landmarks were detected: positions the rectangle like the other constructor and
     * then fills points from the template.
     */
    public FaceFeatures(Activity activity, MorphDocument doc, String imagePath, Rect faceBox,
                        Bitmap source) throws IOException {
        this.faceRect = new MorphRect(new Rect());
        this.outputPath = "";
        this.featurePoints = new MorphPoint[0][];

        this.imagePath = imagePath;

        // hasMissingPoints is set so transformFeatures treats this object as template-based.
        RectF er = this.faceRect = new MorphRect(faceBox);
        // no detected points -> the default template is used
        hasMissingPoints = true;

        // enlarge location rect
        er.inset(-er.width() / 4, -er.height() / 4);

        // restrict rect to image rect
        int w = source.getWidth();
        int h = source.getHeight();
        RectF rct = this.faceRect;
        if (rct.left < 0) rct.left = 0;
        if (w > 0 && rct.right > w) rct.right = w;
        if (rct.top < 0) rct.top = 0;
        if (h > 0 && rct.bottom > h) rct.bottom = h;

        // Same aspect fit as the other constructor: with ar 0.5, a 300x300 rectangle grows to
        // 300x600.
        final float ar = DisplayUtils.getScreenAspectRatio(activity);
        final float dx, dy;
        if (this.faceRect.width() > this.faceRect.height() * ar) {
            dx = 0;
            dy = (this.faceRect.width() / ar - this.faceRect.height()) / 2;
        } else {
            dy = 0;
            dx = (this.faceRect.height() * ar - this.faceRect.width()) / 2;
        }
        this.faceRect.inset(-dx, -dy);

        rct = this.faceRect;
        if (rct.left < 0) rct.offset(-rct.left, 0);
        else if (rct.right > w) rct.offset(w - rct.right, 0);
        if (rct.top < 0) rct.offset(0, -rct.top);
        else if (rct.bottom > h) rct.offset(0, h - rct.bottom);

        // The rectangle must be final before resetFeatures, since the template is stretched over
        // it.
        clampFaceRect(w, h, ar);
        // Template points are placed over the clamped rectangle, so later paths line up with the
        // crop.
        resetFeatures(this.faceRect);

        final RectF fr = this.faceRect;
        // Crops straight from the given bitmap instead of decoding imagePath; Bitmap.createBitmap
        // throws if the region is empty or extends past the source.
        Bitmap image = Bitmap.createBitmap(source, (int) fr.left, (int) fr.top, (int) fr.width(),
            (int) this.faceRect.height());
        this.outputPath = doc.nextImagePath();
        // Unlike the other constructor, the file is always written here, and an IOException leaves
        // the constructor.
        try (FileOutputStream out = new FileOutputStream(new File(this.outputPath))) {
            image.compress(Bitmap.CompressFormat.JPEG, 85, out);
        }
    }

    /**
     * Leaves every field at its Java default: faceRect, featurePoints and the string fields are
     * null and the flags are false.
     */
    public FaceFeatures() {}
}

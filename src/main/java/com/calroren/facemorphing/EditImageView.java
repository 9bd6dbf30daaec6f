/*
 * Shows the face image and draws the feature outlines over it, and turns taps, drags, pinches and
 * rotate requests into changes to the shared FaceFeatures. In full mode it shows the whole image
 * and works on the face rectangle, and on all points when some are missing; in cropped mode it
 * shows the crop and works on one selected part, whose featurePoints rows come from
 * ShapeIndexTable and then ParentLinkTable. Screen positions reach image coordinates through the
 * image matrix. After a change it redraws and, in most paths, calls updateButtonStates on its
 * EditFragment through the ButtonUpdater it was given.
 */
package com.calroren.facemorphing;

import app.face.features.ButtonUpdater;
import app.face.features.FaceFeatures;
import app.face.features.FacePart;
import app.face.features.MorphPoint;
import app.face.features.ParentLinkTable;
import app.face.features.ShapeIndexTable;
import app.face.features.SlotCache;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import kotlin.jvm.internal.Intrinsics;

public final class EditImageView
extends AppCompatImageView
implements ScaleGestureDetector.OnScaleGestureListener,
GestureDetector.OnGestureListener {
    /**
     * The same object as EditFragment's working copy; every gesture changes it in place.
     */
    public FaceFeatures morphImage;
    /**
     * Each call site casts this to EditFragment, so it must be one when set.
     */
    public ButtonUpdater updateButtons;
    /**
     * True while the full image and face rectangle are edited, false while the crop and its parts
     * are.
     */
    public boolean fullMode;

    public EditImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    public final boolean getMFullMode() {
        return this.fullMode;
    }

    public final ButtonUpdater getMUpdateButtons() {
        return this.updateButtons;
    }

    public final FaceFeatures getMorphImage() {
        return this.morphImage;
    }

    public final void setMFullMode(boolean fullMode) {
        this.fullMode = fullMode;
    }

    /**
     * Unlike setMorphImage, this setter rejects null.
     */
    public final void setMImage(FaceFeatures mi) {
        Intrinsics.checkNotNullParameter(mi, "mi");
        this.morphImage = mi;
    }

    public final void setMUpdateButtons(ButtonUpdater buttonUpdater) {
        this.updateButtons = buttonUpdater;
    }

    public final void setMorphImage(FaceFeatures morphImage) {
        this.morphImage = morphImage;
    }

    /**
     * Same as setMUpdateButtons, except that null is rejected.
     */
    public final void setUpdateBtn(ButtonUpdater ub) {
        Intrinsics.checkNotNullParameter(ub, "ub");
        this.updateButtons = ub;
    }

    /**
     * Switching modes swaps the bitmap: entering full mode decodes imagePath and selects the face
     * rectangle through needsUpdate, while leaving it clears SlotCache and loads the crop; the
     * buttons and overlay are refreshed either way.
     */
    public final void toggleFullMode() {
        boolean wasFullMode = this.fullMode;
        this.fullMode = !wasFullMode;
        if (!wasFullMode) {
            FaceFeatures faceFeatures = this.morphImage;
            this.setImageBitmap(faceFeatures != null ? BitmapFactory.decodeFile(faceFeatures.imagePath) : null);
            if (faceFeatures != null) {
                faceFeatures.needsUpdate = true;
            }
        } else {
            SlotCache.clear();
            FaceFeatures faceFeatures = this.morphImage;
            this.setImageBitmap(faceFeatures != null ? faceFeatures.loadCroppedBitmap() : null);
        }
        ButtonUpdater buttonUpdater = this.updateButtons;
        if (buttonUpdater != null) {
            ((EditFragment) buttonUpdater).updateButtonStates();
        }
        this.postInvalidate();
    }

    @Override
    public final boolean onDown(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        return false;
    }

    @Override
    public final void onLongPress(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
    }

    @Override
    public final void onShowPress(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        if (this.morphImage == null) {
            return false;
        }
        // The tap becomes image coordinates by subtracting the view's own position and mapping
        // through the inverse image matrix.
        float ex = e.getX();
        float ey = e.getY();
        Matrix invertMatrix = new Matrix();
        this.getImageMatrix().invert(invertMatrix);
        float[] tapPoint = new float[]{ex - this.getX(), ey - this.getY()};
        invertMatrix.mapPoints(tapPoint);
        float ix = tapPoint[0];
        float iy = tapPoint[1];
        FaceFeatures morphImage = this.morphImage;
        Intrinsics.checkNotNull(morphImage);
        // In cropped mode the first non-oval part, in HashMap iteration order, whose path bounds
        // contain the point is selected, so overlapping bounds resolve by that order.
        if (!this.fullMode) {
            HashMap paths = morphImage.buildFeaturePaths(false);
            Iterator iterator = paths.entrySet().iterator();
            while (true) {
                boolean hasNext = iterator.hasNext();
                FacePart oval = FacePart.OVAL;
                if (!hasNext) {
                    // The oval encloses the other parts, so it is only checked when no other part was hit
                    Path path = (Path) paths.get(oval);
                    if (path != null) {
                        RectF rect = new RectF();
                        path.computeBounds(rect, true);
                        if (rect.contains(ix, iy)) {
                            morphImage.selectedFeature = oval;
                            break;
                        }
                        // A miss everywhere clears an existing selection and redraws; with nothing
                        // selected, or with no oval path at all, it returns false without
                        // redrawing.
                        if (morphImage.selectedFeature != null) {
                            morphImage.selectedFeature = null;
                            break;
                        }
                    }
                    return false;
                }
                Map.Entry entry = (Map.Entry) iterator.next();
                FacePart facePart = (FacePart) entry.getKey();
                Path path = (Path) entry.getValue();
                if (facePart != oval) {
                    RectF bounds = new RectF();
                    path.computeBounds(bounds, true);
                    if (bounds.contains(ix, iy)) {
                        morphImage.selectedFeature = facePart;
                        break;
                    }
                }
            }
        } else {
            // A tap near any edge of the face rectangle selects it
            float band = morphImage.faceRect.width() / 4;
            RectF rect = morphImage.faceRect;
            // The left and right tests check only x, so a tap in those columns counts at any
            // height.
            if (iy < rect.top + band && iy > rect.top - band && ix > rect.left - band && ix < rect.right + band ? true : (iy < rect.bottom + band && iy > rect.bottom - band && ix > rect.left - band && ix < rect.right + band ? true : (ix < rect.left + band && ix > rect.left - band ? true : (ix < rect.right + band && ix > rect.right - band ? true : false)))) {
                morphImage.needsUpdate = true;
            } else {
                // Any miss deselects the rectangle, which also hides the reset button on the
                // refresh below.
                morphImage.needsUpdate = false;
            }
        }
        this.postInvalidate();
        ButtonUpdater buttonUpdater = this.updateButtons;
        if (buttonUpdater != null) {
            ((EditFragment) buttonUpdater).updateButtonStates();
        }
        return true;
    }

    @Override
    public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        Intrinsics.checkNotNullParameter(e2, "e2");
        return false;
    }

    @Override
    public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        Intrinsics.checkNotNullParameter(e2, "e2");
        // A scroll without a start event is ignored.
        if (e1 == null || this.morphImage == null) {
            return false;
        }
        float[] matrixValues = new float[9];
        for (int i = 0; i < 9; ++i) {
            matrixValues[i] = 0.0f;
        }
        this.getImageMatrix().getValues(matrixValues);
        FaceFeatures morphImage = this.morphImage;
        Intrinsics.checkNotNull(morphImage);
        float x1 = e1.getX();
        float y1 = e1.getY();
        float x2 = e2.getX();
        float y2 = e2.getY();
        // distanceX and distanceY are the last position minus the current one, in screen pixels;
        // dividing by the matrix scale entries 0 and 4 gives image pixels. At scale 2, a 10 px
        // move right gives distanceX -10 and dx -5, so points shift +5 image pixels with the
        // finger.
        float dx = distanceX / matrixValues[0];
        float dy = distanceY / matrixValues[4];
        if (this.fullMode) {
            // Full-mode drags need the rectangle selected first by a tap near its edge.
            if (!morphImage.needsUpdate) {
                return false;
            }
            RectF rectF = morphImage.faceRect;
            float offsetX = -dx;
            float offsetY = -dy;
            rectF.offset(offsetX, offsetY);
            // When points are missing, every point moves by the same offset as the rectangle, so
            // they keep their place relative to it.
            if (morphImage.hasMissingPoints) {
                morphImage.modified = true;
                for (MorphPoint[] morphPoints : morphImage.featurePoints) {
                    if (morphPoints == null) continue;
                    int next;
                    for (int i = 0; i < morphPoints.length; i = next) {
                        next = i + 1;
                        PointF point;
                        try {
                            point = morphPoints[i];
                        }
                        catch (ArrayIndexOutOfBoundsException ex) {
                            throw new NoSuchElementException(ex.getMessage());
                        }
                        if (point != null) {
                            point.x += offsetX;
                            point.y += offsetY;
                        }
                    }
                }
            }
            // modified is set on every accepted full-mode drag, with or without moving the points.
            morphImage.modified = true;
        } else {
            FacePart facePart = morphImage.selectedFeature;
            if (facePart == null) {
                return false;
            }
            // Each index of the selected part maps through pairTable to a featurePoints row, and
            // every point in that row moves; indices without a mapping and null rows are skipped,
            // and a row reached by two indices moves twice.
            Integer[] indices = ShapeIndexTable.featureIndices.get(facePart);
            if (indices != null) {
                int next;
                for (int i = 0; i < indices.length; i = next) {
                    next = i + 1;
                    Number number;
                    try {
                        number = indices[i];
                    }
                    catch (ArrayIndexOutOfBoundsException ex) {
                        throw new NoSuchElementException(ex.getMessage());
                    }
                    int index = number.intValue();
                    Integer part = ParentLinkTable.pairTable.get(index);
                    if (part == null) continue;
                    MorphPoint[] pointFArray = morphImage.featurePoints[part.intValue()];
                    if (pointFArray == null) continue;
                    int nextPoint;
                    for (int k = 0; k < pointFArray.length; k = nextPoint) {
                        nextPoint = k + 1;
                        PointF pointF;
                        try {
                            pointF = pointFArray[k];
                        }
                        catch (ArrayIndexOutOfBoundsException ex) {
                            throw new NoSuchElementException(ex.getMessage());
                        }
                        if (pointF != null) {
                            pointF.x -= dx;
                            pointF.y -= dy;
                        }
                    }
                }
                // modified is set only when the part has an entry in featureIndices.
                morphImage.modified = true;
            }
        }
        this.postInvalidate();
        return true;
    }

    @Override
    public final void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        // Outlines are drawn after the bitmap, in image coordinates through the concatenated image
        // matrix; save and restore keep that matrix from reaching later drawing.
        super.draw(canvas);
        if (this.morphImage == null) {
            return;
        }
        canvas.save();
        FaceFeatures mimage = this.morphImage;
        if (mimage != null) {
            boolean inFullMode = this.fullMode;
            canvas.concat(this.getImageMatrix());
            Paint paint = new Paint();
            paint.setColor(Color.RED);
            paint.setStrokeWidth(4.0f);
            paint.setStyle(Paint.Style.STROKE);
            HashMap paths = mimage.buildFeaturePaths(inFullMode);
            Iterator iterator = paths.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                FacePart facePart = (FacePart) entry.getKey();
                Path path = (Path) entry.getValue();
                // In full mode the parts are red or blue by rectangle selection when points are
                // missing and light gray otherwise; in cropped mode the selected part is red and
                // the rest blue.
                if (inFullMode) {
                    if (mimage.hasMissingPoints) {
                        paint.setColor(mimage.needsUpdate ? Color.RED : Color.BLUE);
                    } else {
                        paint.setColor(Color.LTGRAY);
                    }
                } else if (mimage.selectedFeature == facePart) {
                    paint.setColor(Color.RED);
                } else {
                    paint.setColor(Color.BLUE);
                }
                canvas.drawPath(path, paint);
            }
            // The rectangle is drawn only in full mode, red when selected and blue otherwise.
            if (inFullMode) {
                paint.setColor(mimage.needsUpdate ? Color.RED : Color.BLUE);
                canvas.drawRect(mimage.faceRect, paint);
            }
        }
        canvas.restore();
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        Intrinsics.checkNotNullParameter(detector, "detector");
        // Returning true lets the detector go on reporting this pinch.
        return true;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        Intrinsics.checkNotNullParameter(detector, "detector");
        FaceFeatures faceFeatures = this.morphImage;
        if (faceFeatures == null) {
            return false;
        }
        Intrinsics.checkNotNull(faceFeatures);
        // Pinches pass false where the zoom buttons pass true. Returning false when
        // transformFeatures declines makes ScaleGestureDetector keep accumulating the factor from
        // the last handled event instead of starting afresh.
        if (faceFeatures.transformFeatures(detector.getScaleFactor(), this.fullMode, false)) {
            this.postInvalidate();
            return true;
        }
        return false;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {
        Intrinsics.checkNotNullParameter(detector, "detector");
    }

    /**
     * Turns by direction × 5 degrees. In full mode, or in cropped mode with no part selected, all
     * features turn through rotateFeatures, but only the full-mode call sets modified; with a part
     * selected, only that part's rows turn around its center.
     */
    public final void rotateSelection(int direction) {
        FaceFeatures faceFeatures = this.morphImage;
        if (faceFeatures != null) {
            if (this.fullMode) {
                faceFeatures.rotateFeatures(direction * 5.0f);
                faceFeatures.modified = true;
            } else {
                FacePart facePart = faceFeatures.selectedFeature;
                if (facePart == null) {
                    faceFeatures.rotateFeatures(direction * 5.0f);
                } else {
                    float angle = direction * 5.0f;
                    Path path = faceFeatures.buildFeaturePaths(false).get(facePart);
                    if (path != null) {
                        RectF rectF = new RectF();
                        path.computeBounds(rectF, true);
                        // Rotate around the center of the selected part
                        PointF center = new PointF(rectF.centerX() + faceFeatures.faceRect.left, rectF.centerY() + faceFeatures.faceRect.top);
                        Integer[] indices = ShapeIndexTable.featureIndices.get(facePart);
                        if (indices != null) {
                            int next;
                            for (int j = 0; j < indices.length; j = next) {
                                next = j + 1;
                                Number number;
                                try {
                                    number = indices[j];
                                }
                                catch (ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException) {
                                    throw new NoSuchElementException(arrayIndexOutOfBoundsException.getMessage());
                                }
                                int index = number.intValue();
                                // Translate, rotate and translate back turn about the pivot. For
                                // example, pivot (150, 200), +5 degrees and point (160, 200) give
                                // about (159.96, 200.87); with y pointing down, positive angles
                                // turn clockwise on screen.
                                Matrix matrix = new Matrix();
                                matrix.postTranslate(-center.x, -center.y);
                                matrix.postRotate(angle);
                                matrix.postTranslate(center.x, center.y);
                                Integer part = ParentLinkTable.pairTable.get(index);
                                if (part == null) continue;
                                MorphPoint[] points = faceFeatures.featurePoints[part.intValue()];
                                if (points == null) continue;
                                int n = points.length;
                                int size = n * 2;
                                // Points are flattened as x0, y0, x1, y1 and so on, so one
                                // mapPoints call turns the whole row before the values are written
                                // back; a null point in the row makes checkNotNull throw.
                                float[] srcData = new float[size];
                                for (int i = 0; i < size; ++i) {
                                    srcData[i] = 0.0f;
                                }
                                // n becomes the last index; an empty row skips both copy loops.
                                if (--n >= 0) {
                                    int i = 0;
                                    while (true) {
                                        int offset = i * 2;
                                        PointF point = points[i];
                                        Intrinsics.checkNotNull(point);
                                        srcData[offset] = point.x;
                                        PointF point2 = points[i];
                                        Intrinsics.checkNotNull(point2);
                                        srcData[offset + 1] = point2.y;
                                        if (i == n) break;
                                        ++i;
                                    }
                                }
                                matrix.mapPoints(srcData);
                                if (n >= 0) {
                                    int i = 0;
                                    while (true) {
                                        PointF point = points[i];
                                        Intrinsics.checkNotNull(point);
                                        int offset = i * 2;
                                        point.x = srcData[offset];
                                        PointF point2 = points[i];
                                        Intrinsics.checkNotNull(point2);
                                        point2.y = srcData[offset + 1];
                                        if (i == n) break;
                                        ++i;
                                    }
                                }
                                faceFeatures.modified = true;
                            }
                            faceFeatures.modified = true;
                        }
                    }
                    faceFeatures.modified = true;
                }
            }
        }
        // Redraws in every case but, unlike taps and mode switches, does not refresh the buttons.
        this.postInvalidate();
    }
}

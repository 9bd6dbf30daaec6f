/*
 * Robolectric tests that drive the face editor with simulated touches and button clicks, then
 * compare the feature point rows of the edited face, of the project in ZoomConstants.defaults and
 * of the saved files. Each test starts the activity with a shared synthetic face picture and opens
 * the editor, either from the first screen or from the dialog for an unrecognised face. gesture
 * turns a picture point into a touch on the zoom container through the editor view's image matrix.
 * Because touches are in screen pixels, every expected move in picture units is the screen delta
 * divided by that matrix's scale. points copies rows into flat x,y arrays, so a snapshot taken
 * before an edit stays unchanged and can be compared afterwards.
 */
package com.calroren.facemorphing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.face.features.FaceFeatures;
import app.face.features.FacePart;
import app.face.features.MorphDocument;
import app.face.features.MorphPoint;
import app.face.features.ZoomConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The face editor, opened from the first screen's `delete` button or the "not recognised" dialog. */
public class EditFaceTest extends ScreenTestBase {
    /**
     * Tolerance for coordinates that went through matrix mapping or a division by the scale.
     */
    private static final float EPS = 0.05f;

    @Test
    public void backWithChangesAsksToSaveOrDiscardThemAndWithoutChangesLeaves() throws Exception {
        startWithShared(face("face.jpg", 0xFF3060A0, 0xFFE0B090, 140, 160));
        MorphDocument project = ZoomConstants.defaults;
        float[][] before = points(project.images.get(0));
        File picture = new File(project.images.get(0).outputPath);
        // Backdating the picture to 1000 ms lets the check below, lastModified() > 1000, prove
        // that saving rewrote the file.
        assertTrue(picture.setLastModified(1000));

        // Leaving the editor with no edits must go straight back to the first screen, with no
        // dialog shown.
        openEditor();
        activity.onBackPressed();
        idle();
        assertTrue(currentScreen() instanceof FirstFragment);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Discarding must leave the project's points as they were and its modified flag false.
        dragTheLip(openEditor());
        answerTheBackDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(Arrays.deepEquals(before, points(project.images.get(0))));
        assertFalse(project.images.get(0).modified);

        // The drag is (30, 15) screen pixels, so in picture units the lip rows move by (30/s,
        // 15/s); with s = 2 that is (15, 7.5).
        float s = dragTheLip(openEditor());
        answerTheBackDialog(DialogInterface.BUTTON_POSITIVE);
        float[][] after = points(project.images.get(0));
        assertMoved(before[7], after[7], 30 / s, 15 / s);
        assertMoved(before[10], after[10], 30 / s, 15 / s);
        // Row 0 belongs to another part and must not move.
        assertMoved(before[0], after[0], 0, 0);
        assertTrue(picture.lastModified() > 1000);
        assertTrue(BitmapFactory.decodeFile(picture.getPath()) != null);
        // A fresh document loaded from the project directory shows that the saved points reached
        // disk and not only memory.
        MorphDocument reloaded = new MorphDocument();
        reloaded.load(project.directory);
        assertTrue(Arrays.deepEquals(after, points(reloaded.images.get(0))));
    }

    @Test
    public void aTapSelectsThePartWhoseOutlineItHitsAndADragMovesItsRows() throws Exception {
        startWithShared(face("face.jpg", 0xFF3060A0, 0xFFE0B090, 140, 160));
        EditFragment edit = openEditor();
        // Expected point rows for each part, indexed by the part's ordinal, so the table follows
        // the FacePart declaration order.
        int[][] rows = {{0}, {1, 2}, {3, 4}, {5}, {6}, {7, 8, 9, 10}, {11, 12}, {13}, {14}};
        for (FacePart part : FacePart.values()) {
            RectF bounds = bounds(edit, part);
            // the oval encloses the other parts: it is hit only where no other part is
            PointF at = part == FacePart.OVAL ? new PointF(bounds.left + 3, bounds.bottom - 3)
                    : new PointF(bounds.centerX(), bounds.centerY());
            // A gesture with no movement is a tap: it selects the part and shows the reset button.
            gesture(edit, at, 0, 0);
            assertEquals(part, edit.morphImage.selectedFeature);
            assertEquals(View.VISIBLE, edit.resetButton.getVisibility());
            float[][] before = points(edit.morphImage);
            // A drag of (20, -12) screen pixels: each row that changed must have shifted all its
            // points by that drag in picture units, and the set of changed rows must equal the
            // part's rows.
            gesture(edit, at, 20, -12);
            float s = scale(edit);
            float[][] after = points(edit.morphImage);
            Set<Integer> moved = new HashSet<>();
            for (int row = 0; row < before.length; row++) {
                if (!Arrays.equals(before[row], after[row])) {
                    assertMoved(before[row], after[row], 20 / s, -12 / s);
                    moved.add(row);
                }
            }
            Set<Integer> expected = new HashSet<>();
            for (int row : rows[part.ordinal()]) expected.add(row);
            assertEquals(part.name(), expected, moved);
            RectF moved2 = bounds(edit, part);
            assertEquals(bounds.left + 20 / s, moved2.left, EPS);
            assertEquals(bounds.top - 12 / s, moved2.top, EPS);
            // Drags the part back from its moved position, so the next part is tested against the
            // original layout.
            gesture(edit, new PointF(at.x + 20 / s, at.y - 12 / s), -20, 12);
        }
        // A tap near the picture's corner hits no part, which clears the selection and hides the
        // reset button.
        gesture(edit, new PointF(2, 2), 0, 0);
        assertNull(edit.morphImage.selectedFeature);
        assertEquals(View.INVISIBLE, edit.resetButton.getVisibility());
        // a drag on a view that holds no face yet is ignored
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // A view built with null attributes and no face must refuse the scroll and return false.
        assertFalse(new EditImageView(activity, null).onScroll(down, down, 5, 5));
    }

    @Test
    public void scaleAndRotateTurnThePartAboutItsCentre() throws Exception {
        startWithShared(face("face.jpg", 0xFF3060A0, 0xFFE0B090, 140, 160));
        EditFragment edit = openEditor();
        RectF eye = bounds(edit, FacePart.LEFT_EYE);
        gesture(edit, new PointF(eye.centerX(), eye.centerY()), 0, 0);
        float[][] before = points(edit.morphImage);

        // One zoom-in click grows the selected part by 3% about its centre, e.g. a width of 40
        // becomes 41.2.
        edit.zoomInButton.performClick();
        RectF grown = bounds(edit, FacePart.LEFT_EYE);
        assertEquals(eye.centerX(), grown.centerX(), EPS);
        assertEquals(eye.centerY(), grown.centerY(), EPS);
        assertEquals(eye.width() * 1.03f, grown.width(), EPS);

        float[][] scaled = points(edit.morphImage);
        edit.rotateRightButton.performClick();
        float[][] turned = points(edit.morphImage);
        RectF rect = edit.morphImage.faceRect;
        Matrix rotation = new Matrix();
        // The expected pivot is the grown part's bounds centre offset by the face rectangle's left
        // and top, rotated by 5 degrees.
        rotation.setRotate(5, grown.centerX() + rect.left, grown.centerY() + rect.top);
        float[] expected = scaled[5].clone();
        rotation.mapPoints(expected);
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], turned[5][i], EPS);
        // Zoom and rotate together change only row 5, the selected eye's row; every other row
        // keeps its original values.
        for (int row = 0; row < before.length; row++) {
            if (row != 5) assertTrue(Arrays.equals(before[row], turned[row]));
        }
    }

    @Test
    public void inFullModeADragOfTheRectangleMovesTheTemplatePointsOfAFaceWithoutPoints() throws Exception {
        EditFragment edit = editASharedFaceWithoutPoints();
        assertTrue(edit.editView.fullMode);
        RectF rect = new RectF(edit.morphImage.faceRect);
        // a tap inside the rectangle, away from its edges, drops the selection: nothing moves
        PointF middle = new PointF(rect.centerX(), rect.centerY());
        gesture(edit, middle, 0, 0);
        assertFalse(edit.morphImage.needsUpdate);
        gesture(edit, middle, 24, 36);
        assertEquals(rect, new RectF(edit.morphImage.faceRect));

        PointF top = new PointF(rect.centerX(), rect.top + 2);
        gesture(edit, top, 0, 0);
        // needsUpdate turns true only when the tap lands near the rectangle's edge.
        assertTrue(edit.morphImage.needsUpdate);
        float[][] before = points(edit.morphImage);
        gesture(edit, top, 24, 36);
        float s = scale(edit);
        assertEquals(rect.left + 24 / s, edit.morphImage.faceRect.left, EPS);
        assertEquals(rect.top + 36 / s, edit.morphImage.faceRect.top, EPS);
        float[][] after = points(edit.morphImage);
        // The template points move with the rectangle, every row by the same picture delta.
        for (int row = 0; row < before.length; row++) assertMoved(before[row], after[row], 24 / s, 36 / s);

        // Saving through the menu writes the edit into the project, which must then no longer
        // report missing points.
        shadowOf(activity).clickMenuItem(R.id.action_edit_save);
        idle();
        FaceFeatures saved = ZoomConstants.defaults.images.get(0);
        assertFalse(saved.hasMissingPoints);
        assertTrue(Arrays.deepEquals(after, points(saved)));
    }

    @Test
    public void theEditSurvivesRecreationWithoutReachingTheProject() throws Exception {
        EditFragment edit = editASharedFaceWithoutPoints();
        FaceFeatures inProject = ZoomConstants.defaults.images.get(0);
        float[][] projectPoints = points(inProject);
        RectF projectRect = new RectF(inProject.faceRect);
        RectF rect = edit.morphImage.faceRect;
        gesture(edit, new PointF(rect.centerX(), rect.top + 2), 24, 36);
        float[][] edited = points(edit.morphImage);
        RectF editedRect = new RectF(edit.morphImage.faceRect);
        assertFalse(editedRect.equals(projectRect));

        // recreate builds a new activity instance, so the field is reassigned before the restored
        // screen is looked up.
        controller.recreate();
        activity = controller.get();
        idle();
        EditFragment restored = (EditFragment) currentScreen();
        assertNotSame(edit, restored);
        assertTrue(restored.editView.fullMode);
        assertEquals(editedRect, new RectF(restored.morphImage.faceRect));
        assertTrue(Arrays.deepEquals(edited, points(restored.morphImage)));
        // Only the editor's copy was changed; the project's rectangle and points keep their values
        // across the recreation.
        assertEquals(projectRect, new RectF(inProject.faceRect));
        assertTrue(Arrays.deepEquals(projectPoints, points(inProject)));
    }

    /** Shares a face whose points are not found and takes "Edit face" in the dialog that follows. */
    private EditFragment editASharedFaceWithoutPoints() throws Exception {
        startWithShared(plainOval("plain.jpg", 0xFF3060A0, 0xFFE0B090, 140, 160));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The first list item is chosen, then the positive button confirms it.
        shadowOf(dialog).clickOnItem(0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return (EditFragment) currentScreen();
    }

    private EditFragment openEditor() {
        // The delete button on the first screen opens the editor.
        click(R.id.delete);
        EditFragment edit = (EditFragment) currentScreen();
        // A laid-out view is needed so that its image matrix and offsets are valid for gesture's
        // mapping.
        assertTrue(edit.editView.getWidth() > 0);
        return edit;
    }

    /** Selects the lips, drags them by (30, 15) screen pixels and gives the picture's scale on screen. */
    private float dragTheLip(EditFragment edit) {
        PointF lip = centre(edit, FacePart.LIP);
        gesture(edit, lip, 0, 0);
        gesture(edit, lip, 30, 15);
        return scale(edit);
    }

    private void answerTheBackDialog(int button) {
        activity.onBackPressed();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
        // Both answers to the back dialog end on the first screen.
        assertTrue(currentScreen() instanceof FirstFragment);
    }

    /** A finger put down at a point of the shown bitmap, moved by (dx, dy) screen pixels, lifted. */
    private void gesture(EditFragment edit, PointF at, float dx, float dy) {
        View container = edit.requireView().findViewById(R.id.zoomContainer);
        float[] p = {at.x, at.y};
        // Maps the picture point to view coordinates, then adds the view's offset because the
        // events are sent to the enclosing container.
        edit.editView.getImageMatrix().mapPoints(p);
        float x = p[0] + edit.editView.getX();
        float y = p[1] + edit.editView.getY();
        long t = SystemClock.uptimeMillis();
        touch(container, t, t, MotionEvent.ACTION_DOWN, x, y);
        // A tap sends only down and up; a drag adds three moves at equal thirds 20 ms apart, e.g.
        // dx = 30 gives x+10, x+20, x+30.
        if (dx != 0 || dy != 0) {
            for (int i = 1; i <= 3; i++) touch(container, t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 3, y + dy * i / 3);
        }
        // The up event comes at t+80, after the last move at t+60, and at the full offset.
        touch(container, t, t + 80, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle();
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled only after dispatch has returned.
        event.recycle();
    }

    private static float scale(EditFragment edit) {
        float[] values = new float[9];
        edit.editView.getImageMatrix().getValues(values);
        // Only the x scale is read, and the tests divide y deltas by it too, so they take the
        // matrix to scale both axes equally.
        return values[Matrix.MSCALE_X];
    }

    private static RectF bounds(EditFragment edit, FacePart part) {
        Path path = edit.morphImage.buildFeaturePaths(false).get(part);
        RectF bounds = new RectF();
        // With exact set to true, the bounds follow the path's curves, not only its control
        // points.
        path.computeBounds(bounds, true);
        return bounds;
    }

    private static PointF centre(EditFragment edit, FacePart part) {
        RectF bounds = bounds(edit, part);
        return new PointF(bounds.centerX(), bounds.centerY());
    }

    private static float[][] points(FaceFeatures face) {
        // Row r of n points becomes 2n floats laid out as x0, y0, x1, y1 and so on; new arrays
        // keep the snapshot apart from later edits.
        float[][] rows = new float[face.featurePoints.length][];
        for (int r = 0; r < rows.length; r++) {
            MorphPoint[] row = face.featurePoints[r];
            rows[r] = new float[row.length * 2];
            for (int i = 0; i < row.length; i++) {
                rows[r][2 * i] = row[i].x;
                rows[r][2 * i + 1] = row[i].y;
            }
        }
        return rows;
    }

    private static void assertMoved(float[] before, float[] after, float dx, float dy) {
        // Checks each x,y pair of the row against the same (dx, dy) shift.
        for (int i = 0; i < before.length; i += 2) {
            assertEquals(before[i] + dx, after[i], EPS);
            assertEquals(before[i + 1] + dy, after[i + 1], EPS);
        }
    }

}

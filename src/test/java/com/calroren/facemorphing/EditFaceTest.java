package com.calroren.facemorphing;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import app.face.features.FaceFeatures;
import app.face.features.FacePart;
import app.face.features.MorphDocument;
import app.face.features.MorphPoint;
import app.face.features.ZoomConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: the face editor, opened from the first screen's `delete` button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public class EditFaceTest {
    private static final float EPS = 0.05f;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private File faceFile;

    @Test
    public void editAPartAndSaveIt() throws Exception {
        startWithSharedFace();
        MorphDocument project = ZoomConstants.defaults;
        float[][] before = points(project.images.get(0));
        File picture = new File(project.images.get(0).outputPath);
        assertTrue(picture.setLastModified(1000));

        EditFragment edit = openEditor();
        assertFalse(edit.editView.fullMode);
        PointF lip = centre(edit, FacePart.LIP);
        gesture(edit, lip, 0, 0);
        assertEquals(FacePart.LIP, edit.morphImage.selectedFeature);
        assertEquals(View.VISIBLE, edit.resetButton.getVisibility());
        gesture(edit, lip, 30, 15);
        float s = scale(edit);

        shadowOf(activity).clickMenuItem(R.id.action_edit_save);
        idle();
        assertTrue(currentScreen() instanceof FirstFragment);
        FaceFeatures saved = project.images.get(0);
        float[][] after = points(saved);
        assertMoved(before[7], after[7], 30 / s, 15 / s);
        assertMoved(before[10], after[10], 30 / s, 15 / s);
        assertMoved(before[0], after[0], 0, 0);
        assertTrue(picture.lastModified() > 1000);
        assertTrue(BitmapFactory.decodeFile(saved.outputPath) != null);
        MorphDocument reloaded = new MorphDocument();
        reloaded.load(project.directory);
        assertTrue(Arrays.deepEquals(after, points(reloaded.images.get(0))));
    }

    @Test
    public void aTapSelectsThePartWhoseOutlineItHitsAndADragMovesItsRows() throws Exception {
        startWithSharedFace();
        EditFragment edit = openEditor();
        int[][] rows = {{0}, {1, 2}, {3, 4}, {5}, {6}, {7, 8, 9, 10}, {11, 12}, {13}, {14}};
        for (FacePart part : FacePart.values()) {
            RectF bounds = bounds(edit, part);
            // the oval encloses the other parts: it is hit only where no other part is
            PointF at = part == FacePart.OVAL ? new PointF(bounds.left + 3, bounds.bottom - 3)
                    : new PointF(bounds.centerX(), bounds.centerY());
            gesture(edit, at, 0, 0);
            assertEquals(part, edit.morphImage.selectedFeature);
            float[][] before = points(edit.morphImage);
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
            gesture(edit, new PointF(at.x + 20 / s, at.y - 12 / s), -20, 12);
        }
        gesture(edit, new PointF(2, 2), 0, 0);
        assertNull(edit.morphImage.selectedFeature);
        assertEquals(View.INVISIBLE, edit.resetButton.getVisibility());
    }

    @Test
    public void scaleAndRotateTurnThePartAboutItsCentre() throws Exception {
        startWithSharedFace();
        EditFragment edit = openEditor();
        RectF eye = bounds(edit, FacePart.LEFT_EYE);
        gesture(edit, new PointF(eye.centerX(), eye.centerY()), 0, 0);
        float[][] before = points(edit.morphImage);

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
        rotation.setRotate(5, grown.centerX() + rect.left, grown.centerY() + rect.top);
        float[] expected = scaled[5].clone();
        rotation.mapPoints(expected);
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], turned[5][i], EPS);
        for (int row = 0; row < before.length; row++) {
            if (row != 5) assertTrue(Arrays.equals(before[row], turned[row]));
        }
    }

    @Test
    public void inFullModeADragOfTheRectangleMovesTheTemplatePointsOfAFaceWithoutPoints() throws Exception {
        startWithSharedFace();
        MorphDocument project = ZoomConstants.defaults;
        addFaceWithoutPoints();

        EditFragment edit = openEditor();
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
        assertTrue(edit.morphImage.needsUpdate);
        float[][] before = points(edit.morphImage);
        gesture(edit, top, 24, 36);
        float s = scale(edit);
        assertEquals(rect.left + 24 / s, edit.morphImage.faceRect.left, EPS);
        assertEquals(rect.top + 36 / s, edit.morphImage.faceRect.top, EPS);
        float[][] after = points(edit.morphImage);
        for (int row = 0; row < before.length; row++) assertMoved(before[row], after[row], 24 / s, 36 / s);

        shadowOf(activity).clickMenuItem(R.id.action_edit_save);
        idle();
        FaceFeatures saved = project.images.get(1);
        assertFalse(saved.hasMissingPoints);
        assertTrue(Arrays.deepEquals(after, points(saved)));
    }

    @Test
    public void theEditSurvivesRecreationWithoutReachingTheProject() throws Exception {
        startWithSharedFace();
        addFaceWithoutPoints();
        FaceFeatures inProject = ZoomConstants.defaults.images.get(1);
        float[][] projectPoints = points(inProject);
        RectF projectRect = new RectF(inProject.faceRect);
        EditFragment edit = openEditor();
        RectF rect = edit.morphImage.faceRect;
        gesture(edit, new PointF(rect.centerX(), rect.top + 2), 24, 36);
        float[][] edited = points(edit.morphImage);
        RectF editedRect = new RectF(edit.morphImage.faceRect);
        assertFalse(editedRect.equals(projectRect));

        controller.recreate();
        activity = controller.get();
        idle();
        EditFragment restored = (EditFragment) currentScreen();
        assertNotSame(edit, restored);
        assertTrue(restored.editView.fullMode);
        assertEquals(editedRect, new RectF(restored.morphImage.faceRect));
        assertTrue(Arrays.deepEquals(edited, points(restored.morphImage)));
        assertEquals(projectRect, new RectF(inProject.faceRect));
        assertTrue(Arrays.deepEquals(projectPoints, points(inProject)));
    }

    /** A face whose points were not found: the box alone, with the template points (the import's fallback). */
    private void addFaceWithoutPoints() throws Exception {
        MorphDocument project = ZoomConstants.defaults;
        Bitmap source = BitmapFactory.decodeFile(faceFile.getPath());
        project.images.add(new FaceFeatures(activity, project, faceFile.getPath(), new Rect(140, 160, 340, 440), source));
        project.currentIndex = project.images.size() - 1;
    }

    /** Starts the app as a gallery's share of one made-up face picture does, and waits for the import. */
    private void startWithSharedFace() throws Exception {
        ZoomConstants.defaults = new MorphDocument();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(0xFF3060A0);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFFE0B090);
        canvas.drawOval(new RectF(140, 160, 340, 440), paint);
        faceFile = new File(app.getCacheDir(), "face.jpg");
        try (FileOutputStream out = new FileOutputStream(faceFile)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(faceFile));
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris).setClass(app, MainActivity.class);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        for (int i = 0; i < 200 && ZoomConstants.defaults.images.isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertEquals(1, ZoomConstants.defaults.images.size());
        assertFalse(ZoomConstants.defaults.images.get(0).hasMissingPoints);
    }

    private EditFragment openEditor() {
        activity.findViewById(R.id.delete).performClick();
        idle();
        EditFragment edit = (EditFragment) currentScreen();
        assertTrue(edit.editView.getWidth() > 0);
        return edit;
    }

    private Fragment currentScreen() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NavHostFragment) {
                return f.getChildFragmentManager().getPrimaryNavigationFragment();
            }
        }
        return null;
    }

    /** A finger put down at a point of the shown bitmap, moved by (dx, dy) screen pixels, lifted. */
    private void gesture(EditFragment edit, PointF at, float dx, float dy) {
        View container = edit.requireView().findViewById(R.id.zoomContainer);
        float[] p = {at.x, at.y};
        edit.editView.getImageMatrix().mapPoints(p);
        float x = p[0] + edit.editView.getX();
        float y = p[1] + edit.editView.getY();
        long t = SystemClock.uptimeMillis();
        touch(container, t, t, MotionEvent.ACTION_DOWN, x, y);
        if (dx != 0 || dy != 0) {
            for (int i = 1; i <= 3; i++) touch(container, t, t + 20 * i, MotionEvent.ACTION_MOVE, x + dx * i / 3, y + dy * i / 3);
        }
        touch(container, t, t + 80, MotionEvent.ACTION_UP, x + dx, y + dy);
        idle();
    }

    private static void touch(View view, long down, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float scale(EditFragment edit) {
        float[] values = new float[9];
        edit.editView.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private static RectF bounds(EditFragment edit, FacePart part) {
        Path path = edit.morphImage.buildFeaturePaths(false).get(part);
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        return bounds;
    }

    private static PointF centre(EditFragment edit, FacePart part) {
        RectF bounds = bounds(edit, part);
        return new PointF(bounds.centerX(), bounds.centerY());
    }

    private static float[][] points(FaceFeatures face) {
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
        for (int i = 0; i < before.length; i += 2) {
            assertEquals(before[i] + dx, after[i], EPS);
            assertEquals(before[i + 1] + dy, after[i + 1], EPS);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}

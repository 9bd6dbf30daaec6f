/*
 * Robolectric tests that drive the camera screen from the app's main screen. Set-up registers a
 * back camera (id 0, orientation 90) and a front one (id 1, orientation 270), and stores a drawn
 * face picture's path under ShadowSceneCamera.SCENE. It then grants the camera and storage
 * permissions and starts MainActivity. openCamera presses the camera button, builds
 * FaceCameraActivityX from the intent that was started and reports its surface as created. The
 * tests take photos, wait for face boxes on the overlay, switch cameras, and hand results back to
 * the main screen or its first fragment, idling the main looper between steps.
 */
package com.calroren.facemorphing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.fragment.app.Fragment;

import app.face.features.ZoomConstants;
import app.facedetect.GraphicBase;
import app.graphic.FaceGraphic;
import app.morph.AppUtils;
import camera.ShadowSceneCamera;

import com.calroren.facecamerax.FaceCameraActivityX;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSceneCamera.class)
public class CameraTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private MainActivity main;
    private Intent started;
    private ActivityController<FaceCameraActivityX> cameraScreen;

    @Before
    public void phoneWithTwoCamerasFacingAFace() throws Exception {
        // Camera info is held by ShadowCamera's static methods, so it is cleared before the two
        // cameras are added.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        System.setProperty(ShadowSceneCamera.SCENE, facePicture(temp.newFile("scene.jpg")).getPath());
        // Granted up front, so the app's permission checks find these permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void closeCamera() {
        System.clearProperty(ShadowSceneCamera.SCENE);
        // Only tests that opened the camera have a controller; it is taken through pause, stop and
        // destroy, and the scene property is removed for the next test.
        if (cameraScreen != null) cameraScreen.pause().stop().destroy();
    }

    @Test
    public void photoOfAFaceBecomesAFaceOfTheProject() throws Exception {
        // The face count before the photo, against which the added face is detected.
        int faces = ZoomConstants.defaults.images.size();
        FaceCameraActivityX camera = openCamera();
        camera.findViewById(R.id.camera_shot).performClick();
        idle();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The saved photo keeps the 300-pixel width of the scene picture drawn by facePicture.
        assertEquals(300, BitmapFactory.decodeFile(AppUtils.photoPath).getWidth());

        // Hands the camera screen's result back to the main screen under the intent that started
        // it, as if the camera screen had returned.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        // Adding the face does not finish within a single idle, so this polls up to 100 rounds of
        // a 50 ms sleep and an idle, about 5 s, until the count grows.
        for (int i = 0; i < 100 && ZoomConstants.defaults.images.size() == faces; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(faces + 1, ZoomConstants.defaults.images.size());
    }

    @Test
    public void previewFramesGetTheFaceBoxDrawnOverThem() throws Exception {
        FaceCameraActivityX camera = openCamera();
        Rect box = null;
        // Polls up to 100 rounds, each idling the main looper for 100 ms and sleeping 20 ms, until
        // a face box shows.
        for (int i = 0; i < 100 && box == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            // The overlay's graphics are read under graphicOverlay.lock; the last FaceGraphic in
            // the list gives the box.
            synchronized (camera.graphicOverlay.lock) {
                for (GraphicBase graphic : camera.graphicOverlay.graphics) {
                    if (graphic instanceof FaceGraphic) box = ((FaceGraphic) graphic).face.boundingBox;
                }
            }
        }
        // the 640x480 frame of the back camera (turned by 90) is 480x640 upright, the face in its middle
        assertNotNull(box);
        assertEquals(240, box.centerX(), 30);
        assertEquals(320, box.centerY(), 30);
        assertTrue(box.width() > 150 && box.width() < 400);
    }

    @Test
    public void switchTurnsToTheOtherCameraAndRemembersIt() {
        FaceCameraActivityX camera = openCamera();
        // The screen opens the back camera, id 0, first.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The first press turns to the front camera (1) and the second back to the rear one (0);
        // after each press the choice is stored under camerax_facing, and that camera is opened
        // and previewing.
        for (int facing : new int[] {1, 0}) {
            camera.findViewById(R.id.camera_switch).performClick();
            assertEquals(facing, PreferenceManager.getDefaultSharedPreferences(camera).getInt("camerax_facing", -1));
            assertEquals(facing, ShadowCamera.getLastOpenedCameraId());
            assertTrue(((ShadowCamera) Shadow.extract(camera.cameraSource.camera)).isPreviewing());
        }
    }

    @Test
    public void cameraThatCannotBeOpenedShowsTheErrorDialogWhoseOkClosesTheScreen() {
        // With no camera info left, opening a camera fails and the screen shows its error dialog.
        ShadowCamera.clearCameraInfo();
        FaceCameraActivityX camera = openCamera();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(camera.isFinishing());
    }

    @Test
    public void photoThatCannotBeWrittenCancels() {
        FaceCameraActivityX camera = openCamera();
        // The folder named missing is never created, so the photo cannot be written there and the
        // screen finishes with RESULT_CANCELED.
        camera.outputPath = new File(temp.getRoot(), "missing/photo.jpg").getPath();
        camera.findViewById(R.id.camera_shot).performClick();
        idle();
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }

    @Test
    public void photoIsTurnedUprightByItsExifOrientation() throws Exception {
        // The first screen's fragment is the nav host's primary navigation fragment; its
        // onActivityResult is called directly below.
        Fragment first = main.getSupportFragmentManager().findFragmentById(R.id.nav_host)
                .getChildFragmentManager().getPrimaryNavigationFragment();
        // {EXIF orientation, width and height after turning, a point that must be red}
        int[][] cases = {{ExifInterface.ORIENTATION_NORMAL, 40, 30, 5, 15}, {ExifInterface.ORIENTATION_ROTATE_90, 30, 40, 15, 5},
                {ExifInterface.ORIENTATION_ROTATE_180, 40, 30, 35, 15}, {ExifInterface.ORIENTATION_ROTATE_270, 30, 40, 15, 35}};
        for (int[] c : cases) {
            // left half red, right half blue
            Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.BLUE);
            new Canvas(picture).drawRect(0, 0, 20, 30, paint(Color.RED));
            File file = save(picture, temp.newFile());
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(c[0]));
            exif.saveAttributes();
            AppUtils.photoPath = file.getPath();
            // The photo is reached through AppUtils.photoPath, so no data intent is passed; the
            // file is then decoded again from the same path to check how it was turned.
            first.onActivityResult(1310, Activity.RESULT_OK, null);
            Bitmap upright = BitmapFactory.decodeFile(file.getPath());
            assertEquals(c[1], upright.getWidth());
            assertEquals(c[2], upright.getHeight());
            // For example, ROTATE_90 turns the 40x30 picture clockwise to 30x40, and the red left
            // half becomes the top, so (15,5) must be red.
            assertTrue(Color.red(upright.getPixel(c[3], c[4])) > 200 && Color.blue(upright.getPixel(c[3], c[4])) < 80);
        }
    }

    /** The first screen's camera button; the camera screen it starts gets its preview surface. */
    private FaceCameraActivityX openCamera() {
        // The started intent is kept so that a test can later hand the camera screen's result back
        // under it.
        main.findViewById(R.id.edit).performClick();
        idle();
        started = shadowOf(main).getNextStartedActivity();
        assertEquals(FaceCameraActivityX.class.getName(), started.getComponent().getClassName());
        cameraScreen = Robolectric.buildActivity(FaceCameraActivityX.class, started).setup();
        FaceCameraActivityX camera = cameraScreen.get();
        SurfaceView surface = camera.preview.surfaceView;
        // Each callback registered on the fake holder is told by hand that the surface was
        // created.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        return camera;
    }

    private static void addCamera(int id, int facing, int orientation) {
        // Registers the info under id, so the shadow camera lists a camera with that facing and
        // orientation.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    private static void idle() {
        // Runs every task queued on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A face: skin oval with dark eyes and a red mouth on a plain blue-grey background. */
    static File facePicture(File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(90, 110, 140));
        canvas.drawOval(70, 80, 230, 320, paint(Color.rgb(230, 180, 150)));
        canvas.drawCircle(120, 170, 12, paint(Color.rgb(40, 30, 30)));
        canvas.drawCircle(180, 170, 12, paint(Color.rgb(40, 30, 30)));
        canvas.drawOval(120, 250, 180, 275, paint(Color.rgb(190, 40, 50)));
        return save(bitmap, file);
    }

    private static Paint paint(int color) {
        // Anti-aliased, so the drawn shapes have smooth edges.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        return paint;
    }

    private static File save(Bitmap bitmap, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 is lossy, so colours come back only close to the drawn ones; the
            // tests compare them against thresholds rather than exact values.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}

package com.calroren.facecamerax;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.camera.CameraController;
import app.camera.FaceFrameProcessor;
import app.camera.OverlayLayoutListener;
import app.facedetect.CaptureOrToggleListener;
import app.facedetect.DialogClickListener;
import app.morph.AppUtils;
import facedetection.DetectorOptions;

import com.calroren.facemorphing.R;

/**
 * The camera screen: the preview with the boxes of the faces found in it, a shutter that saves the
 * JPEG to outputPath (AppUtils.photoPath) and finishes with RESULT_OK, and a front/back switch
 * kept in the preference "camerax_facing".
 */
public final class FaceCameraActivityX extends AppCompatActivity {
    public static int initFlag;
    /** The facing last started, for CameraSwitchListener. */
    public static int cameraFacing;

    public CameraController cameraSource;
    public CameraSourcePreview preview;
    public GraphicOverlay graphicOverlay;
    public String outputPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_camera);
        outputPath = AppUtils.photoPath;
        preview = findViewById(R.id.camera_preview);
        graphicOverlay = findViewById(R.id.graphic_overlay);
        graphicOverlay.addOnLayoutChangeListener(new OverlayLayoutListener(graphicOverlay, 1));
        findViewById(R.id.camera_shot).setOnClickListener(new CaptureOrToggleListener(this, 0));
        findViewById(R.id.camera_switch).setOnClickListener(new CaptureOrToggleListener(this, 1));

        cameraSource = new CameraController(this, graphicOverlay);
        cameraSource.setFacing(PreferenceManager.getDefaultSharedPreferences(this).getInt("camerax_facing", 0));
        // Landmarks and contours, fast mode, no tracking, faces at least a tenth of the frame wide.
        cameraSource.frameProcessor = new FaceFrameProcessor(this, new DetectorOptions(2, 2, 1, 1, false, 0.1f));
    }

    @Override
    protected void onResume() {
        super.onResume();
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        preview.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.stop();
        ((FaceFrameProcessor) cameraSource.frameProcessor).shutdown();
    }

    public void startCameraSource() {
        if (cameraSource == null) {
            return;
        }
        cameraFacing = cameraSource.facing;
        try {
            preview.start(cameraSource, graphicOverlay);
        } catch (Exception e) {
            Log.e("MIDemoApp:CameraSource", "Unable to start camera source.", e);
            cameraSource.stop();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Camera ERROR!\n" + e.getLocalizedMessage() + "\nPlease switch on \n" + getString(R.string.camera_permission) + "\n in the menu.");
            builder.setPositiveButton(android.R.string.ok, new DialogClickListener(0, this));
            builder.show();
        }
    }

    /** The shutter, for CameraSwitchListener's mode 0. */
    public void onButtonClick() {
        new CaptureOrToggleListener(this, 0).onClick(null);
    }
}

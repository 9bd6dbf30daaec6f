package app.face.features;

import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.morph.AppUtils;

import com.calroren.facecamerax.FaceCameraActivityX;
import com.calroren.facemorphing.FirstFragment;

import features.PendingRequest;

import java.io.File;

/**
 * Camera and storage access for the camera button; when granted it opens the camera screen, which
 * writes its photo to AppUtils.photoPath (request 1310).
 */
public final class CameraPermissionRequest extends PendingRequest {
    public CameraPermissionRequest(Fragment host, String[] permissions, View view, Fragment fragment) {
        if (checkOrRequest(host, permissions, 3)) {
            proceed((FirstFragment) fragment);
        }
    }

    @Override
    public void proceed(FirstFragment fragment) {
        File pictures = fragment.requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        AppUtils.photoPath = new File(pictures, "Photo " + System.currentTimeMillis() + ".jpg").getPath();
        fragment.startActivityForResult(new Intent(fragment.requireContext(), FaceCameraActivityX.class), 1310);
    }
}

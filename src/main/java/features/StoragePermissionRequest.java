package features;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.face.features.ZoomConstants;

import com.calroren.facemorphing.FirstFragment;

import java.util.ArrayList;

/**
 * Storage access for adding pictures. Without Uris it opens the system picker for several images
 * (request 1309); with the Uris shared in from another app it imports those.
 */
public final class StoragePermissionRequest extends PendingRequest {
    public final ArrayList<Uri> uris;

    /**
     * The gallery button: when the user has refused before, the message tells why access is needed.
     */
    public StoragePermissionRequest(Fragment host, String[] permissions, int requestCode, View view, int message) {
        this.uris = null;
        for (String permission : permissions) {
            if (host.shouldShowRequestPermissionRationale(permission)) {
                Toast.makeText(host.requireContext(), message, Toast.LENGTH_LONG).show();
                break;
            }
        }
        if (checkOrRequest(host, permissions, requestCode)) {
            proceed((FirstFragment) host);
        }
    }

    /**
     * The share-in form; the request code is the gallery button's.
     */
    public StoragePermissionRequest(FirstFragment host, String[] permissions, View view, FirstFragment fragment, ArrayList<Uri> uris) {
        this.uris = uris;
        if (checkOrRequest(host, permissions, 2)) {
            proceed(fragment);
        }
    }

    @Override
    public void proceed(FirstFragment fragment) {
        if (uris != null) {
            ZoomConstants.defaults.detectFacesFromList(fragment.requireActivity(), uris, fragment);
            return;
        }
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("image/*");
        // The picked images come back to FirstFragment.onActivityResult under request code 1309.
        fragment.startActivityForResult(intent, 1309);
    }
}

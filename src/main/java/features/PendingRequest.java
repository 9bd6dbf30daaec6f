package features;

import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.calroren.facemorphing.FirstFragment;

/**
 * A step that needs permissions: it runs at once when they are granted, otherwise it asks for them
 * under requestCode and FirstFragment.onRequestPermissionsResult calls proceed once they are.
 */
public abstract class PendingRequest {
    public int requestCode;

    public abstract void proceed(FirstFragment fragment);

    /**
     * Returns true when every permission is already granted; otherwise asks the host for them.
     */
    protected final boolean checkOrRequest(Fragment host, String[] permissions, int requestCode) {
        this.requestCode = requestCode;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(host.requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                host.requestPermissions(permissions, requestCode);
                return false;
            }
        }
        return true;
    }
}

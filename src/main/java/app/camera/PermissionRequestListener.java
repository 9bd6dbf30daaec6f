/*
 * Click listener that asks the system for the stored permissions on behalf of the activity.
 */
package app.camera;

import android.view.View;

import androidx.core.app.ActivityCompat;

import com.calroren.facecamerax.FaceCameraActivityX;

public final class PermissionRequestListener implements View.OnClickListener {
	public final FaceCameraActivityX activity;
	public final String[] permissions;
	public PermissionRequestListener(FaceCameraActivityX activity, String[] permissions) {
		this.activity = activity;
		this.permissions = permissions;
	}

	@Override
	public void onClick(View view) {
		// The result reaches the activity's onRequestPermissionsResult with request code 2.
		ActivityCompat.requestPermissions(activity, permissions, 2);
	}
}

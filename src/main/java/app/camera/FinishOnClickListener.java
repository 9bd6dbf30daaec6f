/*
 * Dialog button listener that finishes the activity when the button is pressed. Both modes do the
 * same thing.
 */
package app.camera;

import android.content.DialogInterface;

import com.calroren.facecamerax.FaceCameraActivityX;

public final class FinishOnClickListener implements DialogInterface.OnClickListener {
	public final int mode;
	public final FaceCameraActivityX activity;
	public FinishOnClickListener(FaceCameraActivityX activity, int mode) {
		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		switch (mode) {
			case 0 -> activity.finish();
			default -> activity.finish();
		}
	}
}

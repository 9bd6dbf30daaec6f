/*
 * Handles a dialog click by acting on a target chosen by mode. Mode 0 finishes the camera
 * activity, 1 stores the clicked item index in a MorphDocument's selectedIndex, and any other mode
 * stores it in a FirstFragment's selectedIndex.
 */
package app.facedetect;

import android.content.DialogInterface;

import app.face.features.MorphDocument;

import com.calroren.facecamerax.FaceCameraActivityX;
import com.calroren.facemorphing.FirstFragment;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object target;
    public final int mode;

    public DialogClickListener(int mode, Object target) {
        this.mode = mode;
        // The target must have the type its mode expects, or onClick throws ClassCastException.
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0:
                ((FaceCameraActivityX) this.target).finish();
                return;
            case 1:
                ((MorphDocument) this.target).selectedIndex = which;
                return;
            default:
                ((FirstFragment) this.target).selectedIndex = which;
                return;
        }
    }
}

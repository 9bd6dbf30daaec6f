package app.facedetect;

import android.content.DialogInterface;

import app.face.features.MorphDocument;

import com.calroren.facecamerax.FaceCameraActivityX;
import com.calroren.facemorphing.FirstFragment;

/**
 * mode picks the target: 0 finishes a FaceCameraActivityX, 1 stores the clicked index in a
 * MorphDocument, and any other value stores it in a FirstFragment.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object activity;
    public final int mode;

    public DialogClickListener(int i, Object obj) {
        this.mode = i;
        this.activity = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.mode) {
            case 0:
                ((FaceCameraActivityX) this.activity).finish();
                return;
            case 1:
                ((MorphDocument) this.activity).selectedIndex = i;
                return;
            default:
                ((FirstFragment) this.activity).selectedIndex = i;
                return;
        }
    }
}

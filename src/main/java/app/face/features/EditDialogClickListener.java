package app.face.features;

import android.content.DialogInterface;

import com.calroren.facemorphing.EditFragment;

/**
 * Leaves the edit screen. Kind 0 posts "saved" under "editImage"; any other kind posts "notsaved".
 */
public final class EditDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final EditFragment fragment;

    public EditDialogClickListener(EditFragment target, int i2) {
        this.kind = i2;
        this.fragment = target;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                EditFragment editFragment = this.fragment;
                FaceFeatures detector = editFragment.morphImage;
                m2.c.b(detector);
                // Cleared so the edited image no longer counts as modified.
                detector.modified = false;
                editFragment.dismissProgress();
                // The result is posted before the back press so it is set when the screen closes.
                // With no activity, nothing is pressed.
                androidx.fragment.app.w_2.h(editFragment, "editImage", U0.s_2.a(new d2.b_2("result", "saved")));
                androidx.activity.l_2 dispatcher = editFragment.g();
                if (dispatcher != null) {
                    dispatcher.onBackPressed();
                    return;
                }
                return;
            default:
                EditFragment editFragment2 = this.fragment;
                FaceFeatures detector2 = editFragment2.morphImage;
                m2.c.b(detector2);
                detector2.modified = false;
                // Discarding also clears both flags on the document's current image. An index of
                // -1 means none is selected, and nothing is touched.
                MorphDocument current = ZoomConstants.defaults;
                int index = current.currentIndex;
                if (index != -1) {
                    ((FaceFeatures) current.images.get(index)).hasMissingPoints = false;
                }
                MorphDocument current2 = ZoomConstants.defaults;
                int index2 = current2.currentIndex;
                if (index2 != -1) {
                    ((FaceFeatures) current2.images.get(index2)).modified = false;
                }
                androidx.fragment.app.w_2.h(editFragment2, "editImage", U0.s_2.a(new d2.b_2("result", "notsaved")));
                androidx.activity.l_2 dispatcher2 = editFragment2.g();
                if (dispatcher2 != null) {
                    dispatcher2.onBackPressed();
                    return;
                }
                return;
        }
    }
}

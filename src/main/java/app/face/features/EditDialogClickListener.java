/*
 * Handles the two buttons of the edit screen's leave dialog: kind 0 saves the edited face and any
 * other kind discards it. Both first clear the modified flag, then publish an editImage fragment
 * result of saved or notsaved to the parent fragment manager, then go back through the activity. A
 * listener on the previous screen learns the outcome from that result.
 */
package app.face.features;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import androidx.core.os.BundleKt;

import android.content.DialogInterface;

import com.calroren.facemorphing.EditFragment;

public final class EditDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final EditFragment fragment;

    public EditDialogClickListener(EditFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.kind) {
            case 0:
                EditFragment editFragment = this.fragment;
                FaceFeatures savedImage = editFragment.morphImage;
                Intrinsics.checkNotNull(savedImage);
                // morphImage must be non-null here, or checkNotNull throws before anything is
                // saved.
                savedImage.modified = false;
                editFragment.saveImage();
                editFragment.getParentFragmentManager().setFragmentResult("editImage", BundleKt.bundleOf(new Pair("result", "saved")));
                androidx.fragment.app.FragmentActivity activity = editFragment.getActivity();
                // With no attached activity the result is still published, but no back navigation
                // happens.
                if (activity != null) {
                    activity.onBackPressed();
                    return;
                }
                return;
            default:
                FaceFeatures discardedImage = this.fragment.morphImage;
                Intrinsics.checkNotNull(discardedImage);
                discardedImage.modified = false;
                MorphDocument current = ZoomConstants.defaults;
                int index = current.currentIndex;
                // currentIndex is -1 when no image is selected, and then the per-image flags are
                // left untouched.
                if (index != -1) {
                    current.images.get(index).hasMissingPoints = false;
                }
                MorphDocument current2 = ZoomConstants.defaults;
                int index2 = current2.currentIndex;
                if (index2 != -1) {
                    current2.images.get(index2).modified = false;
                }
                // The result is set before onBackPressed; the fragment manager holds it until a
                // listener for editImage is active.
                this.fragment.getParentFragmentManager().setFragmentResult("editImage", BundleKt.bundleOf(new Pair("result", "notsaved")));
                androidx.fragment.app.FragmentActivity host = this.fragment.getActivity();
                if (host != null) {
                    host.onBackPressed();
                    return;
                }
                return;
        }
    }
}

/*
 * Dialog-button handler whose action depends on kind and on what payload and owner hold. With kind
 * 0, choice 0 of the payload document navigates to another screen; any other choice removes the
 * current image from the shared document and refreshes the strip and the preview. Kind 1 stores
 * the audio picked in the list that FirstFragmentClickListener builds, then saves. Any other kind
 * writes an error-report mail and opens a chooser to send it.
 */
package app.face.features;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import kotlin.jvm.internal.Intrinsics;

import com.calroren.facemorphing.FirstFragment;
import com.calroren.facemorphing.R;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    /**
     * Untyped; onClick casts by kind, so a wrong pairing shows up as a ClassCastException at click
     * time, not at construction.
     */
    public final Object payload;
    public final Object owner;

    /**
     * Kind 0 expects a MorphDocument payload and a FirstFragment owner. Any kind other than 0 or 1
     * falls to the error-report branch, which casts payload to Activity and owner to Throwable.
     */
    public DialogClickHandler(Object payload, int kind, Object owner) {
        this.kind = kind;
        this.payload = payload;
        this.owner = owner;
    }

    /**
     * Builds the audio-choice handler. The dialog shows these files at positions 1..files.length,
     * after a none entry at 0 and before a load entry.
     */
    public DialogClickHandler(FirstFragment fragment, String[] files) {
        this.kind = 1;
        this.owner = fragment;
        this.payload = files;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                MorphDocument document = (MorphDocument) payload;
                FirstFragment firstFragment = (FirstFragment) owner;
                Intrinsics.checkNotNullParameter(document, "this$0");
                Intrinsics.checkNotNullParameter(firstFragment, "$progress");
                // The choice is read from the payload document, while the removal below acts on
                // ZoomConstants.defaults.
                int choice = document.selectedIndex;
                if (choice == 0) {
                    NavHostFragment.findNavController(firstFragment).navigate(R.id.action_SecondFragment);
                    return;
                }
                MorphDocument current = ZoomConstants.defaults;
                // The index is captured before removal so the adapter can be told which position
                // disappeared.
                int removedIndex = current.currentIndex;
                current.removeImage(removedIndex);
                RecyclerView.Adapter adapter = firstFragment.getStripView().getAdapter();
                if (adapter != null) {
                    adapter.notifyItemRemoved(removedIndex);
                }
                // showFaceMenu runs before the second notify, so the item refreshed is whichever
                // one is current after the menu call.
                ZoomConstants.defaults.showFaceMenu(firstFragment.requireContext(), firstFragment);
                RecyclerView.Adapter adapter2 = firstFragment.getStripView().getAdapter();
                if (adapter2 != null) {
                    int newIndex = ZoomConstants.defaults.currentIndex;
                    adapter2.notifyItemChanged(newIndex);
                }
                firstFragment.updatePreview();
                return;
            case 1:
                FirstFragment fragment = (FirstFragment) owner;
                String[] files = (String[]) payload;
                Intrinsics.checkNotNullParameter(fragment, "this$0");
                // Index layout: 0 is none, 1..files.length map to files[index - 1], and
                // files.length + 1 is load. For example, with three files, 2 picks files[1] and 4
                // opens the document picker.
                int audioIndex = fragment.selectedIndex;
                if (audioIndex == 0) {
                    // An empty title means no audio; the play handler returns early on it.
                    ZoomConstants.defaults.title = "";
                    ZoomConstants.defaults.save();
                    fragment.updateControls();
                    return;
                } else if (audioIndex == files.length + 1) {
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("audio/*");
                    // The picked document comes back to the fragment's activity-result callback
                    // under request code 1311.
                    fragment.startActivityForResult(intent, 1311);
                    return;
                } else {
                    String audioName = files[audioIndex - 1];
                    Intrinsics.checkNotNullExpressionValue(audioName, "files[audioIndex - 1]");
                    ZoomConstants.defaults.title = audioName;
                    ZoomConstants.defaults.save();
                    fragment.updateControls();
                    return;
                }
            default:
                // Offers to send an error report by mail.
                Throwable throwable = (Throwable) owner;
                Activity activity = (Activity) payload;
                String body = "ERROR!\n" + throwable.getLocalizedMessage();
                Intrinsics.checkNotNullParameter(body, "str");
                // If the package lookup fails, the version stays ??? and the report is still
                // offered.
                String version = "???";
                try {
                    PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                    Intrinsics.checkNotNullExpressionValue(pInfo, "activity.packageManager.\u2026r.GET_META_DATA\n        )");
                    String versionName = pInfo.versionName;
                    Intrinsics.checkNotNullExpressionValue(versionName, "pInfo.versionName");
                    version = versionName.concat("(GP)");
                } catch (PackageManager.NameNotFoundException unused) {
                }
                // The subject joins the app name, the version with its (GP) suffix, and (ERROR).
                String subj = activity.getString(R.string.app_name) + " v." + version + "(ERROR)";
                // Each part is URI-encoded, so spaces, newlines and '&' in the message cannot
                // break the mailto query.
                Uri mailtoUri = Uri.parse("mailto:" + Uri.encode("support@app.example") + "?subject=" + Uri.encode(subj) + "&body=" + Uri.encode(body));
                Intent sendInt = new Intent("android.intent.action.SENDTO");
                sendInt.setData(mailtoUri);
                activity.startActivity(Intent.createChooser(sendInt, activity.getText(R.string.send_mail)));
                return;
        }
    }
}

package features;

import android.content.DialogInterface;

/**
 * OK of the dialog shown when a permission was refused: closes it, the step that needed the
 * permission is dropped.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {
    public final int kind;

    public PermissionDialogListener(int kind) {
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}

package morph;

import android.content.DialogInterface;

/**
 * Cancel keeps the stored parameters; the dialog closes by itself.
 */
public class CancelListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}

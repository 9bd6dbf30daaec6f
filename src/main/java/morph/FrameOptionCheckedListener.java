package morph;

import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import kotlin.jvm.internal.Ref;

import ui.params.VideoParamsDialog;

/**
 * Keeps the frame rate (kind 0) and frame size (kind 1) groups on a combination the encoder
 * supports: when the new choice does not work with the other group's, the other group moves to
 * its largest choice that does. With no supported combination at all (no video encoder, GIF
 * only) nothing is changed.
 */
public class FrameOptionCheckedListener implements RadioGroup.OnCheckedChangeListener {
    private final RadioGroup otherGroup;
    private final Ref.ObjectRef supportedModes;
    private final RadioGroup group;
    private final int kind;

    public FrameOptionCheckedListener(VideoParamsDialog dialog, RadioGroup otherGroup, Ref.ObjectRef supportedModes,
                                      RadioGroup group, FragmentActivity activity, int kind) {
        this.otherGroup = otherGroup;
        this.supportedModes = supportedModes;
        this.group = group;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        int mine = group.indexOfChild(group.findViewById(checkedId));
        int theirs = otherGroup.indexOfChild(otherGroup.findViewById(otherGroup.getCheckedRadioButtonId()));
        if (mine < 0 || theirs < 0 || isSupported(mine, theirs)) return;
        for (int j = otherGroup.getChildCount() - 1; j >= 0; j--) {
            if (isSupported(mine, j)) {
                otherGroup.check(otherGroup.getChildAt(j).getId());
                return;
            }
        }
    }

    // Rows of the grid are frame rates, columns are frame sizes.
    private boolean isSupported(int mine, int theirs) {
        Boolean[][] modes = (Boolean[][]) supportedModes.element;
        return kind == 0 ? modes[mine][theirs] : modes[theirs][mine];
    }
}

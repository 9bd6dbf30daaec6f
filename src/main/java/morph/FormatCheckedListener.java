package morph;

import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.calroren.facemorphing.R;

/**
 * Dithering only applies to GIFs, so its box shows only while radioWebp (the GIF button) is checked.
 */
public class FormatCheckedListener implements RadioGroup.OnCheckedChangeListener {
    private final CheckBox ditherCheckBox;

    public FormatCheckedListener(CheckBox ditherCheckBox) {
        this.ditherCheckBox = ditherCheckBox;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        ditherCheckBox.setVisibility(checkedId == R.id.radioWebp ? View.VISIBLE : View.INVISIBLE);
    }
}

package morph;

import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Shows the duration in seconds per image while the seek bar moves: progress 0..9 is 1..10 s.
 */
public class DurationSeekListener implements SeekBar.OnSeekBarChangeListener {
    private final TextView textView;

    public DurationSeekListener(TextView textView) {
        this.textView = textView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        textView.setText(Integer.toString(progress + 1));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}

/*
 * Turns the dialog's views into stored preferences when OK is pressed. onClick reads each view
 * captured by the constructor once, maps it to the value its key holds and writes everything in
 * one SharedPreferences edit. After the write, the dialog's view is told through VideoParamsTarget
 * if it implements that interface, so the screen behind the dialog can react.
 */
package morph;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import com.calroren.facemorphing.R;

import app.morph.PreferenceUtils;
import ui.params.VideoParamsDialog;

/**
 * OK of the video parameters dialog: stores what the views show, with the time of the change in
 * lastparamsmodiftime (so an older export is made again), then tells the dialog's target.
 */
public class VideoParamsConfirmListener implements DialogInterface.OnClickListener {
    /**
     * The views are kept rather than their values, so onClick sees what the user left in them when
     * pressing OK.
     */
    private final FragmentActivity activity;
    private final SeekBar durationSeek;
    private final RadioGroup formatGroup;
    private final CheckBox ditherCheckBox;
    private final RadioGroup fpsGroup;
    private final VideoParamsDialog dialog;
    private final RadioGroup sizeGroup;
    private final CheckBox loopCheckBox;
    private final CheckBox initialCheckBox;
    private final EditText fileNameText;

    public VideoParamsConfirmListener(FragmentActivity activity, SeekBar durationSeek, RadioGroup formatGroup,
                                      CheckBox ditherCheckBox, RadioGroup fpsGroup, VideoParamsDialog dialog,
                                      RadioGroup sizeGroup, CheckBox loopCheckBox, CheckBox initialCheckBox,
                                      EditText fileNameText) {
        this.activity = activity;
        this.durationSeek = durationSeek;
        this.formatGroup = formatGroup;
        this.ditherCheckBox = ditherCheckBox;
        this.fpsGroup = fpsGroup;
        this.dialog = dialog;
        this.sizeGroup = sizeGroup;
        this.loopCheckBox = loopCheckBox;
        this.initialCheckBox = initialCheckBox;
        this.fileNameText = fileNameText;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        int fpsId = fpsGroup.getCheckedRadioButtonId();
        int sizeId = sizeGroup.getCheckedRadioButtonId();
        String fileName = fileNameText.getText().toString().trim();
        SharedPreferences.Editor editor = PreferenceUtils.getPrefs(activity).edit();
        // Progress 0..9 is stored as seconds 1..10, matching what DurationSeekListener shows;
        // progress 4 stores 5.
        editor.putInt("Videoduration", durationSeek.getProgress() + 1);
        // radioWebp is the GIF button (format 1), radioGif the MP4 one (format 0).
        editor.putInt("file_format", formatGroup.getCheckedRadioButtonId() == R.id.radioWebp ? 1 : 0);
        editor.putBoolean("gifdither", ditherCheckBox.isChecked());
        // Any button other than radio60 or radio30, or none checked (-1), falls to 15 fps.
        editor.putInt("Videofps", fpsId == R.id.radio60 ? 60 : fpsId == R.id.radio30 ? 30 : 15);
        // Likewise for framesize: the ultra-HD button gives 2, HD gives 1, anything else 0.
        editor.putInt("framesize", sizeId == R.id.radioUltraHDVideoLength ? 2 : sizeId == R.id.radioHD ? 1 : 0);
        editor.putBoolean("Videoloop", loopCheckBox.isChecked());
        editor.putBoolean("include_initial", initialCheckBox.isChecked());
        // The name is trimmed first, so a name of only spaces also becomes Morph.
        editor.putString("output_file_name", fileName.isEmpty() ? "Morph" : fileName);
        editor.putLong("lastparamsmodiftime", System.currentTimeMillis());
        // apply() updates the in-memory preferences at once and writes the file in the background,
        // so a target reading the preferences in paramsChanged already sees the new values.
        editor.apply();
        // Any other kind of view gets no notice; the values are stored all the same.
        if (dialog.view instanceof VideoParamsTarget) {
            ((VideoParamsTarget) dialog.view).paramsChanged();
        }
    }
}

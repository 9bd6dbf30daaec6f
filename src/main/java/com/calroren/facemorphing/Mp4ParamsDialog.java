/*
 * Shows a dialog for video export settings: duration, frame rate, frame size, looping and whether
 * to include the initial image. The dialog loads these from Prefs and writes them back to Prefs
 * when OK is pressed. When a callback is given, the dialog also offers a don't-show-again box, and
 * if that pref is already set the dialog is skipped and the callback runs at once. Without a
 * callback, OK only saves the settings. Cancel saves nothing.
 */
package com.calroren.facemorphing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class Mp4ParamsDialog {
    interface OnOk{
        void onOk(final Activity activity);
    }

    void show(final Activity activity, OnOk onOk){
        // A null onOk always shows the dialog, even when the don't-show flag is set, so the
        // settings can still be edited.
        if(onOk!=null && Prefs.getMp4Dontshow(activity)){
            onOk.onOk(activity);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.videopatams));

        LayoutInflater inflater = activity.getLayoutInflater();
        final View view = inflater.inflate(R.layout.mp4_params,null);
        final TextView editDuration = (TextView)view.findViewById(R.id.editDuratiuon);
        editDuration.setText(Integer.toString(Prefs.getMp4Duration(activity)));
        final SeekBar seekDuration = (SeekBar) view.findViewById(R.id.seekDuration);
        // The seek bar holds the duration minus one, so progress 0..9 maps to durations 1..10. For
        // example, a stored duration of 4 sets the progress to 3.
        seekDuration.setMax(9);
        seekDuration.setProgress(Prefs.getMp4Duration(activity)-1);

        final RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.fps);
        // If the stored rate is not 15, 25, 30 or 60, the dialog falls back to 25.
        int id = R.id.fps25;
        switch(Prefs.getMp4Fps(activity)){
            case 15: id=R.id.fps15; break;
            case 30: id=R.id.fps30; break;
            case 25: id=R.id.fps25; break;
            case 60: id=R.id.fps60; break;
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });
        radioGroup.check(id);

        // frame size: 0 = SD, 1 = HD, 2 = UHD
        final RadioGroup radioGroupFS = (RadioGroup) view.findViewById(R.id.framesize);
        // If the stored frame size is not 0, 1 or 2, the dialog falls back to SD.
        id=R.id.sd;
        switch(Prefs.getMp4FS(activity)){
            case 0: id=R.id.sd; break;
            case 1: id=R.id.hd; break;
            case 2: id=R.id.uhd; break;
        }
        radioGroupFS.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
            }
        });
        radioGroupFS.check(id);

        final CheckBox chkLoop = (CheckBox)view.findViewById(R.id.loop);
        chkLoop.setChecked(Prefs.getMp4Loop(activity));

        final CheckBox chkInitial = (CheckBox)view.findViewById(R.id.include_initial);
        chkInitial.setChecked(Prefs.getIncludeInitial(activity));

        // Without a callback the don't-show box is hidden, and the OK handler below never reads
        // it.
        if(onOk==null){
            view.findViewById(R.id.dontshow).setVisibility(View.GONE);
        }
        seekDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the text. The setProgress call above does not come from
                // the user, and the text was already set from Prefs.
                if(fromUser) editDuration.setText(Integer.toString(progress+1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        builder.setView(view)
                .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The duration is read from the seek bar, not from the text field, and the
                        // offset of one is added back.
                        Prefs.setMp4Duration(activity,seekDuration.getProgress()+1);

                        // If no frame rate button is checked, 25 is saved.
                        int fps=25;
                        switch(radioGroup.getCheckedRadioButtonId()){
                            case R.id.fps15: fps=15; break;
                            case R.id.fps25: fps=25; break;
                            case R.id.fps30: fps=30; break;
                            case R.id.fps60: fps=60; break;
                        }
                        Prefs.setMp4Fps(activity,fps);

                        // If no size button is checked, 0 (SD) is saved.
                        int fs=0;
                        switch(radioGroupFS.getCheckedRadioButtonId()){
                            case R.id.sd: fs=0; break;
                            case R.id.hd: fs=1; break;
                            case R.id.uhd: fs=2;break;
                        }
                        Prefs.setMp4FS(activity,fs);
                        Prefs.setMp4Loop(activity,chkLoop.isChecked());
                        Prefs.setIncludeInitial(activity,chkInitial.isChecked());
                        // The don't-show flag is stored only when a callback was given. The
                        // callback runs after every setting has been saved, so it can read them
                        // from Prefs.
                        if(onOk!=null) {
                            Prefs.setMp4Dontshow(activity,((CheckBox)view.findViewById(R.id.dontshow)).isChecked());
                            onOk.onOk(activity);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        builder.show();
    }
}

package com.calroren.facecameraHuawei;

import android.os.Bundle;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that only runs the base onCreate and sets no content view, so btnShot, btnSwitch and
 * shotFileName stay unset here.
 */
public final class FaceCameraActivity extends AppCompatActivity {

    private boolean canSwitchCamera = true;

    private static final String TAG = "FaceCamera";

    ImageButton btnShot, btnSwitch;

    String shotFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Always reports facing 0; camera selection is not supported here.
     */
    public static int getFacing() {
        return 0;
    }

    /**
     * Ignored; camera selection is not supported here.
     */
    public static void setFacing(int facing) {
    }


}

package com.calroren.facemorphing;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ui.listener.ClickHandler;

/**
 * The app's single activity: hosts the screens in the navigation host of activity_main and the
 * feedback button.
 */
public final class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.fab_dice).setOnClickListener(new ClickHandler(4, this));
    }
}

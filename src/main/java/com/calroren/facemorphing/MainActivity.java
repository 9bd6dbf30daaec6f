package com.calroren.facemorphing;

import android.app.AlertDialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.face.features.DialogClickHandler;

import ui.listener.ClickHandler;

/**
 * The app's single activity: hosts the screens in the navigation host of activity_main and the
 * feedback button. An exception that escapes a worker thread is shown in a dialog that offers to
 * mail an error report; one on the main thread goes on to the handler set before.
 */
public final class MainActivity extends AppCompatActivity {
    private Thread.UncaughtExceptionHandler previousHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.fab_dice).setOnClickListener(new ClickHandler(4, this));
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            if (thread == getMainLooper().getThread()) {
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
                return;
            }
            runOnUiThread(() -> new AlertDialog.Builder(this)
                    .setMessage(throwable.getLocalizedMessage())
                    .setPositiveButton(R.string.send_mail, new DialogClickHandler(this, 2, throwable))
                    .show());
        });
    }

    @Override
    protected void onDestroy() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        super.onDestroy();
    }
}

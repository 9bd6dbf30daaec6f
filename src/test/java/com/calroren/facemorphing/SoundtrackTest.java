/*
 * Checks the soundtrack choice end to end: a helper picks an entry from the sound dialog, then the
 * test checks that the bundled tone and a file loaded through the system picker each become the
 * soundtrack, show their name without extension and play. Both paths read the chosen track's path
 * from ZoomConstants.defaults.title.
 */
package com.calroren.facemorphing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.face.features.ZoomConstants;

public class SoundtrackTest extends ScreenTestBase {
    /**
     * Opens the dialog from R.id.book and asserts the entries are none, Tone and load, in that
     * order. It then clicks the given position and confirms, and idles so the choice takes effect
     * before callers assert.
     */
    AlertDialog chooseSound(int item) {
        click(R.id.book);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        assertEquals(activity.getString(R.string.none) + ", Tone, " + activity.getString(R.string.load),
                list.getItemAtPosition(0) + ", " + list.getItemAtPosition(1) + ", " + list.getItemAtPosition(2));
        shadowOf(list).performItemClick(item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void bundledTrackOrLoadedFileBecomesTheSoundtrack() throws Exception {
        // Every source reports a 1000 ms duration, so the shadow media player can prepare and
        // start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        grantStorage();
        start(new Intent(Intent.ACTION_MAIN));
        pick(content(face("a.jpg", 0xFF3050A0, 0xFFE0B090, 120, 150)));
        waitForFaces(1);

        chooseSound(1);
        assertEquals("Tone.wav", ZoomConstants.defaults.title);
        assertEquals("Tone", ((TextView) view(R.id.title)).getText().toString());
        // The first click starts playback and the second releases the player, leaving it null.
        click(R.id.rename);
        assertTrue(first().mediaPlayer.isPlaying());
        click(R.id.rename);
        assertNull(first().mediaPlayer);

        chooseSound(2);
        ShadowActivity.IntentForResult request = picker();
        assertEquals("audio/*", request.intent.getType());
        byte[] song;
        // The picked content is the bundled tone's bytes, so the copy can be compared byte for
        // byte.
        try (InputStream in = activity.getAssets().open("Audio/Tone.wav")) {
            song = in.readAllBytes();
        }
        Uri uri = Uri.parse("content://media/external/audio/media/12");
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(song));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Polls until the title is a path under defaults.directory, which marks the loaded file as
        // copied there.
        waitFor(() -> ZoomConstants.defaults.title.startsWith(ZoomConstants.defaults.directory));
        File copied = new File(ZoomConstants.defaults.title);
        assertArrayEquals(song, Files.readAllBytes(copied.toPath()));
        // The regex strips only the last extension, so a.b.wav shows as a.b.
        assertEquals(copied.getName().replaceAll("\\.[^.]*$", ""), ((TextView) view(R.id.title)).getText().toString());
        click(R.id.rename);
        assertTrue(first().mediaPlayer.isPlaying());
    }
}

/*
 * Robolectric tests of the video parameters dialog, the GIF export with its playback and
 * regeneration rules, save-as and share, and the MP4 encoder setup. Settings live in the
 * SharedPreferences returned by PreferenceUtils.getPrefs, under keys such as Videoduration,
 * Videofps, framesize and lastparamsmodiftime. export applies the settings, taps the export menu
 * item, finds the VideoFragment through its gifImageView and polls until isBusy turns false,
 * because the export finishes while the test waits in real time. The MP4 test swaps MediaCodec for
 * RecordingCodec and registers an AVC encoder. The encoder's configured format can then be read
 * even though the export itself fails.
 */
package com.calroren.facemorphing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimatedImageDrawable;
import android.media.MediaCodec;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import app.face.features.ZoomConstants;
import app.morph.DisplayUtils;
import app.morph.PreferenceUtils;

/** The video parameters, the GIF export, its preview, save-as and share, and the MP4 path. */
public class ExportTest extends ScreenTestBase {
    /**
     * Polls for up to 1200 rounds of 50 ms, about 60 s, running the main looper each round. The
     * final idle and assertion make a timeout fail the test.
     */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue(done.getAsBoolean());
    }

    void launchWithTwoFaces() throws Exception {
        startWithShared(face("a.jpg", 0xFF3060A0, 0xFFE0B090, 140, 160), face("b.jpg", 0xFF30A060, 0xFFC08060, 120, 200));
    }

    VideoFragment export(SharedPreferences.Editor settings) throws Exception {
        // The settings are applied before the export starts, so the export reads the new values.
        settings.apply();
        shadowOf(activity).clickMenuItem(R.id.action_export);
        idle();
        // The fragment is found from its image view, not by tag or id.
        VideoFragment fragment = FragmentManager.findFragment(activity.findViewById(R.id.gifImageView));
        waitUntil(() -> !fragment.isBusy());
        return fragment;
    }

    SharedPreferences prefs() {
        return PreferenceUtils.getPrefs(activity);
    }

    static BufferedImage[] gifFrames(String path) throws Exception {
        return GifAnimatorTest.decode(new File(path));
    }

    AlertDialog openParams(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void videoParametersAreStoredAndShownAgain() throws Exception {
        start(new Intent(Intent.ACTION_MAIN));
        AlertDialog dialog = openParams(R.id.action_params);
        // no video encoder on this host: GIF (radioWebp) is the format, with its dither box
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioWebp)).isChecked());
        ((SeekBar) dialog.findViewById(R.id.seekBarVideoLength)).setProgress(6);
        // The seek bar is zero-based: progress 6 shows "7", which is stored below as Videoduration
        // 7.
        assertEquals("7", ((TextView) dialog.findViewById(R.id.textViewVideoLength)).getText().toString());
        ((RadioGroup) dialog.findViewById(R.id.radioFrameRate)).check(R.id.radio30);
        ((RadioGroup) dialog.findViewById(R.id.radioFrameSize)).check(R.id.radioHD);
        ((CheckBox) dialog.findViewById(R.id.checkboxloop)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkboxinitial)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkBoxGifdither)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.editText_filename)).setText("Party");
        long before = System.currentTimeMillis();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        SharedPreferences prefs = prefs();
        assertEquals(7, prefs.getInt("Videoduration", 0));
        assertEquals(30, prefs.getInt("Videofps", 0));
        // With the choices above, HD is stored as framesize 1 and the GIF option as file_format 1.
        assertEquals(1, prefs.getInt("framesize", 0));
        assertEquals(1, prefs.getInt("file_format", 0));
        assertTrue(prefs.getBoolean("Videoloop", false));
        assertTrue(prefs.getBoolean("include_initial", false));
        assertFalse(prefs.getBoolean("gifdither", true));
        assertEquals("Party", prefs.getString("output_file_name", ""));
        // The modification time is stamped on confirm, so it is at least the time read just before
        // the click.
        assertTrue(prefs.getLong("lastparamsmodiftime", 0) >= before);

        // Reopening the dialog must show the stored values again.
        dialog = openParams(R.id.action_params);
        assertEquals(6, ((SeekBar) dialog.findViewById(R.id.seekBarVideoLength)).getProgress());
        assertEquals(R.id.radio30, ((RadioGroup) dialog.findViewById(R.id.radioFrameRate)).getCheckedRadioButtonId());
        assertEquals(R.id.radioHD, ((RadioGroup) dialog.findViewById(R.id.radioFrameSize)).getCheckedRadioButtonId());
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkboxloop)).isChecked());
        assertTrue(((CheckBox) dialog.findViewById(R.id.checkboxinitial)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.checkBoxGifdither)).isChecked());
        assertEquals("Party", ((EditText) dialog.findViewById(R.id.editText_filename)).getText().toString());
    }

    @Test
    public void exportMakesAGifThatPlaysAndPauses() throws Exception {
        launchWithTwoFaces();
        // as the parameters dialog leaves them: changed before this export
        VideoFragment fragment = export(prefs().edit().putInt("Videoduration", 1).putInt("Videofps", 15)
                .putBoolean("include_initial", true).putLong("lastparamsmodiftime", System.currentTimeMillis()));
        File gif = new File(ZoomConstants.defaults.directory, "Morph.gif");
        assertEquals(gif.getPath(), fragment.getOutputPath());
        BufferedImage[] frames = gifFrames(gif.getPath());
        // (faces - 1) x seconds x fps, plus the first image
        assertEquals(1 * 1 * 15 + 1, frames.length);
        assertEquals(640, frames[0].getHeight());
        // Height is 640, and the width is 640 times the screen aspect ratio, truncated by the int
        // cast.
        assertEquals((int) (640 * DisplayUtils.getScreenAspectRatio(activity)), frames[0].getWidth());
        // it morphs: the middle of the first and the last frame differ
        assertNotEquals(frames[1].getRGB(frames[1].getWidth() / 2, 320), frames[15].getRGB(frames[15].getWidth() / 2, 320));

        AnimatedImageDrawable shown = (AnimatedImageDrawable) fragment.getImageView().getDrawable();
        assertTrue(shown.isRunning());
        // The action button toggles the animation between paused and running.
        activity.findViewById(R.id.video_action_button).performClick();
        assertFalse(shown.isRunning());
        activity.findViewById(R.id.video_action_button).performClick();
        assertTrue(shown.isRunning());

        // shown again without being made again while it is current
        long made = gif.lastModified();
        activity.onBackPressed();
        idle();
        fragment = export(prefs().edit());
        assertEquals(made, gif.lastModified());

        // new parameters from the export screen make it again
        AlertDialog dialog = openParams(R.id.video_params);
        ((CheckBox) dialog.findViewById(R.id.checkboxinitial)).setChecked(false);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The lambda below needs an effectively final reference to the fragment.
        VideoFragment current = fragment;
        waitUntil(() -> !current.isBusy());
        assertEquals(15, gifFrames(gif.getPath()).length);
    }

    @Test
    public void regenerationRules() throws Exception {
        launchWithTwoFaces();
        VideoFragment fragment = export(prefs().edit().putInt("Videoduration", 1));
        File gif = new File(fragment.getOutputPath());
        File doc = new File(ZoomConstants.defaults.directory, "doc.dat");
        long made = gif.lastModified();
        // never changed parameters count as newer than any file
        assertTrue(fragment.needsRegeneration(gif));
        // commit rather than apply writes the value before needsRegeneration reads it.
        prefs().edit().putLong("lastparamsmodiftime", made - 1000).commit();
        doc.setLastModified(made - 1000);
        // Parameters and doc.dat both older than the GIF, with the earlier export good: no
        // regeneration.
        assertFalse(fragment.needsRegeneration(gif));
        // A doc.dat exactly as old as the GIF already forces a regeneration, so it has to be
        // strictly older.
        doc.setLastModified(made);
        assertTrue(fragment.needsRegeneration(gif));
        doc.setLastModified(made - 1000);
        prefs().edit().putLong("lastparamsmodiftime", made).commit();
        // The same holds for the parameters time: equal to the GIF's time means regenerate.
        assertTrue(fragment.needsRegeneration(gif));
        prefs().edit().putLong("lastparamsmodiftime", made - 1000).putBoolean("lastvideogood", false).commit();
        // lastvideogood false forces a regeneration even when every time is older.
        assertTrue(fragment.needsRegeneration(gif));
        prefs().edit().putBoolean("lastvideogood", true).commit();
        // A different output path forces a regeneration even when the other checks pass.
        assertTrue(fragment.needsRegeneration(new File(gif.getParent(), "other.gif")));
    }

    @Test
    public void aGifThatCannotBeWrittenIsReportedAsFailed() throws Exception {
        launchWithTwoFaces();
        // a folder stands where the GIF goes
        File gif = new File(ZoomConstants.defaults.directory, "Morph.gif");
        // A directory with a child at the GIF's path keeps the file from being written.
        assertTrue(new File(gif, "inside").mkdirs());
        VideoFragment fragment = export(prefs().edit().putInt("Videoduration", 1));
        assertEquals(activity.getString(R.string.export_failed), fragment.getStatusText().getText().toString());
    }

    @Test
    public void saveAsCopiesTheGifAndShareHandsItOut() throws Exception {
        launchWithTwoFaces();
        VideoFragment fragment = export(prefs().edit().putInt("Videoduration", 1));
        byte[] gif = Files.readAllBytes(new File(fragment.getOutputPath()).toPath());

        shadowOf(activity).clickMenuItem(R.id.action_save);
        // Save-as asks for a document to create, typed image/gif.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("image/gif", request.intent.getType());
        Uri document = Uri.parse("content://documents/document/7");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registering a stream for the URI makes the content resolver's writes to it land in
        // saved.
        shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
        // Returning RESULT_OK with the chosen URI triggers the copy, whose bytes must equal the
        // exported GIF's.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(document));
        assertArrayEquals(gif, saved.toByteArray());

        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Share starts a chooser that wraps an ACTION_SEND intent carrying the stream.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.calroren.facemorphing.provider", shared.getAuthority());
        // Reading the shared URI back through the content resolver must give the exported GIF's
        // bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(shared)) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            in.transferTo(read);
            assertArrayEquals(gif, read.toByteArray());
        }
    }

    // The host has no H.264 encoder that takes frames through a surface, so an MP4 export stops at
    // createInputSurface; what the encoder was configured with is recorded before that.
    @Implements(MediaCodec.class)
    public static class RecordingCodec extends ShadowMediaCodec {
        /**
         * The last format passed to configure. It is static, so each MP4 export overwrites it and
         * the test reads it after the export.
         */
        static MediaFormat configured;

        @Implementation
        protected void configure(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            configured = format;
        }
    }

    /**
     * Registers an H.264 encoder with the High profile at level 5.2, so an MP4 export finds one to
     * configure.
     */
    static void addEncoder() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        CodecProfileLevel level = new CodecProfileLevel();
        level.profile = CodecProfileLevel.AVCProfileHigh;
        level.level = CodecProfileLevel.AVCLevel52;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new CodecProfileLevel[] {level})
                        .setColorFormats(new int[] {0x7F000789}).build())
                .build());
    }

    @Test
    @Config(shadows = RecordingCodec.class)
    public void mp4BitRateFollowsFrameHeightAndRate() throws Exception {
        addEncoder();
        launchWithTwoFaces();
        // file_format 0 selects MP4. Frame size 1 at 60 fps is configured at height 1080 with
        // 8,000,000 bit/s and a key frame interval of 1.
        VideoFragment fragment = export(prefs().edit().putInt("file_format", 0).putInt("framesize", 1).putInt("Videofps", 60));
        assertFalse(fragment.isGifFormat());
        assertEquals(8_000_000, RecordingCodec.configured.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(1, RecordingCodec.configured.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
        assertEquals(1080, RecordingCodec.configured.getInteger(MediaFormat.KEY_HEIGHT));
        // Creating the input surface fails, so the status shows the export as failed after
        // configure has been recorded.
        assertEquals(activity.getString(R.string.export_failed), ((TextView) activity.findViewById(R.id.video_status_text)).getText().toString());

        activity.onBackPressed();
        idle();
        // Frame size 0 at 15 fps is configured at height 640 with 1,000,000 bit/s.
        export(prefs().edit().putInt("framesize", 0).putInt("Videofps", 15));
        assertEquals(1_000_000, RecordingCodec.configured.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(640, RecordingCodec.configured.getInteger(MediaFormat.KEY_HEIGHT));
    }
}

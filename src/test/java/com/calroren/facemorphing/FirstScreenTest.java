/*
 * Drives the first screen as a user would: it launches MainActivity the way the launcher does,
 * imports generated face pictures through the picker helpers, then checks button states, the
 * feedback mail, the preview frame counter under play and step, and drag and swipe gestures on the
 * strip. Every test works on ZoomConstants.defaults as the live project, which the base class
 * replaces before each test. Calls to idle() and waitForFaces let the main looper and the import
 * thread catch up before anything is asserted. The private helpers at the end take preview
 * snapshots, check which strip item is highlighted, reload the saved project from its folder and
 * replay touch sequences.
 */
package com.calroren.facemorphing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import app.face.features.MorphDocument;
import app.face.features.ZoomConstants;

import features.StripAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the morph preview with play and step, and the strip. */
public class FirstScreenTest extends ScreenTestBase {
    /**
     * Intent with the action and category of a home-screen launch; start() calls setClass on it,
     * so this shared instance is changed each time, always to the same component.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void startShowsTheControlsOfAnEmptyProject() {
        // With no faces yet, add, delete and book must be disabled while the picker (save) and
        // help buttons stay usable; the overlay shows, and play, the strip and progress stay
        // hidden.
        start(LAUNCHER);
        assertTrue(currentScreen() instanceof FirstFragment);
        assertFalse(view(R.id.add).isEnabled());
        assertFalse(view(R.id.delete).isEnabled());
        assertFalse(view(R.id.book).isEnabled());
        assertTrue(view(R.id.save).isEnabled());
        assertTrue(view(R.id.help).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.overlayView).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, strip().getVisibility());
        assertEquals(View.GONE, view(R.id.progressView).getVisibility());
    }

    @Test
    public void theFeedbackButtonAndAnErrorOnTheImportThreadOpenAMail() throws Exception {
        // Storage is granted up front so that pick() later reaches the picker instead of a
        // permission prompt.
        grantStorage();
        start(LAUNCHER);
        click(R.id.fab_dice);
        // The started intent wraps the mail in EXTRA_INTENT, so the mail is read from that extra
        // rather than from the started intent itself.
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Uri.decode undoes the percent-encoding so the subject can be compared as plain text.
        assertTrue(Uri.decode(mail.getDataString()).startsWith("mailto:feedback@morphapp.example?subject=Face Morphing v.1.0.17(GP)"));

        // a project whose doc.dat is a folder: saving the imported face fails on the import thread
        File project = new File(app.getCacheDir(), "broken");
        // doc.dat is made as a directory, so writing the project file fails; mkdirs returns false
        // if the folder is already there, which stops the test at this line.
        assertTrue(new File(project, "doc.dat").mkdirs());
        // Points the live project at the broken folder, so the next import saves into it.
        ZoomConstants.defaults.directory = project.getPath();
        pick(Uri.fromFile(face("a.jpg", 0xFF3060A0, 0xFFE0B090, 140, 160)));
        // Polls at most 200 times with 50 ms sleeps, about 10 s, running the main looper each
        // round so the dialog posted from the import thread actually gets shown.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            idle();
            Thread.sleep(50);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The error message names the file that could not be written.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("doc.dat"));
        // Drops the mail still queued from the fab click, so the next read returns the mail sent
        // from the error dialog.
        shadowOf(activity).clearNextStartedActivities();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The error mail is marked in both the subject and the body, which starts with ERROR! and
        // a newline.
        assertTrue(Uri.decode(mail.getDataString()).contains("(GP)(ERROR)&body=ERROR!\n"));
    }

    @Test
    public void playAndTheStepButtonsMoveThroughTheMorph() throws Exception {
        startWithTwoFaces();
        FirstFragment screen = first();
        // after an import the preview shows the last face; one frame on wraps to the first
        assertEquals(20, screen.currentFrame);
        Bitmap last = preview();
        // Rewind jumps to frame 0, and the strip highlight moves to the first face.
        click(R.id.rewind);
        assertEquals(0, screen.currentFrame);
        Bitmap firstFace = preview();
        assertHighlighted(0);
        // One step from 0 lands on 19, so the counter counts down and wraps; the highlight stays
        // on the first face.
        click(R.id.nextFrame);
        assertEquals(19, screen.currentFrame);
        assertHighlighted(0);
        // Nine more steps: 19 - 9 = 10, the frame halfway between the two faces.
        for (int i = 0; i < 9; i++) {
            click(R.id.nextFrame);
        }
        Bitmap middle = preview();
        // The middle frame must differ from both ends, and the ends from each other, so the
        // preview really blends the two faces.
        assertFalse(middle.sameAs(firstFace) || middle.sameAs(last) || firstFace.sameAs(last));

        click(R.id.play);
        // While playing, the step buttons are hidden.
        assertEquals(View.INVISIBLE, view(R.id.rewind).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.nextFrame).getVisibility());
        // Lets 600 ms of main-looper time pass so the play timer advances the frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertHighlighted(0);
        // Kept to check that the frame stops moving once play is pressed again.
        int playing = screen.currentFrame;
        // 800 ms of 50 ms frames from frame 10 wrap round to the first face
        assertTrue("frame " + playing, playing < 10 && playing > 0);
        // A second press on play stops playback; another 600 ms must leave the frame where it was.
        click(R.id.play);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(playing, screen.currentFrame);
        assertEquals(View.VISIBLE, view(R.id.rewind).getVisibility());
        // Stopping clears the screen's handler, so no frame callback stays queued.
        assertNull(screen.handler);
    }

    @Test
    public void theStripSelectsReordersAndDeletesFaces() throws Exception {
        startWithTwoFaces();
        MorphDocument project = ZoomConstants.defaults;
        String a = project.images.get(0).outputPath;
        String b = project.images.get(1).outputPath;
        // Child 0 is the first face in layout order; tapping it selects frame 0.
        View item0 = strip().getChildAt(0);
        item0.performClick();
        idle();
        assertEquals(0, first().currentFrame);
        assertHighlighted(0);

        // a long press drags the first face past the second
        gesture(item0, item0.getWidth() + 20, 0, true);
        assertEquals(b, project.images.get(0).outputPath);
        assertEquals(a, project.images.get(1).outputPath);
        assertEquals(1, project.currentIndex);
        // Reloading from disk shows that the new order was written, not just changed in memory.
        assertEquals(b, saved().images.get(0).outputPath);

        // a swipe down removes a face and its picture
        View bItem = strip().findViewHolderForAdapterPosition(0).itemView;
        // No long press and a move down of twice the item height make a swipe instead of a drag.
        gesture(bItem, 0, bItem.getHeight() * 2, false);
        assertEquals(1, project.images.size());
        assertEquals(a, project.images.get(0).outputPath);
        // The swiped face's picture is deleted from disk along with its entry.
        assertFalse(new File(b).exists());
        assertEquals(1, strip().getAdapter().getItemCount());
        assertEquals(a, saved().images.get(0).outputPath);
        assertEquals(1, saved().images.size());
        // With one face left there is nothing to morph, so play is hidden again.
        assertEquals(View.INVISIBLE, view(R.id.play).getVisibility());
        assertHighlighted(0);
    }

    /**
     * Imports two faces with different colours and positions, so the two ends of the morph look
     * different.
     */
    private void startWithTwoFaces() throws Exception {
        grantStorage();
        start(LAUNCHER);
        pick(Uri.fromFile(face("a.jpg", 0xFF3060A0, 0xFFE0B090, 140, 160)), Uri.fromFile(face("b.jpg", 0xFF30A060, 0xFFC08060, 120, 200)));
        waitForFaces(2);
    }

    /**
     * Builds a fresh document from the project's folder, so asserts see what was saved rather than
     * the live object.
     */
    private static MorphDocument saved() {
        MorphDocument document = new MorphDocument();
        document.load(ZoomConstants.defaults.directory);
        return document;
    }

    /**
     * Returns a copy of the preview bitmap, so the snapshot stays independent of whatever the view
     * shows later; sameAs then compares snapshots.
     */
    private Bitmap preview() {
        ImageView image = view(R.id.previewImage);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotNull(bitmap);
        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    private void assertHighlighted(int position) {
        // Idles first so the strip has rebound; then the given position must be the only item
        // whose ColorDrawable background equals StripAdapter.HIGHLIGHT.
        idle();
        for (int i = 0; i < strip().getAdapter().getItemCount(); i++) {
            View item = strip().findViewHolderForAdapterPosition(i).itemView;
            // A background that is not a plain colour counts as 0, which is never taken as
            // highlighted.
            int colour = item.getBackground() instanceof ColorDrawable ? ((ColorDrawable) item.getBackground()).getColor() : 0;
            assertEquals("item " + i, i == position, colour == StripAdapter.HIGHLIGHT);
        }
    }

    /**
     * Presses on an item of the strip (held for a long press if asked), moves by dx, dy and lets go;
     * the strip is drawn after each step, as the screen would (the touch helper tidies up there).
     */
    private void gesture(View item, float dx, float dy, boolean longPress) {
        // Centre of the item in the strip's own coordinates, since getLeft and getTop are relative
        // to the parent.
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        // Off-screen canvas the size of the strip, used only to run draw passes.
        Canvas canvas = new Canvas(Bitmap.createBitmap(strip().getWidth(), strip().getHeight(), Bitmap.Config.ARGB_8888));
        long down = SystemClock.uptimeMillis();
        strip().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            // Holds still for longer than the long-press timeout (plus 100 ms) so the press turns
            // into a drag.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        }
        // Ten equal moves, 20 ms apart: for dx = 220 the finger goes 22, 44 and so on up to 220 px
        // from the start.
        for (int i = 1; i <= 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            strip().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
            strip().draw(canvas);
        }
        // The finger lifts at the final point of the move.
        strip().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Thirty rounds of 50 ms, 1.5 s in all, with a draw each time so any settle animation and
        // the work run during drawing both finish.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            strip().draw(canvas);
        }
    }
}

/*
 * Checks how faces enter the project: several pictures from the picker (a file Uri, a content Uri
 * and one Uri that cannot be opened), one shared picture that must not be imported twice, the
 * storage permission path, and pictures whose face has no points or that have no face at all. Each
 * test starts from the base's fresh project, imports through pick() or a share intent, waits on
 * the import thread, then reads the live project, the project folder on disk and the first
 * screen's views and dialogs.
 */
package com.calroren.facemorphing;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import app.face.features.FaceFeatures;
import app.face.features.MorphDocument;
import app.face.features.ZoomConstants;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Faces from the gallery picker and from a share, and the "not recognised" dialog. */
public class ImportTest extends ScreenTestBase {
    /**
     * Same launcher intent as the other screen tests; start() fixes its component.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void pickedPicturesAddTheirFacesToTheStripAndTheProject() throws Exception {
        grantStorage();
        start(LAUNCHER);
        // No stream is registered for this Uri, so opening it fails; only two of the three picks
        // become faces.
        Uri unreadable = Uri.parse("content://media/external/images/missing.jpg");
        Intent picker = pick(Uri.fromFile(face("a.jpg", 0xFF3060A0, 0xFFE0B090, 140, 160)),
                content(face("b.jpg", 0xFF30A060, 0xFFC08060, 120, 200)), unreadable);
        // The picker must be a document picker for any image type that allows choosing several at
        // once.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        waitForFaces(2);

        File project = new File(ZoomConstants.defaults.directory);
        // Each imported face has all its points, and its cut-out sits directly in the project
        // folder and decodes as an image.
        for (FaceFeatures face : ZoomConstants.defaults.images) {
            assertFalse(face.hasMissingPoints);
            assertEquals(project, new File(face.outputPath).getParentFile());
            assertNotNull(BitmapFactory.decodeFile(face.outputPath));
        }
        // Reloading from the folder shows that both faces were saved.
        MorphDocument saved = new MorphDocument();
        saved.load(project.getPath());
        assertEquals(2, saved.images.size());
        assertTrue(view(R.id.add).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, strip().getVisibility());
        assertEquals(View.GONE, view(R.id.progressView).getVisibility());
        // No dialog appears, because every face found has all its points and the unreadable Uri is
        // passed over.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aSharedPictureIsImportedOnceAlsoWhenTheScreenIsMadeAgain() throws Exception {
        grantStorage();
        // Starts the app as a share of one JPEG; the content Uri is served by the resolver stub.
        start(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, content(face("shared.jpg", 0xFF3060A0, 0xFFE0B090, 140, 160))));
        waitForFaces(1);
        // back from another screen, the first screen's view is created again
        click(R.id.help);
        activity.onBackPressed();
        idle();
        assertTrue(currentScreen() instanceof FirstFragment);
        // Recreating the activity delivers the share intent once more; waiting for one face then
        // fails if the picture was imported a second time, because the count would reach 2.
        controller.recreate();
        activity = controller.get();
        waitForFaces(1);
    }

    @Test
    public void refusedStorageShowsTheNeedStorageDialogAndAGrantLaterOpensThePicker() {
        // Storage is not granted here, so clicking save asks for permission.
        start(LAUNCHER);
        click(R.id.save);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED for both permissions.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1, -1});
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.need_storage), shadowOf(dialog).getMessage().toString());
        // A refusal opens no picker, only the dialog explaining that storage is needed.
        assertNull(picker());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());

        click(R.id.save);
        asked = shadowOf(activity).getLastRequestedPermission();
        // 0 is PERMISSION_GRANTED; granting on a later try opens the picker.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, 0});
        idle();
        assertNotNull(picker());
    }

    @Test
    public void aPictureWithoutAFaceAddsNoneAndFacesWithoutPointsAreOfferedToRemoveOrEdit() throws Exception {
        grantStorage();
        start(LAUNCHER);
        pick(Uri.fromFile(face("a.jpg", 0xFF3060A0, 0xFFE0B090, 140, 160)), Uri.fromFile(plainOval("plain1.jpg", 0xFFF0A0C0, 0xFFE0B090, 140, 160)),
                Uri.fromFile(uniform("grey.jpg")), Uri.fromFile(plainOval("plain2.jpg", 0xFF30A060, 0xFFC08060, 120, 200)));
        // Waits for the dialog rather than for a count, because the dialog appears only once the
        // import has finished.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Four pictures give three faces: the uniform grey one yields none.
        assertEquals(3, ZoomConstants.defaults.images.size());
        // Indexes 1 and 2 are the two plain ovals, the faces without points.
        FaceFeatures first = ZoomConstants.defaults.images.get(1);
        FaceFeatures second = ZoomConstants.defaults.images.get(2);
        assertFalse(ZoomConstants.defaults.images.get(0).hasMissingPoints);
        assertTrue(first.hasMissingPoints && second.hasMissingPoints);
        // each face keeps its picked picture and its own cut-out; nothing stays of the grey one
        assertEquals(6, new File(ZoomConstants.defaults.directory).list((dir, name) -> name.endsWith(".jpg")).length);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.not_recognized), shadowOf(dialog).getTitle().toString());
        // The current index points at the first face whose points are missing.
        assertEquals(1, ZoomConstants.defaults.currentIndex);

        // Item 1 confirmed with the positive button removes that face and deletes its picture.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, ZoomConstants.defaults.images.size());
        assertFalse(new File(first.outputPath).exists());
        assertEquals(2, strip().getAdapter().getItemCount());

        // the dialog moves on to the next such face; "edit" opens the editor on it, on the whole picture
        AlertDialog next = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog appears for the remaining face without points.
        assertTrue(next != dialog && next.isShowing());
        // Item 0 confirmed opens the editor on that face.
        shadowOf(next).clickOnItem(0);
        next.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        EditFragment edit = (EditFragment) currentScreen();
        assertEquals(second.outputPath, edit.morphImage.outputPath);
        // The editor starts in full mode, on the whole picture.
        assertTrue(edit.editView.fullMode);
    }
}

/*
 * Covers the life of a project: the live project surviving an activity recreate and a full restart
 * from saved state, starting a new empty project in a new folder, and opening the earlier project
 * again from the projects grid. Projects are compared by the ordered list of their faces' output
 * paths, and load() reads any folder into a fresh document, so what was saved on disk can be
 * checked apart from the live ZoomConstants.defaults.
 */
package com.calroren.facemorphing;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.face.features.FaceFeatures;
import app.face.features.MorphDocument;
import app.face.features.ZoomConstants;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** New project, saving and reloading, and opening a saved project from the grid. */
public class ProjectsTest extends ScreenTestBase {
    /**
     * Same launcher intent as the other screen tests; start() fixes its component.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void theProjectIsReloadedWhenTheActivityIsMadeAgainAndAfterARestart() throws Exception {
        startWithTwoFaces();
        List<String> faces = faces(ZoomConstants.defaults);
        FaceFeatures before = ZoomConstants.defaults.images.get(0);
        // Two steps from frame 20 leave the counter at 18, which must survive the recreate.
        click(R.id.nextFrame);
        click(R.id.nextFrame);
        controller.recreate();
        activity = controller.get();
        idle();
        assertEquals(faces, faces(ZoomConstants.defaults));
        // The first face is a different object after the recreate, so the list was rebuilt rather
        // than kept, yet the paths and their order match.
        assertNotSame(before, ZoomConstants.defaults.images.get(0));
        assertEquals(18, first().currentFrame);
        assertEquals(2, strip().getAdapter().getItemCount());

        // a restart: the process is gone, only the saved state is left
        Bundle state = new Bundle();
        // Saves the instance state, then tears the activity down as the system would before
        // killing the process.
        controller.saveInstanceState(state).pause().stop().destroy();
        // Replacing the static project mimics a new process in which nothing from memory is left.
        ZoomConstants.defaults = new MorphDocument();
        // setup(state) passes the saved bundle to onCreate, so the project must come back from
        // that state and the disk alone.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(LAUNCHER).setClass(app, MainActivity.class)).setup(state);
        activity = controller.get();
        idle();
        assertEquals(faces, faces(ZoomConstants.defaults));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void aNewProjectStartsEmptyInItsOwnFolderAndTheSavedOneOpensFromTheGridWithItsFacesInOrder() throws Exception {
        String first = startWithTwoFaces();
        List<String> faces = faces(ZoomConstants.defaults);
        // Add starts a new empty project: no faces, add disabled again, the overlay showing, an
        // empty strip and a preview with no bitmap.
        click(R.id.add);
        assertTrue(ZoomConstants.defaults.images.isEmpty());
        assertFalse(view(R.id.add).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.overlayView).getVisibility());
        assertEquals(0, strip().getAdapter().getItemCount());
        assertNull(((BitmapDrawable) ((ImageView) view(R.id.previewImage)).getDrawable()).getBitmap());
        pick(Uri.fromFile(face("c.jpg", 0xFF904040, 0xFFE0C0A0, 100, 120)));
        waitForFaces(1);
        // The face imported after add goes into a new folder, while the old folder still holds its
        // two faces.
        String second = ZoomConstants.defaults.directory;
        assertNotEquals(first, second);
        assertEquals(2, load(first).images.size());

        // Help opens the projects grid, whose items are the project folders.
        click(R.id.help);
        assertTrue(currentScreen() instanceof ProjectsFragment);
        RecyclerView grid = view(R.id.projectsList);
        assertEquals(2, grid.getAdapter().getItemCount());
        View entry = null;
        // Looks for the grid child whose text is the old folder's name; if none matches, entry
        // stays null and the click below throws.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i)).getText().toString().equals(new File(first).getName())) {
                entry = grid.getChildAt(i);
            }
        }
        entry.performClick();
        idle();
        assertTrue(currentScreen() instanceof FirstFragment);
        // Opening the entry makes that folder the live project, with its faces in saved order and
        // the first one selected.
        assertEquals(first, ZoomConstants.defaults.directory);
        assertEquals(faces, faces(ZoomConstants.defaults));
        assertEquals(0, ZoomConstants.defaults.currentIndex);
        assertEquals(2, strip().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // Switching projects leaves the new project's saved face on disk.
        assertEquals(1, load(second).images.size());
    }

    /**
     * Imports two faces and returns the folder they were saved in.
     */
    private String startWithTwoFaces() throws Exception {
        grantStorage();
        start(LAUNCHER);
        pick(Uri.fromFile(face("a.jpg", 0xFF3060A0, 0xFFE0B090, 140, 160)), Uri.fromFile(face("b.jpg", 0xFF30A060, 0xFFC08060, 120, 200)));
        waitForFaces(2);
        return ZoomConstants.defaults.directory;
    }

    private static MorphDocument load(String directory) {
        MorphDocument document = new MorphDocument();
        document.load(directory);
        return document;
    }

    /**
     * Lists the faces' output paths in order, so comparing two lists checks both membership and
     * order.
     */
    private static List<String> faces(MorphDocument document) {
        List<String> paths = new ArrayList<>();
        for (FaceFeatures face : document.images) {
            paths.add(face.outputPath);
        }
        return paths;
    }
}

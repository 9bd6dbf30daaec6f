/*
 * Shared harness for the screen tests: runs MainActivity under Robolectric on a 411x800 dp screen
 * and resets the static project and pending permission request before each test. It writes JPEG
 * pictures to the cache folder, either face-like with eyes and a mouth, a plain oval, or uniform
 * grey, serves content Uris through the resolver shadow, and answers the document picker with
 * chosen Uris. Tests call start() with a launcher or share intent, then pick() or
 * startWithShared(), then waitFor or waitForFaces, which mix real sleeps with runs of the paused
 * main looper because imports happen on another thread. The view lookups read the live activity,
 * so they only work after start() and must be refreshed after a recreate.
 */
package com.calroren.facemorphing;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.face.features.MorphDocument;
import app.face.features.ZoomConstants;

import morph.PermissionHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts MainActivity as the launcher or a share does and acts on the first screen as a user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h800dp")
public abstract class ScreenTestBase {
    protected Application app;
    /**
     * Kept so that tests can recreate, save state and destroy the activity; activity must be
     * reassigned after each recreate.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void freshProject() {
        app = RuntimeEnvironment.getApplication();
        ZoomConstants.defaults = new MorphDocument();
        PermissionHelper.pendingRequest = null;
    }

    protected void start(Intent intent) {
        // setup() takes the activity through create, start and resume; idle then runs whatever
        // those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        activity = controller.get();
        idle();
    }

    protected void grantStorage() {
        // Grants both storage permissions, so the app reaches the picker without prompting.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A face the detector finds: an oval of skin with two dark eyes and a red mouth on a plain ground. */
    protected File face(String name, int ground, int skin, float left, float top) throws Exception {
        // Eyes sit 60 and 140 px across the 200 px oval and 110 px down, the mouth 200 to 225 px
        // down; for left 140 and top 160 the eyes are at (200, 270) and (280, 270).
        Bitmap picture = oval(ground, skin, left, top);
        Canvas canvas = new Canvas(picture);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF202020);
        canvas.drawCircle(left + 60, top + 110, 14, paint);
        canvas.drawCircle(left + 140, top + 110, 14, paint);
        paint.setColor(0xFFB02030);
        canvas.drawOval(new RectF(left + 65, top + 200, left + 135, top + 225), paint);
        return save(name, picture);
    }

    /** A face whose points are not found: an oval of skin with no eyes or mouth. */
    protected File plainOval(String name, int ground, int skin, float left, float top) throws Exception {
        return save(name, oval(ground, skin, left, top));
    }

    private static Bitmap oval(int ground, int skin, float left, float top) {
        // Every picture is 480 by 640 px with a 200 by 280 px oval of skin whose top-left corner
        // is at left, top.
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(ground);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(skin);
        canvas.drawOval(new RectF(left, top, left + 200, top + 280), paint);
        return picture;
    }

    protected File uniform(String name) throws Exception {
        // One flat grey with no oval at all, so no face can be found in it.
        Bitmap picture = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF808080);
        return save(name, picture);
    }

    private File save(String name, Bitmap picture) throws Exception {
        // Saved as JPEG at quality 95 in the cache folder; a second call with the same name
        // overwrites the file.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** The picture as a gallery app hands it out: a content Uri that the resolver opens. */
    protected Uri content(File file) throws Exception {
        // The Uri is named after the file; the bytes are read once, so each time the resolver
        // opens it gets a new stream over the same content.
        Uri uri = Uri.parse("content://media/external/images/" + file.getName());
        byte[] bytes = java.nio.file.Files.readAllBytes(file.toPath());
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
        return uri;
    }

    /** The picker the app opened last, or null; permission prompts opened on the way are passed over. */
    protected ShadowActivity.IntentForResult picker() {
        // Takes queued started-for-result intents until one is a document picker; returns null
        // once the queue is empty, and any intents taken on the way are gone.
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(activity).getNextStartedActivityForResult();
        } while (request != null && !Intent.ACTION_OPEN_DOCUMENT.equals(request.intent.getAction()));
        return request;
    }

    /** Taps the gallery button and answers the picker with the given pictures. */
    protected Intent pick(Uri... uris) {
        // Clicks save and takes the picker request; if no picker opened, request is null and the
        // code below throws.
        click(R.id.save);
        ShadowActivity.IntentForResult request = picker();
        // The clip is built from uris[0], so at least one Uri must be given; the others are added
        // in order.
        ClipData clip = new ClipData("faces", new String[]{"image/jpeg"}, new ClipData.Item(uris[0]));
        for (int i = 1; i < uris.length; i++) {
            clip.addItem(new ClipData.Item(uris[i]));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        // Delivers the clip as though the picker returned RESULT_OK.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        return request.intent;
    }

    /** Starts the app as a gallery's share of the pictures does, and waits for the import. */
    protected void startWithShared(File... pictures) throws Exception {
        grantStorage();
        // The pictures are shared as file Uris in an ArrayList extra, the form SEND_MULTIPLE
        // carries.
        ArrayList<Uri> uris = new ArrayList<>();
        for (File picture : pictures) {
            uris.add(Uri.fromFile(picture));
        }
        start(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        waitForFaces(pictures.length);
    }

    /** Waits for the import thread: until the condition holds and the progress view is gone. */
    protected void waitFor(BooleanSupplier condition) throws Exception {
        View progress = view(R.id.progressView);
        // Polls at most 300 times with 50 ms sleeps, about 15 s, until the condition holds and the
        // progress view is gone.
        for (int i = 0; i < 300 && !(condition.getAsBoolean() && progress.getVisibility() == View.GONE); i++) {
            idle();
            Thread.sleep(50);
        }
        // A final pause and idle let work posted right at the end run; the assert then fails if
        // the wait ran out.
        Thread.sleep(200);
        idle();
        assertTrue(condition.getAsBoolean());
    }

    protected void waitForFaces(int count) throws Exception {
        waitFor(() -> ZoomConstants.defaults.images.size() == count);
        // The strip must show the same number of faces as the project holds.
        assertEquals(count, strip().getAdapter().getItemCount());
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    protected RecyclerView strip() {
        return view(R.id.strip);
    }

    protected Fragment currentScreen() {
        // The current screen is the primary navigation fragment of the nav host's child fragment
        // manager.
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    protected FirstFragment first() {
        return (FirstFragment) currentScreen();
    }

    protected static void idle() {
        // Advances the paused main looper's clock by 100 ms, running every task that falls due
        // within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}

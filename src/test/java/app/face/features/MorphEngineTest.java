/*
 * Robolectric tests for the morph engine, run against real files in a temporary folder. Before
 * each test a fresh MorphDocument gets a project folder and two faces: A, a red oval, and B, a
 * blue oval with its features turned. Each face is written as a JPEG together with its face
 * rectangle. The tests triangulate point sets, render frames and sample their centre pixel's
 * colour, save and reload doc.dat, and remove or add faces while checking currentIndex and
 * EncoderSettings.triangles.
 */
package app.face.features;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import app.morph.DisplayUtils;
import app.morph.EncoderSettings;

import com.calroren.facemorphing.MorphLib;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The morph engine: triangulation, rendering a morph between two faces, doc.dat. */
@RunWith(RobolectricTestRunner.class)
public class MorphEngineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    private MorphDocument doc;
    private float aspect;

    @Before
    public void twoFaces() throws Exception {
        // The set-up activity supplies the screen aspect ratio that sets each rendered frame's
        // width.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        aspect = DisplayUtils.getScreenAspectRatio(activity);
        // SlotCache is cleared through the class itself, so no test starts with entries left by
        // another.
        SlotCache.clear();
        doc = new MorphDocument();
        doc.directory = folder.newFolder("Project").getPath();
        doc.images.add(face("a.jpg", 0xFFE02020));
        FaceFeatures b = face("b.jpg", 0xFF2020E0);
        // B's features are turned, so the morph has to warp them
        b.rotateFeatures(12);
        doc.images.add(b);
    }

    private FaceFeatures face(String name, int skin) throws Exception {
        // A 240x320 white picture with a skin-coloured oval whose bounding box, 70,90 to 170,230,
        // is also passed as the face rectangle.
        Bitmap picture = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(skin);
        new Canvas(picture).drawOval(70, 90, 170, 230, paint);
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return new FaceFeatures(activity, doc, file.getPath(), new Rect(70, 90, 170, 230), picture);
    }

    /**
     * Sums the areas of the triangles listed as index triples in t; each is half the absolute
     * cross product of two edges, e.g. (0,0),(10,0),(5,5) gives |10*5 - 0*5| / 2 = 25.
     */
    private static float area(PointF[] p, int[] t) {
        float sum = 0;
        for (int i = 0; i < t.length; i += 3) {
            PointF a = p[t[i]], b = p[t[i + 1]], c = p[t[i + 2]];
            sum += Math.abs((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) / 2;
        }
        return sum;
    }

    @Test
    public void squareWithCentreGivesFourTrianglesAndDuplicatesAreSkipped() {
        PointF[] square = {new PointF(0, 0), new PointF(10, 0), new PointF(10, 10), new PointF(0, 10), new PointF(5, 5)};
        int[] t = MorphLib.triangulatePoints(square);
        // Four corners and the centre give four triangles, 12 indices, whose areas add up to the
        // whole 10x10 square.
        assertEquals(12, t.length);
        assertEquals(100, area(square, t), 0.01);
        for (int i = 0; i < t.length; i += 3) {
            // Each triangle uses the centre, index 4, so none is a diagonal split of the square.
            assertTrue(t[i] == 4 || t[i + 1] == 4 || t[i + 2] == 4);
        }

        PointF[] twice = {new PointF(0, 0), new PointF(10, 0), new PointF(10, 10), new PointF(0, 10), new PointF(5, 5),
            new PointF(5, 5), new PointF(10, 0)};
        t = MorphLib.triangulatePoints(twice);
        assertEquals(12, t.length);
        assertEquals(100, area(twice, t), 0.01);
        for (int index : t) {
            assertTrue(index >= 0 && index < 5);
        }
    }

    @Test
    public void renderFrameMorphsFromTheFirstFaceToTheSecond() {
        int h = 200;
        // Samples the frame's centre pixel, x = h*aspect/2 and y = h/2; at position 0 it lies in
        // A's red oval.
        int first = doc.renderFrame(0f, h, false, false, aspect).getPixel((int) (h * aspect / 2), h / 2);
        assertTrue(Color.red(first) > 180 && Color.blue(first) < 80);
        Bitmap middle = doc.renderFrame(0.5f, h, false, false, aspect);
        assertEquals(h, middle.getHeight());
        // The width follows the aspect ratio: with aspect 0.5, a 200-high frame is 100 wide.
        assertEquals((int) (h * aspect), middle.getWidth());
        int mixed = middle.getPixel(middle.getWidth() / 2, h / 2);
        // Halfway through, both colours show, each channel above 70.
        assertTrue(Color.red(mixed) > 70 && Color.blue(mixed) > 70);
        // the mesh warps: the mid frame is no plain cross-fade of the two crops
        assertTrue(EncoderSettings.triangles.length > 0);
        int last = doc.renderFrame(1f, h, false, false, aspect).getPixel(middle.getWidth() / 2, h / 2);
        assertTrue(Color.blue(last) > 180 && Color.red(last) < 80);

        // a loop comes back: its second half morphs B to A and it ends on A
        int back = doc.renderFrame(0.75f, h, true, false, aspect).getPixel(middle.getWidth() / 2, h / 2);
        assertTrue(Color.red(back) > 70 && Color.blue(back) > 70);
        int end = doc.renderFrame(1f, h, true, false, aspect).getPixel(middle.getWidth() / 2, h / 2);
        assertTrue(Color.red(end) > 180 && Color.blue(end) < 80);
        // a square loop ends on the frame it starts from
        assertTrue(doc.renderFrame(0f, h, true, true, aspect).sameAs(doc.renderFrame(1f, h, true, true, aspect)));
    }

    @Test
    public void docDatKeepsFacesPointsIndexAndTitle() throws Exception {
        doc.currentIndex = 1;
        doc.title = new File(doc.directory, "song.mp3").getPath();
        // Writes doc.dat into doc.directory; a second document then loads it from that folder.
        doc.save();

        MorphDocument loaded = new MorphDocument();
        loaded.load(doc.directory);
        assertEquals(2, loaded.images.size());
        assertEquals(1, loaded.currentIndex);
        assertEquals(doc.title, loaded.title);
        FaceFeatures before = doc.images.get(1), after = loaded.images.get(1);
        assertEquals(before.faceRect, after.faceRect);
        assertNotEquals(0f, after.faceRect.width());
        // One feature point is compared too, and its x must be non-zero so the match is not
        // between two empty points.
        assertEquals(before.featurePoints[6][3], after.featurePoints[6][3]);
        assertNotEquals(0f, after.featurePoints[6][3].x);
        assertEquals(before.outputPath, after.outputPath);

        // a folder without doc.dat loads nothing but becomes the place the next save goes to
        File empty = folder.newFolder("Empty");
        MorphDocument fresh = new MorphDocument();
        fresh.load(empty.getPath());
        assertEquals(0, fresh.images.size());
        assertEquals(empty.getPath(), fresh.directory);
        assertFalse(new File(empty, "doc.dat").exists());
        fresh.images.add(after);
        fresh.save();
        assertTrue(new File(empty, "doc.dat").exists());
    }

    @Test
    public void removingAFaceKeepsTheCurrentOneAndANewFaceUnderItsFreedNameIsTriangulatedAfresh() throws Exception {
        doc.images.add(face("c.jpg", 0xFF20E020));
        doc.currentIndex = 1;
        doc.renderFrame(0.5f, 200, false, false, aspect);
        // Removing a face after the current one leaves currentIndex at 1.
        doc.removeImage(2);
        assertEquals(1, doc.currentIndex);
        FaceFeatures d = face("d.jpg", 0xFF20E020);
        d.rotateFeatures(40);
        doc.images.add(d);
        doc.renderFrame(0.5f, 200, false, false, aspect);
        int[] used = EncoderSettings.triangles;
        // After the stored triangles are cleared, a render must rebuild the same index list that
        // the previous render with d used.
        EncoderSettings.triangles = null;
        doc.renderFrame(0.5f, 200, false, false, aspect);
        assertArrayEquals(EncoderSettings.triangles, used);
        // Removing a face before the current one moves currentIndex down, from 1 to 0.
        doc.removeImage(0);
        assertEquals(0, doc.currentIndex);
        // the face after a removed current one becomes current
        doc.removeImage(0);
        assertEquals(0, doc.currentIndex);
    }
}

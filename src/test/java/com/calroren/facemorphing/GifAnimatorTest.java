package com.calroren.facemorphing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifAnimatorTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    static Bitmap filled(int color) {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    static BufferedImage[] decode(File gif) throws Exception {
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
            reader.setInput(in);
            BufferedImage[] frames = new BufferedImage[reader.getNumImages(true)];
            for (int i = 0; i < frames.length; i++) frames[i] = reader.read(i);
            return frames;
        }
    }

    @Test
    public void paletteIsGatheredOverAllFramesBeforeAnyIsWritten() throws Exception {
        File gif = temp.newFile("a.gif");
        Bitmap[] frames = {filled(Color.RED), filled(Color.BLUE), filled(Color.rgb(30, 200, 40))};
        GifAnimator encoder = GifAnimator.encoder;
        for (Bitmap frame : frames) encoder.calcPalette(frame);
        encoder.start(40, 30, gif.getPath(), 15, 0);
        for (Bitmap frame : frames) encoder.addFrame(frame);
        encoder.end();

        BufferedImage[] decoded = decode(gif);
        assertEquals(3, decoded.length);
        for (int i = 0; i < 3; i++) {
            assertEquals(40, decoded[i].getWidth());
            assertEquals(frames[i].getPixel(5, 5) & 0xffffff, decoded[i].getRGB(20, 15) & 0xffffff);
        }
        // ends loop forever and a 15 fps delay
        String bytes = new String(java.nio.file.Files.readAllBytes(gif.toPath()), "ISO-8859-1");
        assertTrue(bytes.contains("NETSCAPE2.0\u0003\u0001\u0000\u0000"));
        assertTrue(bytes.contains("\u0021\u00f9\u0004\u0000\u0007\u0000"));
        // end() cleared the counts: red of the last export is no longer in the palette
        File second = temp.newFile("b.gif");
        encoder.calcPalette(filled(Color.WHITE));
        encoder.start(40, 30, second.getPath(), 30, 0);
        encoder.addFrame(filled(Color.RED));
        encoder.end();
        assertNotEquals(0xff0000, decode(second)[0].getRGB(0, 0) & 0xffffff);
    }

    @Test
    public void ditherMixesPaletteColoursOnlyWhenOn() throws Exception {
        Bitmap blackAndWhite = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        blackAndWhite.eraseColor(Color.BLACK);
        blackAndWhite.setPixel(0, 0, Color.WHITE);
        for (int dither = 0; dither <= 1; dither++) {
            File gif = temp.newFile("d" + dither + ".gif");
            GifAnimator.encoder.calcPalette(blackAndWhite);
            GifAnimator.encoder.start(40, 30, gif.getPath(), 15, dither);
            GifAnimator.encoder.addFrame(filled(Color.rgb(128, 128, 128)));
            GifAnimator.encoder.end();
            BufferedImage frame = decode(gif)[0];
            Set<Integer> colours = new HashSet<>();
            long sum = 0;
            for (int y = 0; y < 30; y++) {
                for (int x = 0; x < 40; x++) {
                    colours.add(frame.getRGB(x, y) & 0xffffff);
                    sum += frame.getRGB(x, y) & 0xff;
                }
            }
            if (dither == 0) {
                assertEquals(1, colours.size());
            } else {
                assertEquals(2, colours.size());
                assertEquals(128, sum / 1200.0, 8);
            }
        }
    }
}

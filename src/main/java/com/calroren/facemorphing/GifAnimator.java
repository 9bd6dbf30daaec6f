/*
 * Writes one animated GIF, and all of its state spans the steps of a single export. calcPalette
 * fills counts and sums from every frame. start turns them into palette, resets the nearest cache
 * and opens out. addFrame then reads palette and nearest for each frame and writes through out,
 * via BitWriter. end finishes the file and empties the counts, so the steps must run in that
 * order.
 */
package com.calroren.facemorphing;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Animated GIF writer with one palette for all frames: calcPalette is called for every frame
 * first, start then builds the palette (median cut, at most 256 colours) and writes the header,
 * addFrame maps each frame to it (Floyd-Steinberg dithered when dither is 1) and writes it LZW
 * compressed, and end closes the file. The GIF loops forever. end also clears the colour counts,
 * so the next export starts clean; it is safe to call when nothing was started.
 */
public class GifAnimator {
    /**
     * One shared instance: counts, palette and the open stream carry over between calls, so one
     * export's calls must all go to it in order.
     */
    public static final GifAnimator encoder = new GifAnimator();

    // Colour counts over 5 bits per channel, with the sums of the exact colours of each cell.
    private final int[] counts = new int[32768];
    /**
     * Three longs per cell hold the exact red, green and blue totals, so a palette entry is the
     * mean of the real colours, not the cell's centre.
     */
    private final long[] sums = new long[32768 * 3];
    /**
     * 256 RGB triples, written whole as the global colour table; entries past the last median-cut
     * box stay 0 (black).
     */
    private final int[] palette = new int[256 * 3];
    /**
     * Palette index per 5-bit cell, or -1 until first looked up; start refills it because a new
     * palette makes old answers stale.
     */
    private final int[] nearest = new int[32768];
    private OutputStream out;
    private int width;
    private int height;
    private int delay;
    /**
     * 1 selects Floyd-Steinberg in addFrame; any other value maps each pixel straight to its
     * nearest entry.
     */
    private int dither;

    public void calcPalette(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int c : pixels) {
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            // Keeps the top 5 bits of each channel: r 200, g 100, b 50 give 25, 12, 6 and cell
            // 25*1024 + 12*32 + 6 = 25990.
            int cell = (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3);
            counts[cell]++;
            sums[cell * 3] += r;
            sums[cell * 3 + 1] += g;
            sums[cell * 3 + 2] += b;
        }
    }

    public void start(int width, int height, String path, int fps, int dither) throws IOException {
        this.width = width;
        this.height = height;
        this.dither = dither;
        // GIF delays are in 1/100 s: 15 fps gives 7, 30 gives 3, 60 gives 2.
        this.delay = Math.max(1, Math.round(100f / fps));
        buildPalette();
        Arrays.fill(nearest, -1);
        out = new BufferedOutputStream(new FileOutputStream(path));
        writeString("GIF89a");
        writeShort(width);
        writeShort(height);
        // Global colour table of 256 entries, 8 bits per primary.
        out.write(0xF7);
        // Background colour index 0 and pixel aspect ratio 0 (none given).
        out.write(0);
        out.write(0);
        for (int v : palette) {
            out.write(v);
        }
        // NETSCAPE2.0 application extension: loop count 0 loops forever.
        out.write(0x21);
        out.write(0xFF);
        out.write(11);
        writeString("NETSCAPE2.0");
        // Sub-block of 3 bytes: id 1, then the 16-bit loop count; the final 0 ends the extension.
        out.write(3);
        out.write(1);
        writeShort(0);
        out.write(0);
    }

    public void addFrame(Bitmap bitmap) throws IOException {
        int[] pixels = new int[width * height];
        // The buffer is always width x height with stride width; a smaller bitmap fills only its
        // top-left part and the rest stays 0, which maps as black, and a larger one is cut to that
        // area.
        bitmap.getPixels(pixels, 0, width, 0, 0, Math.min(width, bitmap.getWidth()), Math.min(height, bitmap.getHeight()));
        byte[] indices = dither == 1 ? ditherPixels(pixels) : mapPixels(pixels);
        // Graphic control extension with the frame delay, then the image descriptor.
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        // Packed byte 0: no disposal method and no transparent colour; then the delay, transparent
        // index 0 and the block terminator.
        out.write(0);
        writeShort(delay);
        out.write(0);
        out.write(0);
        // The frame covers the whole canvas from 0,0; the packed byte 0 after the size means no
        // local colour table and no interlacing.
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(width);
        writeShort(height);
        out.write(0);
        writeLzw(indices);
    }

    public void end() {
        try {
            if (out != null) {
                out.write(0x3B);
                out.close();
            }
        } catch (IOException e) {
            // the file stays incomplete
        }
        // Clearing the counts here lets the next export's calcPalette start from zero; nearest is
        // reset in start instead.
        out = null;
        Arrays.fill(counts, 0);
        Arrays.fill(sums, 0);
    }

    // Median cut over the counted cells: the box with the most pixels is split at the median of
    // its widest channel until there are 256 boxes or none can be split; each box gives its mean.
    private void buildPalette() {
        List<int[]> boxes = new ArrayList<>();
        int used = 0;
        // Only cells that calcPalette saw enter a box, so every box's pixel count n is above 0
        // when the means are taken.
        int[] all = new int[32768];
        for (int cell = 0; cell < 32768; cell++) {
            if (counts[cell] > 0) {
                all[used++] = cell;
            }
        }
        // With nothing counted there is no box, and the palette stays all 0.
        if (used > 0) {
            boxes.add(Arrays.copyOf(all, used));
        }
        while (boxes.size() < 256) {
            int best = -1;
            long bestCount = 0;
            for (int i = 0; i < boxes.size(); i++) {
                int[] box = boxes.get(i);
                // Single cells cannot split; among the rest the box with the most pixels wins, the
                // first one on a tie.
                if (box.length < 2) {
                    continue;
                }
                long n = 0;
                for (int cell : box) {
                    n += counts[cell];
                }
                if (n > bestCount) {
                    bestCount = n;
                    best = i;
                }
            }
            // Every box is now a single cell, so the palette may end with fewer than 256 boxes.
            if (best < 0) {
                break;
            }
            int[] box = boxes.remove(best);
            final int shift = widestChannelShift(box);
            Integer[] sorted = new Integer[box.length];
            for (int i = 0; i < box.length; i++) {
                sorted[i] = box[i];
            }
            // Orders the cells by the 5-bit value of the chosen channel only.
            Arrays.sort(sorted, (a, b) -> ((a >> shift) & 31) - ((b >> shift) & 31));
            long half = bestCount / 2;
            long seen = 0;
            int split = 1;
            // Stops where half the box's pixels are reached but never at the last cell, so split
            // lies in 1..length-1 and both halves are non-empty. Example: counts 5, 1, 1, 1 (half
            // 4) stop at i 0, giving split 1: one cell low, three high.
            for (int i = 0; i < sorted.length - 1; i++) {
                seen += counts[sorted[i]];
                split = i + 1;
                if (seen >= half) {
                    break;
                }
            }
            int[] low = new int[split];
            int[] high = new int[sorted.length - split];
            for (int i = 0; i < sorted.length; i++) {
                if (i < split) {
                    low[i] = sorted[i];
                } else {
                    high[i - split] = sorted[i];
                }
            }
            boxes.add(low);
            boxes.add(high);
        }
        Arrays.fill(palette, 0);
        // Entry i is the pixel-weighted mean of the exact colours in box i, truncated: reds 10 and
        // 21 from one pixel each give 31/2 = 15.
        for (int i = 0; i < boxes.size(); i++) {
            long n = 0;
            long r = 0;
            long g = 0;
            long b = 0;
            for (int cell : boxes.get(i)) {
                n += counts[cell];
                r += sums[cell * 3];
                g += sums[cell * 3 + 1];
                b += sums[cell * 3 + 2];
            }
            palette[i * 3] = (int) (r / n);
            palette[i * 3 + 1] = (int) (g / n);
            palette[i * 3 + 2] = (int) (b / n);
        }
    }

    /**
     * In the cell layout shift 0 is blue, 5 green and 10 red; the channel whose 5-bit values span
     * furthest wins, and a tie keeps the lower shift.
     */
    private static int widestChannelShift(int[] box) {
        int bestShift = 0;
        int bestRange = -1;
        for (int shift = 0; shift <= 10; shift += 5) {
            int min = 31;
            int max = 0;
            for (int cell : box) {
                int v = (cell >> shift) & 31;
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            if (max - min > bestRange) {
                bestRange = max - min;
                bestShift = shift;
            }
        }
        return bestShift;
    }

    /**
     * Cached per 5-bit cell, so every colour in a cell gets the index found for the first one
     * looked up there; the search compares squared RGB distance over all 256 entries and keeps the
     * lower index on a tie.
     */
    private int paletteIndex(int r, int g, int b) {
        int cell = (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3);
        if (nearest[cell] < 0) {
            int best = 0;
            int bestDistance = Integer.MAX_VALUE;
            for (int i = 0; i < 256; i++) {
                int dr = palette[i * 3] - r;
                int dg = palette[i * 3 + 1] - g;
                int db = palette[i * 3 + 2] - b;
                int distance = dr * dr + dg * dg + db * db;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }
            }
            nearest[cell] = best;
        }
        return nearest[cell];
    }

    private byte[] mapPixels(int[] pixels) {
        byte[] indices = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            indices[i] = (byte) paletteIndex((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
        }
        return indices;
    }

    // Floyd-Steinberg: each pixel's error goes 7/16 right, 3/16 down-left, 5/16 down, 1/16 down-right.
    private byte[] ditherPixels(int[] pixels) {
        byte[] indices = new byte[pixels.length];
        // Two rows of error, each width + 2 cells of three floats; the extra cell at each end lets
        // x - 1 and x + 1 be written without bounds checks. With width 100, rowLength is 306: row
        // 0 reads at 0 and spreads into 306, row 1 the other way round.
        float[] error = new float[(width + 2) * 2 * 3];
        int rowLength = (width + 2) * 3;
        for (int y = 0; y < height; y++) {
            int current = (y & 1) * rowLength;
            int next = rowLength - current;
            // The receiving row still holds the error of two rows up, so it is zeroed first.
            Arrays.fill(error, next, next + rowLength, 0f);
            for (int x = 0; x < width; x++) {
                int c = pixels[y * width + x];
                int e = current + (x + 1) * 3;
                // The carried error is added, then clamped to 0..255 before the lookup.
                int r = clamp(((c >> 16) & 0xff) + Math.round(error[e]));
                int g = clamp(((c >> 8) & 0xff) + Math.round(error[e + 1]));
                int b = clamp((c & 0xff) + Math.round(error[e + 2]));
                int index = paletteIndex(r, g, b);
                indices[y * width + x] = (byte) index;
                // The error is the clamped colour minus the chosen entry, so it can be negative.
                int[] rgb = {r - palette[index * 3], g - palette[index * 3 + 1], b - palette[index * 3 + 2]};
                int below = next + (x + 1) * 3;
                for (int k = 0; k < 3; k++) {
                    error[e + 3 + k] += rgb[k] * 7 / 16f;
                    error[below - 3 + k] += rgb[k] * 3 / 16f;
                    error[below + k] += rgb[k] * 5 / 16f;
                    error[below + 3 + k] += rgb[k] / 16f;
                }
            }
        }
        return indices;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    // GIF LZW with 8-bit pixels: codes start at 9 bits and grow to 12, then the table is cleared.
    private void writeLzw(byte[] pixels) throws IOException {
        // Codes 0..255 are the pixel values, 256 clears the table, 257 ends the data and new
        // strings start at 258.
        final int clearCode = 256;
        final int endCode = 257;
        final int hashSize = 5003;
        int[] hashKeys = new int[hashSize];
        int[] hashCodes = new int[hashSize];
        Arrays.fill(hashKeys, -1);
        // LZW minimum code size 8, written before the data sub-blocks.
        out.write(8);
        BitWriter bits = new BitWriter();
        int nextCode = endCode + 1;
        int codeSize = 9;
        bits.write(clearCode, codeSize);
        int prefix = pixels[0] & 0xff;
        for (int p = 1; p < pixels.length; p++) {
            int k = pixels[p] & 0xff;
            // A string is keyed by its prefix code (under 4096, so 12 bits) and its last pixel, so
            // keys are unique; collisions in the 5003 slots are resolved by stepping back by
            // hashSize - h.
            int key = (k << 12) | prefix;
            int h = ((k << 4) ^ prefix) % hashSize;
            int step = h == 0 ? 1 : hashSize - h;
            while (hashKeys[h] != -1 && hashKeys[h] != key) {
                h -= step;
                if (h < 0) {
                    h += hashSize;
                }
            }
            // The extended string is already in the table, so matching goes on from its code.
            if (hashKeys[h] == key) {
                prefix = hashCodes[h];
                continue;
            }
            // No match: the prefix is emitted, and prefix plus k becomes the next code.
            bits.write(prefix, codeSize);
            // Once nextCode passes the largest value of the current size, later codes take one
            // more bit: at 9 bits, nextCode 512 moves to 10.
            if (nextCode > (1 << codeSize) - 1 && codeSize < 12) {
                codeSize++;
            }
            if (nextCode < 4096) {
                hashKeys[h] = key;
                hashCodes[h] = nextCode++;
            } else {
                bits.write(clearCode, codeSize);
                Arrays.fill(hashKeys, -1);
                nextCode = endCode + 1;
                codeSize = 9;
            }
            // The new string begins with the pixel that did not match.
            prefix = k;
        }
        // The last open string is emitted with the same size check as every other code, then the
        // end code.
        bits.write(prefix, codeSize);
        if (nextCode > (1 << codeSize) - 1 && codeSize < 12) {
            codeSize++;
        }
        bits.write(endCode, codeSize);
        bits.finish();
    }

    // Packs codes LSB first into data sub-blocks of at most 255 bytes.
    private class BitWriter {
        /**
         * Bytes of the open sub-block; a GIF sub-block holds at most 255 bytes after its length
         * byte.
         */
        private final byte[] block = new byte[255];
        private int blockLength;
        private int buffer;
        private int bufferBits;

        void write(int code, int size) throws IOException {
            // Under 8 bits stay pending between calls and codes have at most 12 bits, so the int
            // never overflows: 3 pending bits and a 9-bit code make 12, giving one byte out and 4
            // bits left.
            buffer |= code << bufferBits;
            bufferBits += size;
            while (bufferBits >= 8) {
                addByte(buffer & 0xff);
                buffer >>>= 8;
                bufferBits -= 8;
            }
        }

        /**
         * Pads the last partial byte with zero bits, writes the open sub-block, then the 0-length
         * terminator of the image data.
         */
        void finish() throws IOException {
            if (bufferBits > 0) {
                addByte(buffer & 0xff);
            }
            flush();
            out.write(0);
        }

        private void addByte(int b) throws IOException {
            block[blockLength++] = (byte) b;
            if (blockLength == 255) {
                flush();
            }
        }

        private void flush() throws IOException {
            if (blockLength > 0) {
                out.write(blockLength);
                out.write(block, 0, blockLength);
                blockLength = 0;
            }
        }
    }

    /**
     * Low byte first, as GIF stores 16-bit values.
     */
    private void writeShort(int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    /**
     * OutputStream.write keeps the low 8 bits of each char, enough for these ASCII tags.
     */
    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }
}

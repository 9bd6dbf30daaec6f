// Stand-in for ML Kit's FaceDetection.getClient: finds one face as the largest region that differs from the picture's border colour and, when contours are asked for and both eyes and the mouth are found, places the 15 contour rows on it.
package app.morph;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import facedetection.DetectedFace;
import facedetection.DetectorOptions;
import vision.VisionImage;

public final class FaceDetectorProvider {
    /** Pictures are examined at most this many cells wide or high. */
    private static final int GRID = 128;
    /** A channel differing by more than this from the reference counts as different. */
    private static final int THRESHOLD = 40;

    private FaceDetectorProvider() {
    }

    public static Client getClient(DetectorOptions options) {
        return new Client(options);
    }

    public static final class Client {
        private final DetectorOptions options;

        Client(DetectorOptions options) {
            this.options = options;
        }

        /** Detection runs at once, so the task is already complete. */
        public Task<List<DetectedFace>> process(VisionImage image) {
            try {
                return Tasks.forResult(detect(image.bitmap, options));
            } catch (RuntimeException e) {
                return Tasks.forException(e);
            }
        }

        public void close() {
        }
    }

    public static List<DetectedFace> detect(Bitmap bitmap, DetectorOptions options) {
        List<DetectedFace> faces = new ArrayList<>();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float s = Math.min(1f, (float) GRID / Math.max(w, h));
        int gw = Math.max(1, Math.round(w * s));
        int gh = Math.max(1, Math.round(h * s));
        Bitmap small = (gw == w && gh == h) ? bitmap : Bitmap.createScaledBitmap(bitmap, gw, gh, true);
        int[] px = new int[gw * gh];
        small.getPixels(px, 0, gw, 0, 0, gw, gh);
        float sx = (float) w / gw;
        float sy = (float) h / gh;

        // the background is the median colour of the border cells
        int[] border = new int[2 * gw + 2 * gh];
        int n = 0;
        for (int x = 0; x < gw; x++) {
            border[n++] = px[x];
            border[n++] = px[(gh - 1) * gw + x];
        }
        for (int y = 0; y < gh; y++) {
            border[n++] = px[y * gw];
            border[n++] = px[y * gw + gw - 1];
        }
        int background = median(border, n);

        // the face is the largest 4-connected region of cells that differ from the background
        int[] label = new int[gw * gh];
        int[] queue = new int[gw * gh];
        int best = 0, bestArea = 0, next = 0;
        for (int i = 0; i < px.length; i++) {
            if (label[i] != 0 || !differs(px[i], background)) continue;
            next++;
            int head = 0, tail = 0;
            queue[tail++] = i;
            label[i] = next;
            while (head < tail) {
                int c = queue[head++];
                int cx = c % gw, cy = c / gw;
                int[] nb = {cx > 0 ? c - 1 : -1, cx < gw - 1 ? c + 1 : -1, cy > 0 ? c - gw : -1, cy < gh - 1 ? c + gw : -1};
                for (int k : nb) {
                    if (k >= 0 && label[k] == 0 && differs(px[k], background)) {
                        label[k] = next;
                        queue[tail++] = k;
                    }
                }
            }
            if (tail > bestArea) {
                bestArea = tail;
                best = next;
            }
        }
        if (bestArea < px.length / 100 || bestArea < 9) return faces;

        int minX = gw, minY = gh, maxX = -1, maxY = -1;
        float sumX = 0, sumY = 0;
        int[] inside = new int[bestArea];
        int m = 0;
        for (int i = 0; i < px.length; i++) {
            if (label[i] != best) continue;
            int x = i % gw, y = i / gw;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
            sumX += x;
            sumY += y;
            inside[m++] = px[i];
        }
        // ML Kit's box leaves some room around the face; it stays inside the picture
        float mx = (maxX - minX + 1) * sx * 0.1f;
        float my = (maxY - minY + 1) * sy * 0.1f;
        Rect box = new Rect(
            Math.max(0, (int) (minX * sx - mx)),
            Math.max(0, (int) (minY * sy - my)),
            Math.min(w, (int) ((maxX + 1) * sx + mx)),
            Math.min(h, (int) ((maxY + 1) * sy + my)));
        if (box.width() < options.minFaceSize * w) return faces;

        List<DetectedFace.Contour> contours = new ArrayList<>();
        if (options.contourMode == 2) {
            int skin = median(inside, m);
            float[] oval = new float[72];
            float ccx = sumX / bestArea, ccy = sumY / bestArea;
            // the outline: from the centre, the farthest face cell along 36 rays, clockwise from the top
            for (int k = 0; k < 36; k++) {
                double a = -Math.PI / 2 + 2 * Math.PI * k / 36;
                float lx = ccx, ly = ccy;
                for (float t = 0; ; t += 0.5f) {
                    int x = (int) (ccx + t * Math.cos(a) + 0.5f), y = (int) (ccy + t * Math.sin(a) + 0.5f);
                    if (x < 0 || y < 0 || x >= gw || y >= gh) break;
                    if (label[y * gw + x] == best) {
                        lx = x;
                        ly = y;
                    }
                }
                oval[2 * k] = (lx + 0.5f) * sx;
                oval[2 * k + 1] = (ly + 0.5f) * sy;
            }
            float ox0 = box.right, oy0 = box.bottom, ox1 = box.left, oy1 = box.top;
            for (int k = 0; k < 36; k++) {
                ox0 = Math.min(ox0, oval[2 * k]);
                ox1 = Math.max(ox1, oval[2 * k]);
                oy0 = Math.min(oy0, oval[2 * k + 1]);
                oy1 = Math.max(oy1, oval[2 * k + 1]);
            }
            float ow = ox1 - ox0, oh = oy1 - oy0, ocx = (ox0 + ox1) / 2;

            // eyes are what stands out from the skin in the upper face, the mouth what stands out in the lower middle
            PointF leftEye = centroid(px, label, best, gw, sx, sy, ox0, ocx, oy0 + 0.25f * oh, oy0 + 0.55f * oh, skin);
            PointF rightEye = centroid(px, label, best, gw, sx, sy, ocx, ox1, oy0 + 0.25f * oh, oy0 + 0.55f * oh, skin);
            PointF mouth = centroid(px, label, best, gw, sx, sy, ox0 + 0.25f * ow, ox1 - 0.25f * ow, oy0 + 0.6f * oh, oy0 + 0.92f * oh, skin);
            // a face whose eyes and mouth are not all found comes back with its box and no contours
            if (leftEye == null || rightEye == null || mouth == null) {
                faces.add(new DetectedFace(box, contours));
                return faces;
            }

            DetectedFace.Contour c = contour(contours, 1);
            for (int k = 0; k < 36; k++) c.getPoints().add(new PointF(oval[2 * k], oval[2 * k + 1]));
            // eyebrows, top and bottom rows, outer end first
            brow(contour(contours, 2), leftEye, -1, ow, oh, 0);
            brow(contour(contours, 3), leftEye, -1, ow, oh, 0.02f * oh);
            brow(contour(contours, 4), rightEye, 1, ow, oh, 0);
            brow(contour(contours, 5), rightEye, 1, ow, oh, 0.02f * oh);
            // eyes: 16 points clockwise from the left corner
            for (int e = 6; e <= 7; e++) {
                PointF eye = e == 6 ? leftEye : rightEye;
                c = contour(contours, e);
                for (int k = 0; k < 16; k++) {
                    double a = Math.PI + 2 * Math.PI * k / 16;
                    c.getPoints().add(new PointF(eye.x + 0.08f * ow * (float) Math.cos(a), eye.y + 0.03f * oh * (float) Math.sin(a)));
                }
            }
            // lips: the upper rows run left to right, the lower rows back
            float hw = 0.15f * ow;
            lip(contour(contours, 8), mouth, hw, -0.035f * oh, 11, false);
            lip(contour(contours, 9), mouth, 0.85f * hw, -0.005f * oh, 9, false);
            lip(contour(contours, 10), mouth, 0.85f * hw, 0.005f * oh, 9, true);
            lip(contour(contours, 11), mouth, hw, 0.045f * oh, 9, true);
            // nose bridge and bottom, cheeks beside the nose
            float ex = (leftEye.x + rightEye.x) / 2, ey = (leftEye.y + rightEye.y) / 2;
            float noseY = ey + 0.6f * (mouth.y - ey);
            c = contour(contours, 12);
            c.getPoints().add(new PointF(ex, ey));
            c.getPoints().add(new PointF(ex, noseY));
            c = contour(contours, 13);
            c.getPoints().add(new PointF(ex - 0.08f * ow, noseY + 0.02f * oh));
            c.getPoints().add(new PointF(ex, noseY + 0.03f * oh));
            c.getPoints().add(new PointF(ex + 0.08f * ow, noseY + 0.02f * oh));
            contour(contours, 14).getPoints().add(new PointF(leftEye.x, noseY + 0.02f * oh));
            contour(contours, 15).getPoints().add(new PointF(rightEye.x, noseY + 0.02f * oh));
        }
        faces.add(new DetectedFace(box, contours));
        return faces;
    }

    private static DetectedFace.Contour contour(List<DetectedFace.Contour> contours, int type) {
        DetectedFace.Contour c = new DetectedFace.Contour(type);
        contours.add(c);
        return c;
    }

    private static void brow(DetectedFace.Contour c, PointF eye, int side, float ow, float oh, float dy) {
        for (int k = 0; k < 5; k++) {
            float t = k / 4f;
            float x = eye.x + side * (0.1f * ow - t * 0.18f * ow);
            float y = eye.y - 0.09f * oh - 0.015f * oh * (float) Math.sin(Math.PI * t) + dy;
            c.getPoints().add(new PointF(x, y));
        }
    }

    private static void lip(DetectedFace.Contour c, PointF mouth, float hw, float dy, int count, boolean back) {
        for (int k = 0; k < count; k++) {
            float t = (float) k / (count - 1);
            float x = back ? mouth.x + hw - 2 * hw * t : mouth.x - hw + 2 * hw * t;
            c.getPoints().add(new PointF(x, mouth.y + dy * (float) Math.sin(Math.PI * t)));
        }
    }

    /**
     * The centre, in picture pixels, of the face cells inside the given picture area that differ from
     * the skin; null when there are none.
     */
    private static PointF centroid(int[] px, int[] label, int best, int gw, float sx, float sy,
                                   float x0, float x1, float y0, float y1, int skin) {
        float sumX = 0, sumY = 0;
        int count = 0;
        for (int y = (int) (y0 / sy); y <= (int) (y1 / sy) && y * gw < px.length; y++) {
            for (int x = (int) (x0 / sx); x <= (int) (x1 / sx) && x < gw; x++) {
                int i = y * gw + x;
                if (label[i] != best) continue;
                if (differs(px[i], skin)) {
                    sumX += x;
                    sumY += y;
                    count++;
                }
            }
        }
        return count == 0 ? null : new PointF((sumX / count + 0.5f) * sx, (sumY / count + 0.5f) * sy);
    }

    private static boolean differs(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) > THRESHOLD
            || Math.abs(Color.green(a) - Color.green(b)) > THRESHOLD
            || Math.abs(Color.blue(a) - Color.blue(b)) > THRESHOLD;
    }

    /** The colour made of the median red, green and blue of the first n colours. */
    private static int median(int[] colors, int n) {
        int[] r = new int[n], g = new int[n], b = new int[n];
        for (int i = 0; i < n; i++) {
            r[i] = Color.red(colors[i]);
            g[i] = Color.green(colors[i]);
            b[i] = Color.blue(colors[i]);
        }
        Arrays.sort(r);
        Arrays.sort(g);
        Arrays.sort(b);
        return Color.rgb(r[n / 2], g[n / 2], b[n / 2]);
    }
}

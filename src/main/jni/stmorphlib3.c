/*
 * Native part of com.calroren.facemorphing.MorphLib: a Delaunay triangulation of n points
 * (Bowyer-Watson). xy holds the points as x, y pairs; the result holds one index triple per
 * triangle. A point equal to one already inserted (or not finite) is skipped, so its index is
 * left unused.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

typedef struct { int v[3]; } Tri;

static double orient(const double *p, int a, int b, int c) {
    return (p[2 * b] - p[2 * a]) * (p[2 * c + 1] - p[2 * a + 1])
         - (p[2 * b + 1] - p[2 * a + 1]) * (p[2 * c] - p[2 * a]);
}

/* > 0 when point d lies inside the circumcircle of triangle abc, whatever its winding. */
static double incircle(const double *p, int a, int b, int c, int d) {
    double ax = p[2 * a] - p[2 * d], ay = p[2 * a + 1] - p[2 * d + 1];
    double bx = p[2 * b] - p[2 * d], by = p[2 * b + 1] - p[2 * d + 1];
    double cx = p[2 * c] - p[2 * d], cy = p[2 * c + 1] - p[2 * d + 1];
    double det = (ax * ax + ay * ay) * (bx * cy - cx * by)
               - (bx * bx + by * by) * (ax * cy - cx * ay)
               + (cx * cx + cy * cy) * (ax * by - bx * ay);
    return orient(p, a, b, c) < 0 ? -det : det;
}

static int triangulate(const float *xy, int n, int **out) {
    double *p = malloc(sizeof(double) * 2 * (n + 3));
    int cap = 4 * (n + 3) + 16, count = 0, result = 0, i, j, k;
    Tri *tris = malloc(sizeof(Tri) * cap);
    char *bad = malloc(cap);
    int *edges = malloc(sizeof(int) * 2 * 3 * cap);
    double minx = 0, miny = 0, maxx = 0, maxy = 0, d, mx, my;
    int first = 1;

    for (i = 0; i < n; i++) {
        p[2 * i] = xy[2 * i];
        p[2 * i + 1] = xy[2 * i + 1];
        if (!isfinite(p[2 * i]) || !isfinite(p[2 * i + 1])) continue;
        if (first || p[2 * i] < minx) minx = p[2 * i];
        if (first || p[2 * i] > maxx) maxx = p[2 * i];
        if (first || p[2 * i + 1] < miny) miny = p[2 * i + 1];
        if (first || p[2 * i + 1] > maxy) maxy = p[2 * i + 1];
        first = 0;
    }
    d = fmax(maxx - minx, maxy - miny);
    if (d <= 0) d = 1;
    mx = (minx + maxx) / 2;
    my = (miny + maxy) / 2;
    /* a triangle far around all points; its corners are points n, n+1 and n+2 */
    p[2 * n] = mx - 100 * d;      p[2 * n + 1] = my - 100 * d;
    p[2 * n + 2] = mx + 100 * d;  p[2 * n + 3] = my - 100 * d;
    p[2 * n + 4] = mx;            p[2 * n + 5] = my + 100 * d;
    tris[0].v[0] = n; tris[0].v[1] = n + 1; tris[0].v[2] = n + 2;
    count = 1;

    for (i = 0; i < n; i++) {
        int dup = 0, ne = 0, kept = 0;
        if (!isfinite(p[2 * i]) || !isfinite(p[2 * i + 1])) continue;
        for (j = 0; j < i && !dup; j++)
            dup = p[2 * j] == p[2 * i] && p[2 * j + 1] == p[2 * i + 1];
        if (dup) continue;

        for (j = 0; j < count; j++)
            bad[j] = incircle(p, tris[j].v[0], tris[j].v[1], tris[j].v[2], i) > 0;
        /* the cavity's outline: edges of bad triangles that no other bad triangle shares */
        for (j = 0; j < count; j++) {
            if (!bad[j]) continue;
            for (k = 0; k < 3; k++) {
                int a = tris[j].v[k], b = tris[j].v[(k + 1) % 3], shared = 0, t, e;
                for (t = 0; t < count && !shared; t++) {
                    if (t == j || !bad[t]) continue;
                    for (e = 0; e < 3; e++) {
                        int c0 = tris[t].v[e], c1 = tris[t].v[(e + 1) % 3];
                        if ((c0 == a && c1 == b) || (c0 == b && c1 == a)) { shared = 1; break; }
                    }
                }
                if (!shared) { edges[2 * ne] = a; edges[2 * ne + 1] = b; ne++; }
            }
        }
        for (j = 0; j < count; j++)
            if (!bad[j]) tris[kept++] = tris[j];
        count = kept;
        if (count + ne > cap) {
            cap = 2 * (count + ne);
            tris = realloc(tris, sizeof(Tri) * cap);
            bad = realloc(bad, cap);
            edges = realloc(edges, sizeof(int) * 2 * 3 * cap);
        }
        for (j = 0; j < ne; j++) {
            tris[count].v[0] = edges[2 * j];
            tris[count].v[1] = edges[2 * j + 1];
            tris[count].v[2] = i;
            count++;
        }
    }

    *out = malloc(sizeof(int) * 3 * (count > 0 ? count : 1));
    for (j = 0; j < count; j++) {
        if (tris[j].v[0] >= n || tris[j].v[1] >= n || tris[j].v[2] >= n) continue;
        (*out)[3 * result] = tris[j].v[0];
        (*out)[3 * result + 1] = tris[j].v[1];
        (*out)[3 * result + 2] = tris[j].v[2];
        result++;
    }
    free(p);
    free(tris);
    free(bad);
    free(edges);
    return result;
}

JNIEXPORT jintArray JNICALL
Java_com_calroren_facemorphing_MorphLib_triangulate(JNIEnv *env, jclass cls, jfloatArray xy, jint n) {
    jfloat *pts;
    jintArray result;
    int *tris = NULL, count;
    (void) cls;
    pts = (*env)->GetFloatArrayElements(env, xy, NULL);
    count = triangulate(pts, n, &tris);
    (*env)->ReleaseFloatArrayElements(env, xy, pts, JNI_ABORT);
    result = (*env)->NewIntArray(env, 3 * count);
    if (result != NULL)
        (*env)->SetIntArrayRegion(env, result, 0, 3 * count, tris);
    free(tris);
    return result;
}

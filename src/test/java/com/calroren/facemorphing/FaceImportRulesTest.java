package com.calroren.facemorphing;

import android.content.Intent;
import android.graphics.PointF;
import android.net.Uri;

import app.face.features.FaceFeatures;
import app.face.features.ZoomConstants;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The detection rules a picked picture goes through. */
public class FaceImportRulesTest extends ScreenTestBase {
    @Test
    public void pointsFoundOnTheFaceCropLandOnTheFaceInThePicture() throws Exception {
        grantStorage();
        start(new Intent(Intent.ACTION_MAIN));
        // the face sits low and right, far from the picture's corner where the crop's points start
        pick(Uri.fromFile(face("low.jpg", 0xFF3060A0, 0xFFE0B090, 260, 340)));
        waitForFaces(1);
        FaceFeatures face = ZoomConstants.defaults.images.get(0);
        assertEquals(15, face.featurePoints.length);
        for (PointF[] row : face.featurePoints) {
            for (PointF p : row) {
                assertTrue(p.toString(), p.x > 250 && p.x < 470 && p.y > 330 && p.y < 630);
            }
        }
    }
}

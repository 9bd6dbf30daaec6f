/*
 * Image helpers. cropToAspect decodes the file at features.imagePath and draws a region of it,
 * somewhere between the face rectangle and the whole picture, centred on a black width×height
 * canvas, returning null if decoding fails. clearOutsideTriangle makes pixels outside a triangle
 * transparent, working one bitmap row at a time.
 */
package app.morph;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.face.features.FaceFeatures;

public abstract class BitmapCropper {
   public static final Bitmap cropToAspect(FaceFeatures features, float factor, int height, float aspect) {
      RectF faceRect = features.faceRect;
      RectF srcRect = new RectF(faceRect.left, faceRect.top, faceRect.right, faceRect.bottom);
      Bitmap source = BitmapFactory.decodeFile(features.imagePath);
      if (source == null) {
         return null;
      }

      // Cross-multiplying compares the image aspect with the target aspect without division. The
      // clip rect is the smallest target-shaped rect that holds the whole image, centred on it:
      // for a 1000×500 image and a 400×400 target, clipHeight is 1000 and clipTop is -250.
      int width = (int)(aspect * height);
      int imageWidth = source.getWidth();
      int imageHeight = source.getHeight();
      int scaledWidth = imageWidth * height;
      int scaledHeight = imageHeight * width;
      int clipHeight;
      int clipWidth;
      if (scaledWidth > scaledHeight) {
         clipHeight = scaledWidth / width;
         clipWidth = imageWidth;
      } else {
         clipWidth = scaledHeight / height;
         clipHeight = imageHeight;
      }

      float clipLeft = (imageWidth - clipWidth) / 2.0F;
      float clipTop = (imageHeight - clipHeight) / 2.0F;
      RectF clipRect = new RectF(clipLeft, clipTop, clipWidth + clipLeft, clipHeight + clipTop);
      // blend the face rect with the clip rect by factor
      float inverse = 1.0F - factor;
      // The face rect is treated as source-pixel coordinates. With factor 1 only the face rect is
      // drawn, with 0 the whole letterboxed image, and 0.5 lands halfway on each edge.
      srcRect.left = srcRect.left * factor + clipRect.left * inverse;
      srcRect.top = srcRect.top * factor + clipRect.top * inverse;
      srcRect.right = srcRect.right * factor + clipRect.right * inverse;
      srcRect.bottom = srcRect.bottom * factor + clipRect.bottom * inverse;
      // The smaller ratio fits the blended rect inside the canvas while keeping its shape; the
      // leftover dimension is centred.
      float scale = Math.min(width / srcRect.width(), height / srcRect.height());
      Bitmap target = AppUtils.ensureMutable(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
      Paint paint = new Paint();
      paint.setFilterBitmap(true);
      int dstWidth = (int)(srcRect.width() * scale);
      int dstHeight = (int)(srcRect.height() * scale);
      float dstLeft = (width - dstWidth) / 2.0F;
      float dstTop = (height - dstHeight) / 2.0F;
      RectF dstRect = new RectF(dstLeft, dstTop, dstWidth + dstLeft, dstHeight + dstTop);
      Canvas canvas = new Canvas(target);
      // Black fills whatever the drawn region does not cover.
      canvas.drawColor(Color.BLACK);
      canvas.drawBitmap(source, new Rect((int)srcRect.left, (int)srcRect.top, (int)srcRect.right, (int)srcRect.bottom), dstRect, paint);
      return target;
   }

   // Clears the pixels of rect that lie outside the triangle given as x1, y1, x2, y2, x3, y3.
   public static final void clearOutsideTriangle(Bitmap bitmap, float[] triangle, Rect rect) {
      // Bounds are clamped to start at 1 and end at size−1 and are used inclusively, so row 0 and
      // column 0 are never changed.
      int left = Math.max(rect.left, 1);
      int top = Math.max(rect.top, 1);
      int right = Math.min(rect.right, bitmap.getWidth() - 1);
      int bottom = Math.min(rect.bottom, bitmap.getHeight() - 1);
      float x1 = triangle[0];
      float y1 = triangle[1];
      float x2 = triangle[2];
      float y2 = triangle[3];
      float x3 = triangle[4];
      float y3 = triangle[5];
      float dy23 = y2 - y3;
      float dx32 = x3 - x2;
      float dy31 = y3 - y1;
      float dx13 = x1 - x3;
      // det and the three weights are barycentric coordinates scaled by det, so a pixel is inside
      // when every weight lies between 0 and det; taking min and max with 0 accepts both triangle
      // orientations without dividing. For (0,0),(10,0),(0,10) det is 100: pixel (2,2) gives 60,
      // 20, 20 and stays, while (8,8) gives -60 and is cleared.
      float det = dy23 * dx13 - dx32 * dy31;
      float minDet = Float.min(det, 0.0F);
      float maxDet = Float.max(det, 0.0F);
      if (top <= bottom) {
         while(true) {
            float offsetY = top - y3;
            // The y-dependent terms are computed once per row; each pixel adds only its x term.
            float rowPartA = dx32 * offsetY;
            float rowPartB = dx13 * offsetY;
            int count = right - left + 1;
            int[] pixels = new int[count];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), left, top, count, 1);
            if (left <= right) {
               int x = left;
               while(true) {
                  float offsetX = x - x3;
                  float weightA = dy23 * offsetX + rowPartA;
                  float weightB;
                  float weightC;
                  // weightB and weightC are computed only when the earlier weights pass. If det is
                  // 0 the range collapses to 0, so almost every pixel is cleared.
                  if (weightA < minDet || weightA > maxDet || (weightB = offsetX * dy31 + rowPartB) < minDet || weightB > maxDet
                          || (weightC = det - weightA - weightB) < minDet || weightC > maxDet) {
                     pixels[x - left] = Color.TRANSPARENT;
                  }

                  if (x == right) {
                     break;
                  }

                  ++x;
               }
            }

            bitmap.setPixels(pixels, 0, bitmap.getWidth(), left, top, count, 1);
            if (top == bottom) {
               return;
            }

            ++top;
         }
      }
   }
}

/*
 * Reads colours and drawables from styled attributes. Each lookup prefers a resolver on the
 * attribute's resource id and falls back to the array's own getter when the attribute is absent,
 * its id is 0, or the resolver yields null. The first overload reads through a TypedArrayHolder
 * whose typedArray field must hold a TypedArray.
 */
package app.morph;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import B0.TypedArrayHolder;
import F.ColorResolver;

public abstract class ResourceUtils {
   public static ColorStateList getColorStateList(Context context, TypedArrayHolder holder, int index) {
      TypedArray array = (TypedArray)holder.typedArray;
      if (array.hasValue(index)) {
         // A raw value that is not a resource reference gives id 0, so it skips the resolver and
         // is read directly.
         int resourceId = array.getResourceId(index, 0);
         if (resourceId != 0) {
            ColorStateList list = ColorResolver.resolve(context, resourceId);
            if (list != null) {
               return list;
            }
         }
      }

      return holder.getColorStateList(index);
   }

   public static ColorStateList getColorStateList(Context context, TypedArray array, int index) {
      if (array.hasValue(index)) {
         int resourceId = array.getResourceId(index, 0);
         if (resourceId != 0) {
            ColorStateList list = ColorResolver.resolve(context, resourceId);
            if (list != null) {
               return list;
            }
         }
      }

      return array.getColorStateList(index);
   }

   public static Drawable getDrawable(Context context, TypedArray array, int index) {
      Drawable drawable;
      if (array.hasValue(index)) {
         int resourceId = array.getResourceId(index, 0);
         if (resourceId != 0) {
            drawable = DrawableResolver.resolve(context, resourceId);
            if (drawable != null) {
               return drawable;
            }
         }
      }

      drawable = array.getDrawable(index);
      return drawable;
   }

   /**
    * True at 1.3 or above, so a scale of 1.3 gives true and 1.15 gives false.
    */
   public static boolean isLargeFontScale(Context context) {
      return context.getResources().getConfiguration().fontScale >= 1.3F;
   }
}

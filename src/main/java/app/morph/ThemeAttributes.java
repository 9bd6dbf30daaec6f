/*
 * Looks up attributes in the context's theme, following references. resolveThemeAttribute returns
 * null when the theme lacks the attribute. getThemeBoolean falls back to its default in that case
 * or when the value is not a boolean. requireThemeAttribute throws IllegalArgumentException naming
 * the component and the attribute's resource name.
 */
package app.morph;

import android.content.Context;
import android.util.TypedValue;

public abstract class ThemeAttributes {
   public static TypedValue resolveThemeAttribute(Context context, int attribute) {
      TypedValue value = new TypedValue();
      return context.getTheme().resolveAttribute(attribute, value, true) ? value : null;
   }

   public static boolean getThemeBoolean(Context context, int attribute, boolean defaultValue) {
      TypedValue value = resolveThemeAttribute(context, attribute);
      boolean result;
      // Any type other than TYPE_INT_BOOLEAN, such as a plain integer, gives the default; a
      // boolean's data counts as true when non-zero.
      if (value != null && value.type == TypedValue.TYPE_INT_BOOLEAN) {
         if (value.data != 0) {
            result = true;
         } else {
            result = false;
         }

         return result;
      } else {
         return defaultValue;
      }
   }

   public static TypedValue requireThemeAttribute(int attribute, Context context, String component) {
      TypedValue value = resolveThemeAttribute(context, attribute);
      if (value != null) {
         return value;
      } else {
         throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", component, context.getResources().getResourceName(attribute)));
      }
   }
}

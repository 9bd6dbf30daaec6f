/*
 * Static helpers used around the app: recursive folder deletion, choosing the output file's name
 * and extension from preferences and screen shape, opening a mail chooser for feedback, and
 * getting a mutable Bitmap. The methods share no state; photoPath is a process-wide mutable string
 * that starts empty.
 */
package app.morph;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;

import com.calroren.facemorphing.MainActivity;
import com.calroren.facemorphing.R;

import java.io.File;

import app.face.features.ZoomConstants;

public abstract class AppUtils {
   public static String photoPath = "";

   /**
    * Deletes children depth-first so each directory is empty before its own delete; a plain file
    * path skips the loop and is deleted directly. Failed deletes are ignored, and a null listing
    * returns early, leaving that directory in place.
    */
   public static final void deleteRecursively(String folder) {
      File directory = new File(folder);
      if (directory.isDirectory()) {
         File[] files = directory.listFiles();
         if (files == null) {
            return;
         }

         for (File file : files) {
            if (file.isDirectory()) {
               deleteRecursively(file.getPath());
            } else {
               file.delete();
            }
         }
      }

      directory.delete();
   }

   public static final File getOutputFile(Context context) {
      int size = (int)(640 * DisplayUtils.getScreenAspectRatio(context));
      boolean supported;
      if (RangeUtils.isWithin(size, 640, 15)) {
         supported = true;
      } else {
         supported = false;
      }

      int format;
      // When the screen-derived size fails the isWithin check, format is forced to 1, so the GIF
      // branch runs whatever the file_format preference says.
      if (!supported) {
         format = 1;
      } else {
         format = PreferenceUtils.getPrefs(context).getInt("file_format", 0);
      }

      String name;
      File file;
      // Format 1 gives name.gif; any other value, including the default 0, gives name.mp4, both in
      // ZoomConstants.defaults.directory. For example, no stored name and format 0 yield
      // Morph.mp4.
      if (format == 1) {
         name = PreferenceUtils.getPrefs(context).getString("output_file_name", "Morph");
         if (name == null) {
            name = "Morph";
         }

         String fileName = name.concat(".gif");
         file = new File(ZoomConstants.defaults.directory, fileName);
      } else {
         name = PreferenceUtils.getPrefs(context).getString("output_file_name", "Morph");
         String fileName = name;
         if (name == null) {
            fileName = "Morph";
         }

         fileName = fileName.concat(".mp4");
         file = new File(ZoomConstants.defaults.directory, fileName);
      }

      return file;
   }

   public static final void sendFeedbackEmail(MainActivity activity) {
      String version = "???";

      // If the package lookup throws, the subject carries ??? as the version.
      try {
         PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
         version = packageInfo.versionName.concat("(GP)");
      } catch (PackageManager.NameNotFoundException e) {
         // the version stays unknown
      }

      String subject = activity.getString(R.string.app_name) + " v." + version;
      Uri uri = Uri.parse("mailto:" + Uri.encode("feedback@morphapp.example") + "?subject=" + Uri.encode(subject));
      Intent intent = new Intent("android.intent.action.SENDTO");
      intent.setData(uri);
      activity.startActivity(Intent.createChooser(intent, activity.getText(R.string.send_mail)));
   }

   /**
    * Returns the same instance when it is already mutable, otherwise a mutable copy in the same
    * config.
    */
   public static final Bitmap ensureMutable(Bitmap bitmap) {
      Bitmap result;
      if (bitmap.isMutable()) {
         result = bitmap;
      } else {
         result = bitmap.copy(bitmap.getConfig(), true);
      }

      return result;
   }
}

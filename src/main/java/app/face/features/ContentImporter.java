package app.face.features;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.calroren.facemorphing.FirstFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Runs on its own thread. The list form copies each picture into the project folder and adds the
 * faces found in it; the single form copies an audio file there and makes it the project's sound
 * (title). UI work is posted to the activity.
 */
public final class ContentImporter implements Runnable {
    public final ArrayList<Uri> uriList;
    public final Uri uri;
    public final MorphDocument document;
    public final Activity activity;
    public final FirstFragment fragment;

    public ContentImporter(Activity activity, Uri uri, MorphDocument document, FirstFragment fragment) {
        this.uriList = null;
        this.uri = uri;
        this.document = document;
        this.activity = activity;
        this.fragment = fragment;
    }

    public ContentImporter(ArrayList<Uri> uriList, MorphDocument document, Activity activity, FirstFragment fragment) {
        this.uriList = uriList;
        this.uri = null;
        this.document = document;
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        prepareDirectory(activity, document);
        if (uriList == null) {
            // The sound keeps its own name inside the project folder.
            File target = new File(document.directory, displayName(activity, uri));
            if (copy(uri, target)) {
                document.title = target.getPath();
                document.save();
            }
            activity.runOnUiThread(new DelayedFragmentTask(fragment, 1));
            return;
        }
        for (Uri item : uriList) {
            File source = nextSourceFile(document.directory);
            if (!copy(item, source)) {
                continue;
            }
            // Decoded from the copy as it is, so detection sees the same pixels the faces are cut from.
            Bitmap bitmap = BitmapFactory.decodeFile(source.getPath());
            int found = 0;
            if (bitmap != null) {
                found = document.addFacesFromBitmap(activity, source.getPath(), bitmap, 0.1f, fragment);
            }
            if (found == 0) {
                source.delete();
            }
        }
        activity.runOnUiThread(new DelayedFragmentTask(fragment, 2));
        // Offers to edit or remove the first face whose points were not found.
        activity.runOnUiThread(new DelayedFragmentTask(fragment, 0));
    }

    /**
     * A document without a folder gets a new "Project N" folder under Documents/Projects, so
     * nextImagePath and save work before its first face is added.
     */
    public static void prepareDirectory(Context context, MorphDocument document) {
        if (document.directory == null) {
            File projects = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "Projects");
            int index = 1;
            while (new File(projects, "Project " + index).exists()) {
                index++;
            }
            document.directory = new File(projects, "Project " + index).getPath();
        }
        new File(document.directory).mkdirs();
    }

    private static File nextSourceFile(String directory) {
        int index = 1;
        while (new File(directory, "Source " + index + ".jpg").exists()) {
            index++;
        }
        return new File(directory, "Source " + index + ".jpg");
    }

    private static String displayName(Context context, Uri uri) {
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // no name from the provider
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return name == null ? "Audio" : new File(name).getName();
    }

    /** Copies the content behind uri to target; an unreadable uri leaves no file and gives false. */
    private boolean copy(Uri from, File target) {
        try (InputStream in = activity.getContentResolver().openInputStream(from)) {
            if (in == null) {
                return false;
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            target.delete();
            return false;
        }
    }
}

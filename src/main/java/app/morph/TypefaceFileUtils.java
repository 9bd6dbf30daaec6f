/*
 * Copies font data into files and maps font files into memory. A raw resource or stream is copied
 * into a target file, which createTempFontFile can supply as a new empty file in the cache
 * directory, and mapFontFile maps a content URI read-only. Failures give false or null rather than
 * an exception, apart from unchecked ones such as a missing resource.
 */
package app.morph;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import app.compat.ContentResolverHelper;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public abstract class TypefaceFileUtils {
    public static boolean copyRawResourceToFile(File target, Resources resources, int resId) {
        InputStream is = null;
        try {
            is = resources.openRawResource(resId);
            // The stream is closed in finally even when opening or copying throws; closeQuietly
            // accepts the null left by a failed open.
            return copyStreamToFile(target, is);
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * Close errors are swallowed, so closing never replaces the caller's result.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static boolean copyStreamToFile(File target, InputStream is) {
        // Disk writes are allowed under StrictMode on this thread, and the previous policy is
        // restored in finally, even on failure.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        boolean result;
        FileOutputStream fos = null;
        try {
            try {
                // Append false truncates an existing target; a failed open or read ends in the
                // catch and can leave a partial file.
                fos = new FileOutputStream(target, false);
                byte[] buf = new byte[1024];
                while (true) {
                    int len = is.read(buf);
                    if (len == -1) {
                        break;
                    }
                    fos.write(buf, 0, len);
                }
                result = true;
            } catch (IOException ex) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + ex.getMessage());
                result = false;
            }
            return result;
        } finally {
            closeQuietly(fos);
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public static File createTempFontFile(Context context) {
        File cacheDir = context.getCacheDir();
        if (cacheDir == null) {
            return null;
        }
        int pid = android.os.Process.myPid();
        int tid = android.os.Process.myTid();
        // Names hold the process and thread ids plus an index, e.g. .font1234-1240-0 to
        // .font1234-1240-99; a taken name makes createNewFile return false, so the next index is
        // tried, and null follows after 100 misses.
        String baseName = ".font" + pid + "-" + tid + "-";
        for (int i = 0; i < 100; i++) {
            File candidate = new File(cacheDir, baseName + i);
            try {
                if (candidate.createNewFile()) {
                    return candidate;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    public static MappedByteBuffer mapFontFile(Context context, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        try (ParcelFileDescriptor fd = ContentResolverHelper.openFileDescriptor(resolver, uri, "r", null)) {
            if (fd == null) {
                return null;
            }
            try (FileInputStream fis = new FileInputStream(fd.getFileDescriptor())) {
                FileChannel channel = fis.getChannel();
                long size = channel.size();
                // The whole file is mapped read-only, and the mapping stays valid after
                // try-with-resources closes the stream and descriptor.
                return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
            }
        } catch (IOException ex) {
            // Any IOException, including one from closing, gives null, as does a missing
            // descriptor.
            return null;
        }
    }
}

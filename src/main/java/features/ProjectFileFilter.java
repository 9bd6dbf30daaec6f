package features;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the folders under Documents/Projects that hold a saved project (a doc.dat).
 */
public final class ProjectFileFilter implements FileFilter {
    public final int kind;

    public ProjectFileFilter(int kind) {
        this.kind = kind;
    }

    @Override
    public boolean accept(File file) {
        return file.isDirectory() && new File(file, "doc.dat").isFile();
    }
}

package sorting;

import java.io.File;
import java.util.Comparator;

/**
 * Orders project folder paths by the time their doc.dat was last saved, newest first; equal times
 * by name.
 */
public final class ProjectComparator implements Comparator<String> {
    public final int kind;

    public ProjectComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(String first, String second) {
        int byTime = Long.compare(new File(second, "doc.dat").lastModified(), new File(first, "doc.dat").lastModified());
        return byTime != 0 ? byTime : first.compareTo(second);
    }
}

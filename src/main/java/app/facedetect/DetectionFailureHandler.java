/*
 * Reports a failed detection by emptying the overlay and scheduling a redraw, then showing a short
 * toast and logging the error. The toast text starts as an indented multi-line string of the error
 * message and its cause. The same steps as Kotlin's trimIndent are then applied by hand: the
 * shared leading indent is removed, and a blank first or last line is dropped.
 */
package app.facedetect;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.calroren.facecamerax.GraphicOverlay;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;

/**
 * Detection failure listener: graphicOverlay holds the GraphicOverlay.
 */
public final class DetectionFailureHandler implements OnFailureListener {
    public final Object graphicOverlay;
    public final Object processor;

    public DetectionFailureHandler(Object graphicOverlay, Object processor) {
        this.graphicOverlay = graphicOverlay;
        this.processor = processor;
    }

    @Override
    public void onFailure(Exception exc) {
        // The stored object is cast here, so anything other than a GraphicOverlay throws
        // ClassCastException before the toast is shown.
        GraphicOverlay graphicOverlay = (GraphicOverlay) this.graphicOverlay;
        graphicOverlay.clear();
        graphicOverlay.postInvalidate();
        String errorMessage = "Failed to process. Error: " + exc.getLocalizedMessage();
        Context context = graphicOverlay.getContext();
        // Each piece gets its own line with ten spaces of indent, and the text begins and ends
        // with a line break, so its first line is empty and its last line holds only spaces.
        String message = new StringBuilder("\n          ").append(errorMessage).append("\n          Cause: ").append(exc.getCause())
                .append("\n          ").toString();

        // Split the message into lines and drop the common indent
        String[] delimiters = {"\r\n", "\n", "\r"};
        // Listing \r\n before \n and \r keeps Windows line ends from leaving a stray \r; false and
        // 0 mean case-sensitive matching and no limit on the number of pieces.
        List lines = SequencesKt.toList(StringsKt.splitToSequence(message, delimiters, false, 0));
        ArrayList nonBlankLines = new ArrayList<>();
        for (Object line : lines) {
            // Blank lines are left out of the indent measure so that they cannot pull the minimum
            // down to zero.
            if (!StringsKt.isBlank((String) line)) {
                nonBlankLines.add(line);
            }
        }
        ArrayList indents = new ArrayList<>(nonBlankLines.size());
        for (String line : (ArrayList<String>) nonBlankLines) {
            int lineLength = line.length();
            int indent = 0;
            // Counts leading whitespace characters; a line with no other character would get -1
            // and then its full length.
            while (true) {
                if (indent >= lineLength) {
                    indent = -1;
                    break;
                }
                char character = line.charAt(indent);
                if (!Character.isWhitespace(character) && !Character.isSpaceChar(character)) {
                    break;
                }
                indent++;
            }
            if (indent == -1) {
                indent = line.length();
            }
            indents.add(Integer.valueOf(indent));
        }
        // Takes the smallest indent. When neither the error text nor the cause adds line breaks,
        // every non-blank line starts with ten spaces, so the minimum is 10.
        Iterator iterator = indents.iterator();
        Comparable smallest;
        if (!iterator.hasNext()) {
            smallest = null;
        } else {
            smallest = (Comparable) iterator.next();
            while (iterator.hasNext()) {
                Comparable candidate = (Comparable) iterator.next();
                if (smallest.compareTo(candidate) > 0) {
                    smallest = candidate;
                }
            }
        }
        Integer minIndentValue = (Integer) smallest;
        int minIndent;
        // With no non-blank lines the minimum stays null and the indent falls back to 0.
        if (minIndentValue != null) {
            minIndent = minIndentValue;
        } else {
            minIndent = 0;
        }
        int capacity = message.length();
        lines.size();
        int lastIndex = CollectionsKt.getLastIndex(lines);
        ArrayList trimmedLines = new ArrayList<>();
        int index = 0;
        for (Object o : lines) {
            int nextIndex = index + 1;
            // The index can only go negative if the count wraps past Integer.MAX_VALUE.
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            String line = (String) o;
            String trimmed;
            // The first and last lines are dropped only when blank. Every other line, blank or
            // not, is kept with up to minIndent characters cut from its start; for example, a
            // 4-character line with minIndent 10 becomes an empty string.
            if (index != 0 && index != lastIndex || !StringsKt.isBlank(line)) {
                if (minIndent < 0) {
                    String error = "Requested character count " + minIndent + " is less than zero.";
                    throw new IllegalArgumentException(error.toString());
                }
                int start = line.length();
                if (minIndent <= start) {
                    start = minIndent;
                }
                trimmed = line.substring(start);
            } else {
                trimmed = null;
            }
            if (trimmed != null) {
                trimmedLines.add(trimmed);
            }
            index = nextIndex;
        }
        // Joins the kept lines with \n, with no prefix or suffix; the limit of -1 means nothing is
        // cut, so the "..." text never appears.
        StringBuilder builder = new StringBuilder(capacity);
        CollectionsKt.joinTo(trimmedLines, builder, "\n", "", "", -1, "...", null);
        String text = builder.toString();
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        // The debug log gets only the one-line error text, not the trimmed toast text with its
        // cause.
        Log.d("VisionProcessorBase", errorMessage);
        exc.printStackTrace();
        Log.e("FaceDetectorProcessor", "Face detection failed " + exc);
    }
}

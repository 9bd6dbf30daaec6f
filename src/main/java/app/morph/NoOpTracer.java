/*
 * A Tracer whose close, beginSection, endSection and flush do nothing; NOOP is one shared instance
 * with a fixed tag.
 */
package app.morph;

public final class NoOpTracer extends Tracer {
    public static final NoOpTracer NOOP = new NoOpTracer("unusedTag");

    public NoOpTracer(String tag) {
        super(tag);
    }

    @Override
    public void close() {
    }

    @Override
    public void beginSection(long startTimeNs) {
    }

    @Override
    public void endSection(long endTimeNs) {
    }

    @Override
    public void flush() {
    }
}

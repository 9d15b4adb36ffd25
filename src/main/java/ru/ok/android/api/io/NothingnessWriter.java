/*
 * A shared singleton Writer: each overridden write, append, flush and close does nothing, and the
 * append methods return the same instance so chained calls keep going while all text is dropped.
 */
package ru.ok.android.api.io;

import java.io.Writer;

/** Writer that silently discards everything written to it */
public final class NothingnessWriter extends Writer {
    public static final NothingnessWriter INSTANCE = new NothingnessWriter();

    /**
     * Private, so INSTANCE is the only object and callers share it.
     */
    private NothingnessWriter() {
    }

    @Override
    public Writer append(final char c) {
        return this;
    }

    @Override
    public Writer append(final CharSequence csq) {
        return this;
    }

    /**
     * The start and end arguments are never range-checked, so any range is accepted and dropped.
     */
    @Override
    public Writer append(final CharSequence csq, final int start, final int end) {
        return this;
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void write(final char[] cbuf) {
    }

    @Override
    public void write(final char[] cbuf, final int off, final int len) {
    }

    @Override
    public void write(final int c) {
    }

    @Override
    public void write(final String str) {
    }

    @Override
    public void write(final String str, final int off, final int len) {
    }
}

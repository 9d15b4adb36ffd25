/*
 * Static helpers that let parameter-writing code ask about debug mode and hide a value, but only
 * when the writer also implements DebugWriter. For any other writer isDebug reports false, while
 * omitValue throws UnsupportedOperationException.
 */
package ru.ok.android.api.debug;

import java.io.IOException;

import ru.ok.android.api.core.ApiWriter;

public final class ApiDebug {

    private ApiDebug() {
    }

    public static boolean isDebug(ApiWriter writer) {
        return writer instanceof DebugWriter && isDebug((DebugWriter) writer);
    }

    public static boolean isDebug(DebugWriter writer) {
        return writer.isDebug();
    }

    public static void omitValue(ApiWriter writer) throws IOException, UnsupportedOperationException {
        if (!(writer instanceof DebugWriter)) {
            throw new UnsupportedOperationException("Cannot omitValue");
        }
        omitValue((DebugWriter) writer);
    }

    public static void omitValue(DebugWriter writer) throws IOException, UnsupportedOperationException {
        writer.omitValue();
    }

    public interface DebugWriter {

        boolean isDebug();

        void omitValue() throws IOException, UnsupportedOperationException;

    }

}

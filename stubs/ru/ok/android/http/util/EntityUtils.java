// Stand-in for Apache HttpCore's EntityUtils as repackaged under ru.ok.android.http (not served).
package ru.ok.android.http.util;

import java.io.IOException;
import java.io.InputStream;

import ru.ok.android.http.HttpEntity;

public final class EntityUtils {

    private EntityUtils() {
    }

    /** Closes the entity's content stream, which gives a response's connection back. */
    public static void consume(HttpEntity entity) throws IOException {
        if (entity == null) {
            return;
        }
        InputStream content = entity.getContent();
        // HttpCore closes the stream only for streaming entities; this closes any entity's stream.
        if (content != null) {
            content.close();
        }
    }
}

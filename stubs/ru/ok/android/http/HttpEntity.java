// Stand-in for Apache HttpCore's HttpEntity as repackaged under ru.ok.android.http (not served).
package ru.ok.android.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Has only three of HttpCore's HttpEntity methods; writeTo, isRepeatable and isStreaming are
 * absent.
 */
public interface HttpEntity {

    /** The body length in bytes, or -1 when unknown. */
    long getContentLength();

    InputStream getContent() throws IOException;

    /** The Content-Type header, or null. */
    Header getContentType();
}

// Stand-in for Apache HttpCore's StatusLine as repackaged under ru.ok.android.http (not served).
package ru.ok.android.http;

/**
 * getProtocolVersion gives a String here; HttpCore's gives a ProtocolVersion object.
 */
public interface StatusLine {

    /** The protocol, e.g. "HTTP/1.1". */
    String getProtocolVersion();

    int getStatusCode();

    String getReasonPhrase();
}

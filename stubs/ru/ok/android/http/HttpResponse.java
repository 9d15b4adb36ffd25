// Stand-in for Apache HttpCore's HttpResponse as repackaged under ru.ok.android.http (not served).
package ru.ok.android.http;

public interface HttpResponse {

    StatusLine getStatusLine();

    /** The first header of that name, or null. */
    Header getFirstHeader(String name);

    /** The body, or null when the response has none. */
    HttpEntity getEntity();
}

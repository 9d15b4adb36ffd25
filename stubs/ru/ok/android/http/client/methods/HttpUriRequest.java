// Stand-in for Apache HttpClient's HttpUriRequest as repackaged under ru.ok.android.http (not
// served): what CloseableHttpClient needs to send a request.
package ru.ok.android.http.client.methods;

import java.net.URI;

import ru.ok.android.http.Header;
import ru.ok.android.http.HttpEntity;

public interface HttpUriRequest {

    String getMethod();

    URI getURI();

    void addHeader(Header header);

    Header[] getAllHeaders();

    /** The request body, or null. */
    HttpEntity getEntity();
}

// Stand-in for Apache HttpClient's HttpPost as repackaged under ru.ok.android.http (not served).
package ru.ok.android.http.client.methods;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import ru.ok.android.http.Header;
import ru.ok.android.http.HttpEntity;
import ru.ok.android.http.message.BasicHeader;

/**
 * Keeps only a URI, headers and a body; unlike HttpClient's HttpPost, there is no setURI or
 * setHeader.
 */
public class HttpPost implements HttpUriRequest {

    private final URI uri;
    private final List<Header> headers = new ArrayList<>();
    private HttpEntity entity;

    public HttpPost(String uri) {
        this.uri = URI.create(uri);
    }

    @Override
    public String getMethod() {
        return "POST";
    }

    @Override
    public URI getURI() {
        return uri;
    }

    @Override
    public void addHeader(Header header) {
        headers.add(header);
    }

    public void addHeader(String name, String value) {
        addHeader(new BasicHeader(name, value));
    }

    @Override
    public Header[] getAllHeaders() {
        return headers.toArray(new Header[0]);
    }

    public void setEntity(HttpEntity entity) {
        this.entity = entity;
    }

    @Override
    public HttpEntity getEntity() {
        return entity;
    }
}

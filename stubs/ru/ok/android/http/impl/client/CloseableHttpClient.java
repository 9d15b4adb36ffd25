// Stand-in for Apache HttpClient's CloseableHttpClient as repackaged under ru.ok.android.http (not
// served): hands each request on to the served org.apache.httpcomponents:httpclient 4.5.
package ru.ok.android.http.impl.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.impl.client.HttpClients;

import ru.ok.android.http.Header;
import ru.ok.android.http.HttpEntity;
import ru.ok.android.http.HttpResponse;
import ru.ok.android.http.StatusLine;
import ru.ok.android.http.client.methods.HttpUriRequest;
import ru.ok.android.http.message.BasicHeader;

public class CloseableHttpClient implements Closeable {

    private final org.apache.http.impl.client.CloseableHttpClient client;

    public CloseableHttpClient() {
        this(HttpClients.createSystem());
    }

    public CloseableHttpClient(org.apache.http.impl.client.CloseableHttpClient client) {
        this.client = client;
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        RequestBuilder builder = RequestBuilder.create(request.getMethod()).setUri(request.getURI());
        for (Header header : request.getAllHeaders()) {
            builder.addHeader(header.getName(), header.getValue());
        }
        if (request.getEntity() != null) {
            builder.setEntity(new RequestEntity(request.getEntity()));
        }
        return new Response(client.execute(builder.build()));
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    private static final class RequestEntity extends AbstractHttpEntity {
        private final HttpEntity entity;

        RequestEntity(HttpEntity entity) {
            this.entity = entity;
            if (entity.getContentType() != null) {
                setContentType(entity.getContentType().getValue());
            }
        }

        @Override
        public boolean isRepeatable() {
            return true;
        }

        @Override
        public long getContentLength() {
            return entity.getContentLength();
        }

        @Override
        public InputStream getContent() throws IOException {
            return entity.getContent();
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            try (InputStream in = entity.getContent()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }

        @Override
        public boolean isStreaming() {
            return false;
        }
    }

    private static final class Response implements HttpResponse, StatusLine {
        private final org.apache.http.HttpResponse response;
        private final HttpEntity entity;

        Response(org.apache.http.HttpResponse response) {
            this.response = response;
            final org.apache.http.HttpEntity body = response.getEntity();
            entity = body == null ? null : new HttpEntity() {
                @Override
                public long getContentLength() {
                    return body.getContentLength();
                }

                @Override
                public InputStream getContent() throws IOException {
                    return body.getContent();
                }

                @Override
                public Header getContentType() {
                    org.apache.http.Header type = body.getContentType();
                    return type == null ? null : new BasicHeader(type.getName(), type.getValue());
                }
            };
        }

        @Override
        public StatusLine getStatusLine() {
            return this;
        }

        @Override
        public Header getFirstHeader(String name) {
            org.apache.http.Header header = response.getFirstHeader(name);
            return header == null ? null : new BasicHeader(header.getName(), header.getValue());
        }

        @Override
        public HttpEntity getEntity() {
            return entity;
        }

        @Override
        public String getProtocolVersion() {
            return response.getStatusLine().getProtocolVersion().toString();
        }

        @Override
        public int getStatusCode() {
            return response.getStatusLine().getStatusCode();
        }

        @Override
        public String getReasonPhrase() {
            return response.getStatusLine().getReasonPhrase();
        }
    }
}

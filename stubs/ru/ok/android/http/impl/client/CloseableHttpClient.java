// Stand-in for Apache HttpClient's CloseableHttpClient as repackaged under ru.ok.android.http (not
// served): sends each request through the JDK's HttpURLConnection, which loads the same inside the
// app's host (whose own older org.apache.http classes clash with the served httpclient) and outside.
package ru.ok.android.http.impl.client;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import ru.ok.android.http.Header;
import ru.ok.android.http.HttpEntity;
import ru.ok.android.http.HttpResponse;
import ru.ok.android.http.StatusLine;
import ru.ok.android.http.client.methods.HttpUriRequest;
import ru.ok.android.http.message.BasicHeader;

public class CloseableHttpClient implements Closeable {

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        connection.setRequestMethod(request.getMethod());
        for (Header header : request.getAllHeaders()) {
            connection.addRequestProperty(header.getName(), header.getValue());
        }
        HttpEntity entity = request.getEntity();
        if (entity != null) {
            if (entity.getContentType() != null) {
                // The entity's type replaces any Content-Type header added to the request;
                // HttpClient adds the entity's type only when the request carries none.
                connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
            }
            if (entity.getContentLength() >= 0) {
                // With a fixed length set, the JDK cannot resend the body, so a redirect or
                // authentication challenge may throw HttpRetryException when the response is read;
                // HttpClient gives back a response instead.
                connection.setFixedLengthStreamingMode(entity.getContentLength());
            }
            connection.setDoOutput(true);
            try (InputStream in = entity.getContent(); OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }
        return new Response(connection);
    }

    /** Connections are kept alive by the JDK per host; there is nothing of the client's own to close. */
    @Override
    public void close() {
    }

    private static final class Response implements HttpResponse, StatusLine, HttpEntity {
        private final HttpURLConnection connection;
        private final int status;
        private final InputStream body;

        Response(HttpURLConnection connection) throws IOException {
            this.connection = connection;
            status = connection.getResponseCode();
            body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        }

        @Override
        public StatusLine getStatusLine() {
            return this;
        }

        @Override
        public Header getFirstHeader(String name) {
            // index 0 is the status line; the JDK's getHeaderField(name) gives the last of several
            for (int i = 1; connection.getHeaderField(i) != null; i++) {
                if (name.equalsIgnoreCase(connection.getHeaderFieldKey(i))) {
                    return new BasicHeader(connection.getHeaderFieldKey(i), connection.getHeaderField(i));
                }
            }
            return null;
        }

        @Override
        public HttpEntity getEntity() {
            return body == null ? null : this;
        }

        @Override
        public String getProtocolVersion() {
            String statusLine = connection.getHeaderField(0);
            return statusLine == null ? "HTTP/1.1" : statusLine.substring(0, statusLine.indexOf(' '));
        }

        @Override
        public int getStatusCode() {
            return status;
        }

        @Override
        public String getReasonPhrase() {
            try {
                return connection.getResponseMessage();
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public long getContentLength() {
            return connection.getContentLengthLong();
        }

        @Override
        public InputStream getContent() {
            return body;
        }

        @Override
        public Header getContentType() {
            String type = connection.getContentType();
            return type == null ? null : new BasicHeader("Content-Type", type);
        }
    }
}

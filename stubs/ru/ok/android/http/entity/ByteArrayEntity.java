// Stand-in for Apache HttpCore's ByteArrayEntity as repackaged under ru.ok.android.http (not
// served): a request body held in memory.
package ru.ok.android.http.entity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import ru.ok.android.http.Header;
import ru.ok.android.http.HttpEntity;
import ru.ok.android.http.message.BasicHeader;

/**
 * Keeps only the bytes and a Content-Type header; HttpCore's writeTo, isRepeatable and content
 * encoding are absent.
 */
public class ByteArrayEntity implements HttpEntity {

    private final byte[] content;
    private Header contentType;

    public ByteArrayEntity(byte[] content) {
        if (content == null) {
            throw new IllegalArgumentException("Source byte array may not be null");
        }
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType == null ? null : new BasicHeader("Content-Type", contentType);
    }

    @Override
    public Header getContentType() {
        return contentType;
    }

    @Override
    public long getContentLength() {
        return content.length;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }
}

// Stand-in for Apache HttpCore's BasicHeader as repackaged under ru.ok.android.http (not served).
package ru.ok.android.http.message;

import ru.ok.android.http.Header;

public class BasicHeader implements Header {

    private final String name;
    private final String value;

    public BasicHeader(String name, String value) {
        if (name == null) {
            throw new IllegalArgumentException("Header name may not be null");
        }
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // A null value prints as "null" here; HttpCore's BasicHeader prints nothing after the
        // colon.
        return name + ": " + value;
    }
}

// Stand-in for Apache HttpCore's Header as repackaged under ru.ok.android.http (not served).
package ru.ok.android.http;

public interface Header {

    String getName();

    String getValue();
}

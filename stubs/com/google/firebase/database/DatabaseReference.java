// Stand-in for Firebase Realtime Database's DatabaseReference (root reference only): a read loads
// the JSON file on a background thread and answers the listener on the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONTokener;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DatabaseReference {

    private final String file;

    DatabaseReference(String file) {
        this.file = file;
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        Thread reader = new Thread(() -> {
            try {
                final DataSnapshot root = new DataSnapshot(null, read());
                main.post(() -> listener.onDataChange(root));
            } catch (IOException | JSONException e) {
                // Every read or parse failure becomes UNAVAILABLE with the exception text, while
                // Firebase reports the server's own cause, such as PERMISSION_DENIED.
                final DatabaseError error = new DatabaseError(DatabaseError.UNAVAILABLE, e.toString());
                main.post(() -> listener.onCancelled(error));
            }
        }, "firebase-database");
        reader.setDaemon(true);
        reader.start();
    }

    private Object read() throws IOException, JSONException {
        if (file == null || file.isEmpty()) {
            return null;
        }
        String text = new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        return DataSnapshot.toValue(new JSONTokener(text).nextValue());
    }
}

/*
 * Process-wide store of remotely managed settings. On first creation it reads the Firebase
 * Realtime Database root once and copies each top-level child's value as a string into private
 * SharedPreferences. It then marks itself initialized and notifies registered listeners. Reads go
 * to the preferences, so values saved by an earlier run are served before the fetch completes.
 */
package com.zenvatix.vkkast;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;

public class PortalManagedSettings {

    private SharedPreferences preferences;
    private static PortalManagedSettings pms;

    private static final String PMS_PREFERENCES = "pms";

    private boolean initialized;
    private ArrayList<OnFinishedListener> listeners = new ArrayList<>();

    private PortalManagedSettings(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Only the first call creates the instance and starts the fetch. A cancelled read leaves
     * initialized false and notifies nobody.
     */
    static void initDatabase(Context context) {
        if (pms == null) {
            pms = new PortalManagedSettings(context.getSharedPreferences(PMS_PREFERENCES, Context.MODE_PRIVATE));
            FirebaseDatabase.getInstance().getReference().addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    for (DataSnapshot ds: dataSnapshot.getChildren()) {
                        // apply() updates the in-memory preferences at once, so getValue() sees
                        // new values before the disk write ends.
                        pms.preferences.edit().putString(ds.getKey(), ds.getValue().toString()).apply();
                    }
                    pms.initialized = true;
                    for (OnFinishedListener l: pms.listeners) {
                        l.onFinish();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    /**
     * Creates the instance from the application context if KastApplication has not already done
     * so.
     */
    public static PortalManagedSettings getInstance() {
        if (pms == null) {
            synchronized (PortalManagedSettings.class) {
                if (pms == null) {
                    initDatabase(KastApplication.getContext());
                }
            }
        }
        return pms;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * A listener added after the fetch finished is never called, so check isInitialized() first.
     */
    public void addOnFinishedListener(OnFinishedListener listener) {
        listeners.add(listener);
    }

    public boolean removeOnFinishedListener(OnFinishedListener listener) {
        return listeners.remove(listener);
    }

    public String getValue(String key) {
        return pms.preferences.getString(key, null);
    }

    public interface OnFinishedListener {
        void onFinish();
    }
}

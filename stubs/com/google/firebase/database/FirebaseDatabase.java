// Stand-in for Firebase Realtime Database (com.google.firebase.database.FirebaseDatabase), which no
// registry serves. The database is a JSON file named by the system property
// "firebase.database.file"; each read loads it afresh. No property means an empty database.
package com.google.firebase.database;

public class FirebaseDatabase {

    public static final String FILE_PROPERTY = "firebase.database.file";

    private static FirebaseDatabase instance;

    private FirebaseDatabase() {
    }

    /**
     * No FirebaseApp is needed here, while Firebase throws IllegalStateException when the default
     * app is not initialised.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(System.getProperty(FILE_PROPERTY));
    }
}

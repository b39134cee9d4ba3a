/*
 * Stand-in for Cloud Storage for Firebase (com.google.firebase:firebase-storage, not served here).
 * Objects are files under <java.io.tmpdir>/firebase-storage/<path> (on a device java.io.tmpdir is the
 * app's cache folder); a download URL is the file's Uri, which Glide loads. Only the calls the app
 * makes are present.
 */
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final File root = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(root, "");
    }
}

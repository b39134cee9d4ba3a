// Stand-in for Cloud Firestore's FieldValue (com.google.firebase:firebase-firestore is not served here):
// delete() removes a field in update(); serverTimestamp() is stored as Timestamp.now().
package com.google.firebase.firestore;

public final class FieldValue {

    private static final FieldValue DELETE = new FieldValue();
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    private FieldValue() {
    }

    public static FieldValue delete() {
        return DELETE;
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}

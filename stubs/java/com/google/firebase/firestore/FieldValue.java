// Stand-in for Cloud Firestore's FieldValue (com.google.firebase:firebase-firestore is not served here):
// delete() removes a field in update(); serverTimestamp() is stored as Timestamp.now(); increment(n) adds n to the
// stored number in update().
package com.google.firebase.firestore;

public final class FieldValue {

    private static final FieldValue DELETE = new FieldValue();
    private static final FieldValue SERVER_TIMESTAMP = new FieldValue();

    final Number increment;

    private FieldValue() {
        this(null);
    }

    private FieldValue(Number increment) {
        this.increment = increment;
    }

    public static FieldValue increment(long by) {
        return new FieldValue(by);
    }

    public static FieldValue increment(double by) {
        return new FieldValue(by);
    }

    public static FieldValue delete() {
        return DELETE;
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}

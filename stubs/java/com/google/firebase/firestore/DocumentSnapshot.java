// Stand-in for Cloud Firestore's DocumentSnapshot (com.google.firebase:firebase-firestore is not served here).
// Every read hands out a copy, so callers cannot change the database through a snapshot.
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {

    final String id;
    // null when the document does not exist; never changed once stored
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return data == null ? null : (Map<String, Object>) Values.copy(data);
    }

    public Object get(String field) {
        if (data == null) {
            return null;
        }
        Object value = Values.get(data, field);
        return value == Values.MISSING ? null : Values.copy(value);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : Values.toObject(data, valueType);
    }
}

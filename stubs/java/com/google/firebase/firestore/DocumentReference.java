// Stand-in for Cloud Firestore's DocumentReference (com.google.firebase:firebase-firestore is not served here).
// Writes change the in-memory database at once; their tasks complete on the main thread afterwards.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, Values.path(path, collectionPath, true));
    }

    public Task<DocumentSnapshot> get() {
        return firestore.task(snapshot(), null);
    }

    public Task<Void> set(Object data) {
        Object fields = Values.serialize(data);
        if (!(fields instanceof Map)) {
            throw new IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a suitable POJO object");
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> document = (Map<String, Object>) fields;
        return firestore.write(path, document);
    }

    @SuppressWarnings("unchecked")
    public Task<Void> update(Map<String, Object> data) {
        synchronized (firestore) {
            Map<String, Object> current = firestore.read(path);
            if (current == null) {
                return firestore.task(null, new FirebaseFirestoreException("No document to update: " + path,
                        FirebaseFirestoreException.Code.NOT_FOUND));
            }
            Map<String, Object> updated = (Map<String, Object>) Values.copy(current);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                Values.set(updated, entry.getKey(), entry.getValue());
            }
            return firestore.write(path, updated);
        }
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put(field, value);
        // An odd trailing name without a value is skipped here, unlike Firestore, which throws
        // IllegalArgumentException when the extra arguments are not name-value pairs.
        for (int i = 0; i + 1 < moreFieldsAndValues.length; i += 2) {
            data.put((String) moreFieldsAndValues[i], moreFieldsAndValues[i + 1]);
        }
        return update(data);
    }

    public Task<Void> delete() {
        return firestore.write(path, null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return firestore.listen(this, null, listener);
    }

    DocumentSnapshot snapshot() {
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), firestore.read(path));
    }
}

// Stand-in for Cloud Firestore's CollectionReference (com.google.firebase:firebase-firestore is not served here).
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, Values.path(path, documentPath, false));
    }
}

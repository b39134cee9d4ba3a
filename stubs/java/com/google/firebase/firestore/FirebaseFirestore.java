// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore is not served here): a small
// database in memory, shared by the whole process. It starts with the documents of firestore-seed.json
// (on the class path). Writes change it at once; tasks complete, and snapshot listeners are called, on
// the main thread after the call has returned, as with Firestore. A snapshot listener is called first
// with the current state, then after every write that changes what it sees, until remove().
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    // document path -> fields; a stored map is replaced on write, never changed in place
    final Map<String, Map<String, Object>> documents = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    private FirebaseFirestore() {
    }

    /**
     * Needs no FirebaseApp, while Firestore's getInstance() throws IllegalStateException when the
     * default app has not been initialized.
     */
    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
            instance.loadSeed();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, Values.path("", collectionPath, true));
    }

    @SuppressWarnings("unchecked")
    private void loadSeed() {
        try (InputStream in = FirebaseFirestore.class.getResourceAsStream("/firestore-seed.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            JSONObject seed = new JSONObject(out.toString("UTF-8"));
            Iterator<String> paths = seed.keys();
            while (paths.hasNext()) {
                String path = paths.next();
                documents.put(Values.path("", path, false), (Map<String, Object>) Values.fromJson(seed.get(path)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("firestore-seed.json", e);
        }
    }

    synchronized Map<String, Object> read(String path) {
        return documents.get(path);
    }

    // data == null deletes the document
    synchronized Task<Void> write(String path, Map<String, Object> data) {
        if (data == null) {
            documents.remove(path);
        } else {
            documents.put(path, data);
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            registration.refresh();
        }
        // The task always succeeds and is posted to the main thread without waiting for any
        // server, whereas a Firestore write task completes only once the backend commits the
        // write, and it can fail.
        return task(null, null);
    }

    <T> Task<T> task(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            if (error == null) {
                source.setResult(result);
            } else {
                source.setException(error);
            }
        });
        return source.getTask();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    synchronized ListenerRegistration listen(DocumentReference document, Query query, EventListener<?> listener) {
        Registration registration = new Registration(document, query, listener);
        registrations.add(registration);
        registration.refresh();
        return registration;
    }

    private final class Registration implements ListenerRegistration {
        private final DocumentReference document;
        private final Query query;
        private final EventListener<Object> listener;
        private List<Object> last;
        private volatile boolean removed;

        @SuppressWarnings("unchecked")
        Registration(DocumentReference document, Query query, EventListener<?> listener) {
            this.document = document;
            this.query = query;
            this.listener = (EventListener<Object>) listener;
        }

        void refresh() {
            List<DocumentSnapshot> snapshots = document != null
                    ? Collections.singletonList(document.snapshot()) : query.run();
            List<Object> state = new ArrayList<>();
            for (DocumentSnapshot snapshot : snapshots) {
                state.add(snapshot.id);
                state.add(snapshot.data);
            }
            if (state.equals(last)) {
                return;
            }
            last = state;
            Object value = document != null ? snapshots.get(0) : new QuerySnapshot(snapshots);
            post(() -> {
                if (!removed) {
                    // The error argument is always null here because no server or security rules
                    // are involved, while Firestore can pass a FirebaseFirestoreException instead.
                    listener.onEvent(value, null);
                }
            });
        }

        @Override
        public void remove() {
            synchronized (FirebaseFirestore.this) {
                removed = true;
                registrations.remove(this);
            }
        }
    }
}

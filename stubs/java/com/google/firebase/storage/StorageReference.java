/*
 * Stand-in for Cloud Storage for Firebase's StorageReference (com.google.firebase:firebase-storage,
 * not served here): a path whose object is a file of the FirebaseStorage stand-in. Each call answers
 * with a play-services Task that completes on the main thread after the call has returned.
 */
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference {

    private final File root;
    private final String path;

    StorageReference(File root, String path) {
        this.root = root;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(root, path.isEmpty() ? child : path + "/" + child);
    }

    /** Stores the bytes as this path's object, replacing any earlier one. */
    public UploadTask putBytes(final byte[] bytes) {
        final TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                File file = file();
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(bytes);
                } catch (IOException e) {
                    source.setException(e);
                    return;
                }
                source.setResult(new UploadTask.TaskSnapshot());
            }
        });
        return new UploadTask(source.getTask());
    }

    /** The object's file Uri; fails when the path holds no object. */
    public Task<Uri> getDownloadUrl() {
        final TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                File file = file();
                if (file.isFile()) {
                    source.setResult(Uri.fromFile(file));
                } else {
                    source.setException(notFound());
                }
            }
        });
        return source.getTask();
    }

    /** Deletes the object; fails when the path holds no object (a folder is none, as in Cloud Storage). */
    public Task<Void> delete() {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        post(new Runnable() {
            @Override
            public void run() {
                File file = file();
                if (file.isFile() && file.delete()) {
                    source.setResult(null);
                } else {
                    source.setException(notFound());
                }
            }
        });
        return source.getTask();
    }

    private File file() {
        return new File(root, path);
    }

    private Exception notFound() {
        return new Exception("Object does not exist at location: " + path);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

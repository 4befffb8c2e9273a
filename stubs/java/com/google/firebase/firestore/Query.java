// Stand-in for Firestore's Query: reads its collection from the firestore.data file when a listener
// is added, and hands the listener one snapshot on the main thread, as the real client does.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class Query {
    private final String collectionPath;

    Query(String collectionPath) {
        this.collectionPath = collectionPath;
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges,
                                                    EventListener<QuerySnapshot> listener) {
        // Read only once, on add; later file changes never reach the listener, unlike Firestore's
        // live updates.
        final Runnable delivery = delivery(listener);
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(delivery);
        return () -> handler.removeCallbacks(delivery);
    }

    private Runnable delivery(EventListener<QuerySnapshot> listener) {
        try {
            QuerySnapshot snapshot = new QuerySnapshot(documents());
            return () -> listener.onEvent(snapshot, null);
        } catch (Exception e) {
            FirebaseFirestoreException error = new FirebaseFirestoreException(e);
            return () -> listener.onEvent(null, error);
        }
    }

    // The collection's documents in document-id order, as Firestore lists a collection.
    private List<QueryDocumentSnapshot> documents() throws Exception {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        String data = System.getProperty("firestore.data");
        if (data == null || !new File(data).exists()) {
            return documents;
        }
        JSONObject collection = new JSONObject(new String(Files.readAllBytes(new File(data).toPath()),
                StandardCharsets.UTF_8)).optJSONObject(collectionPath);
        if (collection == null) {
            return documents;
        }
        TreeSet<String> ids = new TreeSet<>();
        collection.keys().forEachRemaining(ids::add);
        for (String id : ids) {
            documents.add(new QueryDocumentSnapshot(id, collection.getJSONObject(id)));
        }
        return documents;
    }
}

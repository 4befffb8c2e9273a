// Stand-in for Firestore's QuerySnapshot: a listener's first snapshot, so every document comes ADDED.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public class QuerySnapshot {
    private final List<DocumentChange> changes = new ArrayList<>();

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        for (QueryDocumentSnapshot document : documents) {
            changes.add(new DocumentChange(document, changes.size()));
        }
    }

    public List<DocumentChange> getDocumentChanges(MetadataChanges metadataChanges) {
        return changes;
    }
}

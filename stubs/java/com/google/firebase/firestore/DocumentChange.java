// Stand-in for Firestore's DocumentChange: a document added to a query's result at newIndex.
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final QueryDocumentSnapshot document;
    private final int newIndex;

    DocumentChange(QueryDocumentSnapshot document, int newIndex) {
        this.document = document;
        this.newIndex = newIndex;
    }

    /**
     * Always ADDED in this stub, unlike Firestore.
     */
    public Type getType() {
        return Type.ADDED;
    }

    public QueryDocumentSnapshot getDocument() {
        return document;
    }

    public int getOldIndex() {
        return -1;
    }

    public int getNewIndex() {
        return newIndex;
    }
}
